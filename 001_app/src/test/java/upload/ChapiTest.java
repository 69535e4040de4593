package upload;

import static org.junit.Assert.assertEquals;

import Main.PPM;
import app.image.EditorCanvas;
import app.settings.LanguageScreen;
import app.settings.SkinScreen;
import harness.Emulator;

import java.awt.image.BufferedImage;
import java.io.File;

import javax.imageio.ImageIO;

import org.junit.Test;

/**
 * Another application's "open" request (the JSR-211 stand-in takes it from chapi.open.url)
 * opens the image in the editor.
 */
public class ChapiTest {
	/**
	 * Another application's open request must land the image in the editor, after the language and
	 * skin screens, with every pixel kept.
	 */
	@Test
	public void openRequestOpensTheImageInTheEditor() throws Exception {
		// a BMP, which only opens when the reader gets the file name
		BufferedImage pic = new BufferedImage(7, 5, BufferedImage.TYPE_INT_RGB);
		// 7 x 5 = 35 pixels, where pixel i sits at column i % 7 and row i / 7. Alternating colours
		// make a shifted or mirrored read fail.
		for (int i = 0; i < 35; i++) pic.setRGB(i % 7, i / 7, i % 2 == 0 ? 0x3366CC : 0xFFAA00);
		ImageIO.write(pic, "bmp", new File(Emulator.root("c"), "pic.bmp"));
		// Both properties are set before the emulator starts, so the application sees them at
		// launch.
		System.setProperty("microedition.chapi.version", "1.0");
		System.setProperty("chapi.open.url", "file:///c/pic.bmp");
		Emulator.start("Main.PPM", "001_app/paint.jad");
		// Waits up to 200 x 50 ms = 10 s for the display to exist.
		for (int i = 0; i < 200 && PPM.dsp == null; i++) Thread.sleep(50);
		Emulator.key(Emulator.waitFor(PPM.dsp, LanguageScreen.class, 10000), Emulator.FIRE);
		Emulator.key(Emulator.waitFor(PPM.dsp, SkinScreen.class, 10000), Emulator.FIRE);
		Emulator.waitFor(PPM.dsp, EditorCanvas.class, 10000);
		// A menu shown late would replace the editor, so the check waits first.
		Thread.sleep(500); // the start-up menu must not cover it afterwards
		assertEquals(EditorCanvas.class, PPM.dsp.getCurrent().getClass());
		// The editor takes the name without its extension.
		assertEquals("pic", PPM.midlet.imgname);
		int[] px = new int[35];
		EditorCanvas.I.getRGB(px, 0, 7, 0, 0, 7, 5);
		for (int i = 0; i < 35; i++) assertEquals(0xFF000000 | pic.getRGB(i % 7, i / 7), px[i]);
	}
}
