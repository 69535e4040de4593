package Main;

/**
 * Key codes and platform name of the device the editor runs on.
 * The soft keys and Clear are the codes MicroEmulator's default device sends; Back, Call,
 * the volume keys and Focus have no button there, so they get codes no other key uses.
 */
public class KeyCodes {
	/**
	 * String.valueOf turns a missing property into the text "null", so Platform is never null and
	 * calling equals on it cannot throw.
	 */
	public static String Platform = String.valueOf(System.getProperty("microedition.platform"));
	public static int leftSoftKey = -6;
	public static int rightSoftKey = -7;
	public static int Clear = -8;
	public static int Back = -11;
	public static int Call = -10;
	public static int VolPlus = -12;
	public static int VolMinus = -13;
	public static int Focus = -26;
}
