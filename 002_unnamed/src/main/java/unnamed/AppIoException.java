/*
 * An IOException subtype whose only extra is an optional message.
 */
package unnamed;

import java.io.IOException;

public final class AppIoException extends IOException {

	public AppIoException() {
	}

	public AppIoException(String s) {
		super(s);
	}
}
