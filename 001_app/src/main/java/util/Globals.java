package util;

/**
 * Gallery host prefix and client token of the upload. They come from the run's settings:
 * the system properties (or JAD attributes) "gallery.host" and "gallery.token". The upload
 * goes to "https://" + anm1 + "83.example/gallery/mup.php", so a host such as
 * "127.0.0.1:8083/" points it at a server on this machine.
 */
public class Globals {
	/**
	 * Empty when neither a system property nor an app property is set.
	 */
	public static String anm1 = setting("gallery.host");
	public static String p7 = setting("gallery.token");

	private static String setting(String key) {
		String value = System.getProperty(key);
		// While midlet is null, only the system property is read.
		if (value == null && Main.PPM.midlet != null) value = Main.PPM.midlet.getAppProperty(key);
		return value == null ? "" : value;
	}
}
