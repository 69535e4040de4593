/*
 * Stands in for the JSR-211 (CHAPI) RequestListener, which MicroEmulator 2.0.4 lacks.
 */
package javax.microedition.content;

public interface RequestListener {
	void invocationRequestNotify(ContentHandlerServer handler);
}
