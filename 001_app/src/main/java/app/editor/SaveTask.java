package app.editor;

import Main.PPM;

/**
 * The save thread of ImageSaver and ImageSaver2: writes the file, then clears the editor's
 * progress bar.
 */
class SaveTask implements Runnable {
	private ImageSaver saver;
	private ImageSaver2 saver2;

	SaveTask(ImageSaver saver) {
		this.saver = saver;
	}

	SaveTask(ImageSaver2 saver2) {
		this.saver2 = saver2;
	}

	public void run() {
		if (saver != null) saver.cmd(ImageSaver.getFileName(saver));
		else saver2.cmd(null);
		PPM.midlet.ed.BAR = false;
		PPM.midlet.ed.repaint();
	}
}
