/*
 * Shows four check boxes filled from the current options. Three of them live in Settings, and full
 * screen lives on the file browser FtpMid.FileSelect. OK writes all four back and then hands
 * FtpMid.currentFile to WaitScreen.showMessage. Any other command only returns to the previous
 * screen and stores nothing.
 */
package unnamed;

import ftpmid.FtpMid;

import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;

/**
 * List options: hidden files, attribute checks, simple interface and full screen. OK lists the
 * current folder again with them.
 */
public final class ViewForm extends Form implements CommandListener {
    public Displayable previous;
    public ChoiceGroup options;

    public ViewForm(Displayable previous) {
        super(Strings.text[34]);
        this.previous = previous;
        // The label order fixes indices 0 to 3, and commandAction reads the boxes back by the same
        // numbers, so both places must change together.
        options = new ChoiceGroup(null, ChoiceGroup.MULTIPLE,
                new String[] { Strings.text[181], Strings.text[182], Strings.text[183], Strings.text[148] }, null);
        options.setSelectedIndex(0, Settings.listMode);
        options.setSelectedIndex(1, Settings.checkAttributes);
        options.setSelectedIndex(2, Settings.simpleUi);
        options.setSelectedIndex(3, FtpMid.FileSelect.fullScreen);
        append(options);
        addCommand(new Command(Strings.text[40], Command.OK, 1));
        addCommand(new Command(Strings.text[41], Command.BACK, 1));
        setCommandListener(this);
    }

    public void commandAction(Command c, Displayable d) {
        if (c.getCommandType() != Command.OK) {
            FtpMid.dsp.setCurrent(previous);
            return;
        }
        Settings.listMode = options.isSelected(0);
        Settings.checkAttributes = options.isSelected(1);
        Settings.simpleUi = options.isSelected(2);
        // Unlike the other three options, full screen is stored through the browser's setter
        // rather than a field.
        FtpMid.FileSelect.setFullScreen(options.isSelected(3));
        WaitScreen.showMessage(FtpMid.currentFile);
    }
}
