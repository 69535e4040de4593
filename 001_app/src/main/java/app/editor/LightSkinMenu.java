package app.editor;

import javax.microedition.lcdui.Displayable;

/**
 * The save dialog of the light interface (P.isLight); it is already a plain form.
 */
public class LightSkinMenu extends SkinMenu {
	/**
	 * Adds nothing to SkinMenu, so both interfaces show the same dialog.
	 */
	public LightSkinMenu(Displayable previous, String path) {
		super(previous, path);
	}
}
