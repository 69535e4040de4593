/*
 * Stands in for the JSR-211 (CHAPI) ContentHandlerException, which MicroEmulator 2.0.4 lacks.
 */
package javax.microedition.content;

import java.io.IOException;

public class ContentHandlerException extends IOException {
	public ContentHandlerException(String reason) {
		super(reason);
	}
}
