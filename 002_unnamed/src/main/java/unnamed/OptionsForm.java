/*
 * Copies the static switches of Settings and Flags into the form's controls, and on OK copies the
 * controls back into those same fields. The six switch entries are linked to their fields only by
 * index, so the constructor and commandAction must keep the same order. Either command ends by
 * returning to the previous screen.
 */
package unnamed;

import ftpmid.FtpMid;

import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Gauge;
import javax.microedition.lcdui.TextField;

/**
 * Program options: viewer and player switches, key vibration, volume and the skin. OK applies them
 * and loads a newly chosen skin.
 */
public final class OptionsForm extends Form implements CommandListener {
    public Displayable previous;
    public ChoiceGroup switches;
    public TextField vibrateField;
    public Gauge volumeGauge;
    public ChoiceGroup skins;

    public OptionsForm(Displayable previous) {
        super(Strings.text[38]);
        this.previous = previous;
        // Label order must match the setSelectedIndex calls below and the isSelected reads in
        // commandAction.
        switches = new ChoiceGroup(null, ChoiceGroup.MULTIPLE, new String[] { Strings.text[184], Strings.text[185],
                Strings.text[186], Strings.text[187], Strings.text[188], Strings.text[189] }, null);
        switches.setSelectedIndex(0, Settings.animateGif);
        switches.setSelectedIndex(1, Settings.openUnknownAsText);
        switches.setSelectedIndex(2, Settings.useFileConnection);
        switches.setSelectedIndex(3, Flags.noWaitScreen);
        switches.setSelectedIndex(4, Flags.cyrillicCommands);
        switches.setSelectedIndex(5, Flags.muted);
        append(switches);
        vibrateField = new TextField(Strings.text[190], String.valueOf(Settings.vibrateTime), 4, TextField.NUMERIC);
        append(vibrateField);
        // The player changes the volume in steps of 25.
        volumeGauge = new Gauge(Strings.text[191], true, 4, Flags.volume / 25);
        append(volumeGauge);
        // Without a skin list only the built-in colours exist.
        if (Colors.skinNames != null) {
            skins = new ChoiceGroup(Strings.text[192], ChoiceGroup.EXCLUSIVE, Colors.skinNames, null);
            // Settings.skin must be a valid index into Colors.skinNames, or this call fails.
            skins.setSelectedIndex(Settings.skin, true);
            append(skins);
        }
        addCommand(new Command(Strings.text[40], Command.OK, 1));
        addCommand(new Command(Strings.text[41], Command.BACK, 1));
        setCommandListener(this);
    }

    public void commandAction(Command c, Displayable d) {
        if (c.getCommandType() == Command.OK) {
            Settings.animateGif = switches.isSelected(0);
            Settings.openUnknownAsText = switches.isSelected(1);
            Settings.useFileConnection = switches.isSelected(2);
            Flags.noWaitScreen = switches.isSelected(3);
            Flags.cyrillicCommands = switches.isSelected(4);
            Flags.muted = switches.isSelected(5);
            String vibrate = vibrateField.getString();
            // An empty field gives 0 (no vibration) instead of letting parseInt fail on the empty
            // string.
            Settings.vibrateTime = vibrate.length() > 0 ? Integer.parseInt(vibrate) : 0;
            // Position 3 becomes 75, so the stored volume always stays a multiple of 25.
            Flags.volume = volumeGauge.getValue() * 25;
            // The skin is loaded only when the choice changed, so OK with the same skin does not
            // reload it.
            if (skins != null && skins.getSelectedIndex() != Settings.skin) {
                Settings.skin = skins.getSelectedIndex();
                Colors.loadSkin(Settings.skin);
            }
        }
        // Back skips the block above, so the controls' values are dropped.
        FtpMid.dsp.setCurrent(previous);
    }
}
