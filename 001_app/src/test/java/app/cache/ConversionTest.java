/*
 * Drives the file browser's image conversions against files in the emulator's storage: GIF and PSD
 * to numbered frames, numbered frames to an animated GIF, and a GIF to one horizontal strip. Each
 * test writes its input with ReadersTest helpers into its own folder, sets P.saveformat and
 * P.savequality as the save options would, calls the conversion, then reads the output back
 * through the LCDUI loader, ImageIO or GifDecoder.
 */
package app.cache;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static upload.ReadersTest.BLUE;
import static upload.ReadersTest.GREEN;
import static upload.ReadersTest.RED;
import static upload.ReadersTest.dir;
import static upload.ReadersTest.pixel;

import app.gif.GifDecoder;
import harness.Emulator;
import Main.L;
import Main.P;
import Main.PPM;
import upload.ReadersTest;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileInputStream;

import javax.imageio.ImageIO;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextField;

import org.junit.BeforeClass;
import org.junit.Test;

/** The browser's conversions, called as its menu calls them. */
public class ConversionTest {
	/**
	 * One colour per GIF frame; frame i is expected to come out as RGB[i].
	 */
	static final int[] RGB = { RED, GREEN, BLUE };

	@BeforeClass
	public static void start() throws Exception {
		Emulator.startEditor();
	}

	static Image load(File f) throws Exception {
		// Fails with the file's path when the conversion did not write it.
		assertTrue(f + " missing", f.isFile());
		FileInputStream is = new FileInputStream(f);
		Image img = Image.createImage(is);
		is.close();
		return img;
	}

	@Test
	public void gifToNumberedFramesInTheChosenFormat() throws Exception {
		ReadersTest.gif(new File(dir("g"), "a.b.gif"), 4, 3, RGB);
		P.saveformat = 5; // the last save was a PPM, which the picker does not list
		P.savequality = 0;
		Displayable back = PPM.dsp.getCurrent();
		SaveOptionsCanvas pick = new SaveOptionsCanvas(back, "/c/g/", "a.b.gif", false);
		PPM.dsp.setCurrent(pick);
		Emulator.waitFor(PPM.dsp, SaveOptionsCanvas.class, 5000);
		pick.paint(Image.createImage(pick.getWidth(), pick.getHeight()).getGraphics());
		Emulator.key(pick, Emulator.DOWN);
		// Starting from JPG, two steps down reach PNG, which the assertion below sees as
		// saveformat 2.
		Emulator.key(pick, Emulator.DOWN); // JPG, BMP, PNG
		Emulator.key(pick, Emulator.FIRE);
		// The picker returns to back when done; up to 10 s is allowed.
		for (int i = 0; i < 200 && PPM.dsp.getCurrent() != back; i++) Thread.sleep(50);
		assertEquals(2, P.saveformat);
		assertEquals(false, SaveOptionsCanvas.BAR);
		for (int i = 0; i < 3; i++) {
			// Frames are numbered from 1 in a folder the test expects as a_b for a.b.gif.
			Image f = load(new File(dir("g"), "a_b/" + (i + 1) + ".png"));
			assertEquals(4, f.getWidth());
			assertEquals(RGB[i], pixel(f, 2, 1));
		}
		// The folder holds exactly the three frames.
		assertEquals(3, new File(dir("g"), "a_b").list().length);
	}

	/** Frames again in another format go into the folder the first export made. */
	@Test
	public void framesAgainIntoTheExistingFolder() throws Exception {
		File d = dir("x");
		ReadersTest.gif(new File(d, "anim.gif"), 4, 3, RGB);
		ReadersTest.write(new File(d, "two.psd"), ReadersTest.psd(4, 4));
		int[] formats = { 2, 0, 1 }; // PNG, JPG, BMP
		for (int i = 0; i < formats.length; i++) {
			P.saveformat = formats[i];
			P.savequality = formats[i] == 1 ? 24 : 85;
			FileUtil.gif2frames(null, "/c/x/", "anim.gif");
			FileUtil.psd2frames(null, "/c/x/", "two.psd");
		}
		// Three rounds give 3 frames × 3 = 9 files in anim and 2 layers × 3 = 6 in two, so no
		// round overwrote or cleared another.
		assertEquals(9, new File(d, "anim").list().length);
		assertEquals(6, new File(d, "two").list().length);
		assertEquals(BLUE, ImageIO.read(new File(d, "anim/3.bmp")).getRGB(1, 1));
	}

