/*
 * Stands in for the JSR-211 (CHAPI) ContentHandlerServer, which MicroEmulator 2.0.4 lacks: the
 * registered handler's side, which receives requests (see Registry).
 */
package javax.microedition.content;

public interface ContentHandlerServer {
	Invocation getRequest(boolean wait);

	void setListener(RequestListener listener);
}
