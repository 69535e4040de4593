/*
 * Stands in for the JSR-211 (CHAPI) Invocation, which MicroEmulator 2.0.4 lacks: a request
 * naming the content's URL.
 */
package javax.microedition.content;

public class Invocation {
	private String url;

	public Invocation(String url) {
		this.url = url;
	}

	public String getURL() {
		return url;
	}
}
