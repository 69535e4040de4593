/*
 * Builds a form from the stored name, format and quality and waits for a command. Back returns to
 * the screen it was opened from. Save checks whether the target file exists, either asks once more
 * or deletes it, then stores the choices and hands off to ImageSaver2 when the platform property
 * equals "Siemens", and to ImageSaver otherwise.
 */
package app.editor;

import Main.KeyCodes;
import Main.L;
import Main.P;
import Main.PPM;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

/**
 * Save dialog shown after a folder is picked: file name, format (0 JPG, 1 BMP, 2 PNG, 3 GIF89a,
 * 4 GIF87a, 5 PPM) and quality or bit depth. It sets P.saveformat/P.savequality and starts
 * the saver. An existing file is only replaced after a second Save (L.str[L.rewrt]).
 */
public class SkinMenu extends Form implements CommandListener {
	/**
	 * Indexed by the format choice, so its order must match the choice labels; both GIF variants
	 * share ".gif".
	 */
	private static final String[] ext = { ".jpg", ".bmp", ".png", ".gif", ".gif", ".ppm" };
	private Displayable previous;
	private TextField name;
	private ChoiceGroup format;
	private TextField quality;
	private ChoiceGroup alpha;
	private Command save = new Command(L.str[L.Save], Command.OK, 1);
	private Command back = new Command(L.str[L.Back], Command.BACK, 2);
	/**
	 * Set by the first Save that finds an existing file and never cleared while this form lives,
	 * so any later Save on an existing name deletes that file.
	 */
	private boolean rewrite = false;

	public SkinMenu(Displayable previous, String path) {
		super(L.str[L.Save]);
		this.previous = previous;
		name = new TextField(L.str[L.imgnm], PPM.midlet.imgname, 64, TextField.ANY);
		format = new ChoiceGroup("", ChoiceGroup.EXCLUSIVE,
				new String[] { "JPG", "BMP", "PNG", "GIF89a", "GIF87a", "PPM" }, null);
		format.setSelectedIndex(P.saveformat, true);
		quality = new TextField(L.str[L.qual], String.valueOf(P.savequality), 3, TextField.NUMERIC);
		alpha = new ChoiceGroup("PNG", ChoiceGroup.EXCLUSIVE,
				new String[] { L.str[L.wTrns], L.str[L.woTrns] }, null);
		// "With transparency" is preselected only when the stored quality is 0, the value the PNG
		// rule below gives that choice.
		alpha.setSelectedIndex(P.savequality == 0 ? 0 : 1, true);
		append(name);
		append(format);
		append(quality);
		append(alpha);
		addCommand(save);
		addCommand(back);
		setCommandListener(this);
	}

	public void commandAction(Command c, Displayable d) {
		if (c == back) {
			PPM.dsp.setCurrent(previous);
			return;
		}
		int f = format.getSelectedIndex();
		// An empty field counts as 0.
		int q = quality.getString().length() == 0 ? 0 : Integer.parseInt(quality.getString());
		// PNG: 0 keeps the alpha channel, 1..19 true colour, 20 and more indexed colour.
		if (f == 2 && alpha.getSelectedIndex() == 0) q = 0;
		else if (f == 2 && q == 0) q = 1;
		String fileName = name.getString();
		try {
			FileConnection fc = (FileConnection) Connector.open("file://" + P.path + fileName + ext[f]);
			if (fc.exists()) {
				if (!rewrite) {
					rewrite = true;
					setTitle(L.str[L.fae]);
					removeCommand(save);
					// The OK command is swapped only to change its label; any command that is not
					// back takes the save path.
					save = new Command(L.str[L.rewrt], Command.OK, 1);
					addCommand(save);
					fc.close();
					return;
				}
				// The old file is removed before the saver runs.
				fc.delete();
			}
			fc.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
		// Reached only when no confirmation is pending, so a Save that stops at the overwrite
		// question leaves the stored settings unchanged.
		P.saveformat = f;
		P.savequality = q;
		PPM.midlet.imgname = fileName;
		if (KeyCodes.Platform.equals("Siemens")) new ImageSaver2(previous, fileName);
		else new ImageSaver(previous, fileName);
	}
}
