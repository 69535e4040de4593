package ui;

import Main.PPM;

/**
 * Progress state of long running tasks, shown in the editor's progress bar.
 */
public class Progress {
	public static int current;
	public static int all;
	public static String str;

	/**
	 * Stores the value and pushes it to the editor's progress bar at once, when the paint editor
	 * runs (the file manager uses the same encoders without it).
	 */
	public static void setPRGRS(int prgrs) {
		current = prgrs;
		if (PPM.midlet != null && PPM.midlet.ed != null) PPM.midlet.ed.setCurrentBar(current);
	}

}
