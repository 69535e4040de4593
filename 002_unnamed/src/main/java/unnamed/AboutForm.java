/*
 * Shows the MIDlet's name with version, vendor and description as three text items read from its
 * descriptor. Its only command is Back, and the listener returns to the screen passed in. A
 * property the descriptor lacks comes back null and is shown as the text "null".
 */
package unnamed;

import ftpmid.FtpMid;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;

/**
 * The MIDlet's name, version, vendor and description from its descriptor.
 */
public final class AboutForm extends Form implements CommandListener {
    public Displayable previous;

    public AboutForm(Displayable previous) {
        super(Strings.text[111]);
        this.previous = previous;
        append(FtpMid.midlet.getAppProperty("MIDlet-Name") + " " + FtpMid.midlet.getAppProperty("MIDlet-Version") + "\n");
        append(FtpMid.midlet.getAppProperty("MIDlet-Vendor") + "\n");
        append(FtpMid.midlet.getAppProperty("MIDlet-Description"));
        addCommand(new Command(Strings.text[13], Command.BACK, 1));
        setCommandListener(this);
    }

    /**
     * Every command, whatever its type, returns to the previous screen.
     */
    public void commandAction(Command c, Displayable d) {
        FtpMid.dsp.setCurrent(previous);
    }
}
