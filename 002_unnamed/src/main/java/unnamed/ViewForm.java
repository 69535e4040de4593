package unnamed;

import ftpmid.FtpMid;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;

/**
 * Interim body until issue 17 writes this form: the constructor its callers use, and Back to the
 * calling screen.
 */
public final class ViewForm extends Form implements CommandListener {
    public Displayable previous;

    public ViewForm(Displayable previous) {
        super(Strings.text[34]);
        this.previous = previous;
        addCommand(new Command(Strings.text[13], Command.BACK, 1));
        setCommandListener(this);
    }

    public void commandAction(Command c, Displayable d) {
        FtpMid.dsp.setCurrent(previous);
    }
}
