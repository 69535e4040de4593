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

	/**
	 * Starts the save thread once the editor shown for its progress bar is current, as setCurrent
	 * may take effect later and would cover the error alert of a quick failure.
	 */
	void start() {
		PPM.dsp.callSerially(new Runnable() {
			public void run() {
				new Thread(SaveTask.this).start();
			}
		});
	}

	/**
	 * Only one of saver and saver2 is set, by whichever constructor was used.
	 */
	public void run() {
		if (saver != null) saver.cmd(ImageSaver.getFileName(saver));
		else saver2.cmd(null);
		// The bar is cleared only after cmd returns, so it stays up for the whole write.
		PPM.midlet.ed.BAR = false;
		PPM.midlet.ed.repaint();
	}
}
