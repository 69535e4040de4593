/*
 * Abstract canvas that fixes the key codes its subclasses compare against: -3 left, -4 right, -1
 * up, -2 down and -5 fire. A static initializer joins the MIDlet-Name, MIDlet-Vendor and
 * MIDlet-Description properties of FtpMid.midlet into optionsApplicationName.
 */
package unnamed;

import ftpmid.FtpMid;

import javax.microedition.lcdui.Canvas;

public abstract class BaseScreen extends Canvas {
  public static String optionsApplicationName;
  public final int keyLeft;
  public final int keyRight;
  public final int keyUp;
  public final int keyDown;
  public final int keyFire;

  public BaseScreen() {
    this.keyLeft = -3;
    this.keyRight = -4;
    this.keyDown = -2;
    this.keyUp = -1;
    this.keyFire = -5;
    if ((java.lang.System.getProperty("microedition.platform").indexOf("S75") <= -1) && (java.lang.System.getProperty("microedition.platform").indexOf("SL75") <= -1)) {}
  }

  static {
    // Runs on first use of the class and calls getAppProperty on FtpMid.midlet, so that field must
    // be set by then or the initializer throws.
    BaseScreen.optionsApplicationName = new StringBuffer().append(FtpMid.midlet.getAppProperty("MIDlet-Name")).append(FtpMid.midlet.getAppProperty("MIDlet-Vendor")).append(FtpMid.midlet.getAppProperty("MIDlet-Description")).toString();
  }
}
