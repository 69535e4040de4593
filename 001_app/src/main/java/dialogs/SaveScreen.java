package dialogs;

import Main.P;

import app.cache.FileBrowser;

import javax.microedition.lcdui.Displayable;

/**
 * Save: picks the folder for P.saveimage; the browser's Select opens the save dialog.
 */
public class SaveScreen extends FileBrowser {
	public SaveScreen(Displayable previous) {
		// Browsing starts at P.path, and previous is handed on to the browser.
		super(P.path, 1, previous);
	}
}
