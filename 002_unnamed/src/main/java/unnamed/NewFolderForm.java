package unnamed;

import ftpmid.FtpMid;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

public final class NewFolderForm extends Form implements CommandListener {
    public Displayable previous;
    public TextField nameField;

    /**
     * Shows a name field and back/OK commands; previous is where Back returns to.
     */
    public NewFolderForm(Displayable previous) {
        super(Strings.text[60]);
        this.previous = previous;
        this.nameField = new TextField(Strings.text[50], "", 256, TextField.ANY);
        append(this.nameField);
        setCommandListener(this);
        addCommand(new Command(Strings.text[41], Command.BACK, 1));
        addCommand(new Command(Strings.text[40], Command.OK, 1));
    }

    public final void commandAction(Command command, Displayable displayable) {
        if (command.getCommandType() == Command.BACK) {
            FtpMid.dsp.setCurrent(this.previous);
        } else if (command.getCommandType() == Command.OK) {
            // The new path is the current directory plus the typed name with a trailing slash. A
            // folder created there is listed through the wait screen. An existing folder with a
            // non-empty name shows an error and stays on this form. Any other case shows an error
            // and returns to the previous screen.
            String path = new StringBuffer().append(FtpMid.currentPath).append(this.nameField.getString()).append("/").toString();
            if (!FileOps.exists(path) && FileOps.createDirectory(path)) {
                WaitScreen.show();
            } else if (FileOps.isDirectory(new StringBuffer().append(FtpMid.currentPath).append(this.nameField.getString()).append("/").toString()) && !this.nameField.getString().equalsIgnoreCase("")) {
                Alert alert = new Alert(Strings.text[22], Strings.text[51], null, AlertType.ERROR);
                alert.setTimeout(3000);
                FtpMid.dsp.setCurrent(alert, this);
            } else {
                Alert alert2 = new Alert(Strings.text[22], Strings.text[62], null, AlertType.ERROR);
                alert2.setTimeout(3000);
                FtpMid.dsp.setCurrent(alert2, this.previous);
            }
        }
    }
}