	@Test
	public void psdLayersToNumberedFrames() throws Exception {
		ReadersTest.write(new File(dir("p"), "two.psd"), ReadersTest.psd(4, 4));
		P.saveformat = 2;
		P.savequality = 0;
		FileUtil.psd2frames(null, "/c/p/", "two.psd");
		Image f1 = load(new File(dir("p"), "two/1.png"));
		Image f2 = load(new File(dir("p"), "two/2.png"));
		assertEquals(RED, pixel(f1, 0, 0));
		assertEquals(4, f2.getWidth());
		assertEquals(BLUE, pixel(f2, 1, 1));
		// -1 is 0xFFFFFFFF, opaque white, at (0,0) of the second layer.
		assertEquals(-1, pixel(f2, 0, 0));
	}

	@Test
	public void numberedFramesToAnimatedGifUpToTheFirstGap() throws Exception {
		File d = dir("n");
		for (int i = 0; i < 3; i++)
			ImageIO.write(solid(RGB[i]), "png", new File(d, (i == 2 ? 4 : i + 1) + ".png"));
		FileUtil.saveAnimation(".png", "/c/n/", 300, "anim");
		GifDecoder dec = new GifDecoder();
		FileInputStream is = new FileInputStream(new File(d, "anim.gif"));
		assertEquals(0, dec.read(is));
		is.close();
		assertEquals(2, dec.getFrameCount());
		assertEquals(RED, pixel(dec.getFrame(0), 3, 2));
		assertEquals(GREEN, pixel(dec.getFrame(1), 3, 2));
		// The 300 passed to saveAnimation is read back as the frame delay.
		assertEquals(300, dec.delay(1));
	}

	/** Make GIF from the browser's menu with the delay field cleared: frames with no delay. */
	@Test
	public void makeGifWithTheDelayCleared() throws Exception {
		File d = dir("m");
		for (int i = 0; i < 2; i++) ImageIO.write(solid(RGB[i]), "png", new File(d, (i + 1) + ".png"));
		Displayable back = PPM.dsp.getCurrent();
		new ExifViewer(back, "/c/m/", "1.png");
		Form form = (Form) Emulator.waitFor(PPM.dsp, Form.class, 5000);
		((TextField) form.get(0)).setString("");
		((TextField) form.get(1)).setString("clip");
		// The command labelled L.str[5] builds clip.gif from the name field.
		Emulator.command(form, L.str[5]);
		GifDecoder dec = new GifDecoder();
		FileInputStream is = new FileInputStream(new File(d, "clip.gif"));
		assertEquals(0, dec.read(is));
		is.close();
		assertEquals(2, dec.getFrameCount());
		assertEquals(0, dec.delay(1));
	}

	@Test
	public void gifToPngStripKeepsTheUsersFormat() throws Exception {
		ReadersTest.gif(new File(dir("s"), "anim.gif"), 4, 3, RGB);
		P.saveformat = 0;
		P.savequality = 0;
		P.path = "/c/s/";
		FileUtil.gif2png(PPM.dsp.getCurrent(), "/c/s/", "anim.gif");
		// The strip is written as PNG, yet the user's chosen format stays 0.
		assertEquals(0, P.saveformat);
		Image strip = load(new File(dir("s"), "anim.gif.png"));
		// Three 4×3 frames side by side give 12×3; frame i starts at x = i * 4.
		assertEquals(12, strip.getWidth());
		assertEquals(3, strip.getHeight());
		for (int i = 0; i < 3; i++) assertEquals(RGB[i], pixel(strip, i * 4 + 1, 1));
	}

	static BufferedImage solid(int c) {
		BufferedImage b = new BufferedImage(4, 3, BufferedImage.TYPE_INT_RGB);
		for (int y = 0; y < 3; y++)
			for (int x = 0; x < 4; x++) b.setRGB(x, y, c);
		return b;
	}
}
