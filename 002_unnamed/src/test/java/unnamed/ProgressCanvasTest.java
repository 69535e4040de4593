package unnamed;

import static org.junit.Assert.assertArrayEquals;

import ftpmid.FtpMid;
import harness.Emulator;

import java.awt.image.BufferedImage;

import org.junit.Test;
import org.microemu.device.DeviceFactory;
import org.microemu.device.j2se.J2SEMutableImage;

/** The progress screen a copy shows. */
public class ProgressCanvasTest {
	/** The phone's screen as the host last drew it. */
	static int[] screen() {
		// Reads the host image of MicroEmulator's J2SE device; the casts hold only on that device.
		BufferedImage img = (BufferedImage) ((J2SEMutableImage) DeviceFactory.getDevice().getDeviceDisplay()
				.getDisplayImage()).getImage();
		return img.getRGB(0, 0, img.getWidth(), img.getHeight(), null, 0, img.getWidth());
	}

	@Test
	public void aNewLabelShowsWithTheBar() throws Exception {
		MenuDriver.start();
		ProgressCanvas progress = new ProgressCanvas();
		// A long label goes first, so the short label set later has to cover all of its pixels.
		progress.setProgress(0, 100, "a-file-with-a-long-name.bin");
		FtpMid.dsp.setCurrent(progress);
		Emulator.waitFor(FtpMid.dsp, ProgressCanvas.class, 5000);
		progress.repaint();
		progress.serviceRepaints();
		// the last step of a copy: a whole repaint afterwards changes nothing on the screen
		progress.setProgress(100, 100, "Ok");
		// The screen is read before any further repaint, so equality below means setProgress had
		// already drawn both label and bar.
		int[] shown = screen();
		progress.repaint();
		progress.serviceRepaints();
		assertArrayEquals(shown, screen());
	}
}
