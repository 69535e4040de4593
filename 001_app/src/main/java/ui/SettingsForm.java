/*
 * Builds the options form from values in P and EditorCanvas and, on Ok, writes the edited values
 * back. These are the stroke style, zoom, P.az, the current color, P.heap, six flags and the undo
 * depth, which also reallocates the undo image array. Ok returns to the displayable passed in,
 * while Back opens the main menu instead.
 */
package ui;

import Main.L;
import Main.P;
import Main.PPM;

import app.image.EditorCanvas;

import app.cache.MainMenu;

import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextField;

/**
 * Show the settings form
 */
public class SettingsForm extends Form implements CommandListener {

	private Command backCommand, okCommand;
	private Displayable previous;
	private Image image;

	private TextField azField, undoField, colorField, widthField, heapField;
	private ChoiceGroup csm, settings;

	public SettingsForm(Displayable previous, Image image) {
		super(L.str[L.Opt]);
		this.image = image;
		this.previous = previous;
		backCommand = new Command(L.str[L.Back], Command.BACK, 3);
		okCommand = new Command(L.str[L.Ok], Command.OK, 1);

		// P.zm -1991 stands for the editor's default zoom, a third of the screen width
		widthField = new TextField(L.str[L.zws] + ":",
				String.valueOf(P.zm == -1991 ? DrawUtils.getWidth() / 3 : P.zm), 3, TextField.NUMERIC);
		azField = new TextField(L.str[L.zwt] + ":",
				String.valueOf(P.az), 2, TextField.NUMERIC);
		undoField = new TextField(L.str[L.noc] + ":",
				String.valueOf(P.undo), 2, TextField.NUMERIC);
		colorField = new TextField(L.str[L.cch] + ":",
				Integer.toHexString(0x1000000 | P.curcolor & 0xFFFFFF).substring(1), 6, TextField.ANY);
		heapField = new TextField(L.str[L.ach], String.valueOf(P.heap),
				2, TextField.NUMERIC);
		csm = new ChoiceGroup(L.str[L.lintp], ChoiceGroup.EXCLUSIVE);
		csm.append(L.str[L.sol], null);
		csm.append(L.str[L.dot], null);
		settings = new ChoiceGroup("", ChoiceGroup.MULTIPLE);

		settings.append(L.str[L.ccorc], null);
		settings.append(L.str[L.stias], null);
		settings.append(L.str[L.aplca], null);
		settings.append(L.str[L.prwef], null);
		settings.append(L.str[120], null);
		settings.append(L.str[123], null);
		// The indexes 0 to 5 here must match the isSelected indexes read back in commandAction.
		settings.setSelectedIndex(0, EditorCanvas.crc);
		settings.setSelectedIndex(1, P.dsI);
		settings.setSelectedIndex(2, P.isUndo);
		settings.setSelectedIndex(3, P.isEfView);
		settings.setSelectedIndex(4, P.isLight);
		settings.setSelectedIndex(5, P.BOC);

		append(csm);
		append(widthField);
		append(azField);
		append(colorField);
		append(heapField);
		append(settings);
		append(undoField);
		addCommand(okCommand);
		addCommand(backCommand);
		setCommandListener(this);

	}

	public void commandAction(Command command, Displayable displayable) {
		if (command == backCommand && displayable == this) {
			// Back builds a fresh MainMenu rather than returning to the stored previous
			// displayable.
			PPM.dsp.setCurrent(new MainMenu((byte) 4, this, image));
		}

		if ((command == okCommand || command == List.SELECT_COMMAND)
				&& displayable == this) {

			switch (csm.getSelectedIndex()) {
			case 0: {
				EditorCanvas.StrokeStyle = Graphics.SOLID;
				break;
			}
			case 1: {
				EditorCanvas.StrokeStyle = Graphics.DOTTED;
				break;
			}
			}

			try {
				// Fields are parsed and stored in order. A bad value in a later field returns
				// early with the earlier fields already applied.
				EditorCanvas.zm = P.zm = Integer.parseInt(widthField
						.getString());
				P.az = Integer.parseInt(azField.getString());
				{
					String s = colorField.getString();
					s = s.trim();
					// a shorter value is a hex number with its leading zeros left out
					while (s.length() < 6) s = "0" + s;
					// After padding, six digits give an RGB value with a zero top byte, so
					// "ff8000" becomes 0xFF8000. A longer string is read as alpha, red, green and
					// blue from its first eight characters.
					if (s.length() == 6) {
						int r = Integer.parseInt(s.substring(0, 2), 16);
						int g = Integer.parseInt(s.substring(2, 4), 16);
						int b = Integer.parseInt(s.substring(4, 6), 16);
						P.curcolor = (r << 16) | (g << 8) | b;
					} else {
						int a = Integer.parseInt(s.substring(0, 2), 16);
						int r = Integer.parseInt(s.substring(2, 4), 16);
						int g = Integer.parseInt(s.substring(4, 6), 16);
						int b = Integer.parseInt(s.substring(6, 8), 16);
						P.curcolor = (a << 24) | (r << 16) | (g << 8) | b;
					}
				}
				P.heap = Integer.parseInt(heapField.getString());
				EditorCanvas.crc = settings.isSelected(0);

				P.dsI = settings.isSelected(1);
				P.isUndo = settings.isSelected(2);
				P.isEfView = settings.isSelected(3);
				P.isLight = settings.isSelected(4);
				P.BOC = settings.isSelected(5);
				// the editor's undo needs at least one step
				EditorCanvas.isteps = new Image[P.undo = Math.max(1, Integer
						.parseInt(undoField.getString()))];
				EditorCanvas.ist = 0;
			} catch (NumberFormatException e) {
				// a field left empty or not holding a number keeps the form open
				return;
			}

			PPM.dsp.setCurrent(previous);
		}
	}
}
