/*
 * Saves a 60x40 four-quadrant PNG from the image viewer through the ImagePreview form and reads
 * each output back with ImageIO. show brings the browser back, fires a.png and stores the viewer
 * in view; preview then drives that viewer's menu by key codes and fills in the form. The tests
 * cover four formats, an empty JPEG quality, a full-size save after a turn and an effect, an
 * existing name, and GIF capture.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import ftpmid.FtpMid;
import harness.Emulator;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.Iterator;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.stream.ImageInputStream;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Command;

import org.junit.BeforeClass;
import org.junit.Test;

/** Saving from the image viewer through ImagePreview, and GIF capture. */
public class ImagePreviewSaveTest {
	/**
	 * Set by each show; preview and the tests key into whichever viewer opened last.
	 */
	static ImageViewCanvas view;

	@BeforeClass
	public static void start() throws Exception {
		MenuDriver.write(MenuDriver.c("a.png"), ImageViewCanvasTest.quadrants(60, 40, "png"));
		MenuDriver.start();
		MenuDriver.open("c/");
	}

	static void show() throws Exception {
		// The browser is made current first because a previous step may have left the viewer or an
		// alert on screen, and fire keys the browser.
		FtpMid.dsp.setCurrent(MenuDriver.browser);
		MenuDriver.fire("c/", "a.png");
		view = (ImageViewCanvas) MenuDriver.shows(ImageViewCanvas.class);
		// Paints now so the screen buffer holds the image before it is saved.
		view.serviceRepaints();
	}

	/** Menu item (3 Save, 4 Save image at full size), then name and format in the form. */
	static ImagePreview preview(int item, String name, int format) throws Exception {
		return preview(item, name, format, "80");
	}

	static ImagePreview preview(int item, String name, int format, String quality) throws Exception {
		// -6 opens the viewer's menu, each -2 moves one item down and -5 picks it.
		Emulator.key(view, -6);
		for (int i = 0; i < item; i++) Emulator.key(view, -2);
		Emulator.key(view, -5);
		ImagePreview form = (ImagePreview) MenuDriver.shows(ImagePreview.class);
		// The name carries no extension; the saved files show it is added by format, e.g. shot0
		// becomes shot0.jpg.
		form.nameField.setString("c/" + name);
		form.qualityField.setString(quality);
		// The format index follows ext below: 0 jpg, 1 bmp, 2 png, 3 gif.
		form.formatChoice.setSelectedIndex(format, true);
		Emulator.command(form, Command.OK);
		return form;
	}

	static int red(BufferedImage img, int x, int y) {
		// Shifting the ARGB value right by 16 and masking with 0xFF leaves the red byte, e.g.
		// 0xFFFF0000 gives 0xFF.
		return img.getRGB(x, y) >> 16 & 0xFF;
	}

	@Test
	public void savesJpgBmpPngAndGifThatDecode() throws Exception {
		String[] ext = { "jpg", "bmp", "png", "gif" };
		for (int f = 0; f < 4; f++) {
			show();
			preview(3, "shot" + f, f);
			File file = MenuDriver.waitFile(MenuDriver.c("shot" + f + "." + ext[f]));
			BufferedImage img = ImageIO.read(file);
			// the screen buffer: the image centred on the screen
			assertEquals(ext[f], view.screenWidth, img.getWidth());
			assertEquals(ext[f], view.screenHeight, img.getHeight());
			// The 60x40 image is centred, so its red quadrant spans 30 left and 20 up from the
			// centre; (-25, -15) lies inside it, while (2, 2) is off the image and black.
			assertTrue(ext[f], red(img, view.screenWidth / 2 - 25, view.screenHeight / 2 - 15) > 0xC0);
			assertTrue(ext[f], red(img, 2, 2) < 0x40);
		}
	}

	@Test
	public void aJpgSavesWithTheQualityFieldLeftEmpty() throws Exception {
		show();
		preview(3, "noquality", 0, "");
		assertEquals(view.screenWidth, ImageIO.read(MenuDriver.waitFile(MenuDriver.c("noquality.jpg"))).getWidth());
	}

	@Test
	public void fullSizeSaveKeepsTheTurnAndTheEffects() throws Exception {
		show();
		// Rotate 90', then Effects, Grayscale
		int[] keys = { -6, -5, -2, -5, -6, -6, -2, -5, -5, -6 };
		for (int i = 0; i < keys.length; i++) Emulator.key(view, keys[i]);
		view.serviceRepaints();
		preview(4, "full", 2);
		BufferedImage img = ImageIO.read(MenuDriver.waitFile(MenuDriver.c("full.png")));
		// A full-size save keeps the image's own size, with the quarter turn swapping 60x40 to
		// 40x60.
		assertEquals(40, img.getWidth());
		assertEquals(60, img.getHeight());
		// turned clockwise the blue quadrant is top left; gray (0,0,255) is 85
		assertEquals(0x555555, img.getRGB(2, 2) & 0xFFFFFF);
		// back to 0', then Grayscale, and back to the list without saving
		show();
		int[] back = { -6, -5, -5, -6, -6, -2, -5, -5, -6, -7 };
		for (int i = 0; i < back.length; i++) Emulator.key(view, back[i]);
		// the image opened next from the list is saved without that effect
		show();
		preview(4, "plain", 2);
		img = ImageIO.read(MenuDriver.waitFile(MenuDriver.c("plain.png")));
		// Pure red at (2, 2) shows that neither the turn nor the grayscale carried over to the
		// newly opened image.
		assertEquals(0xFF0000, img.getRGB(2, 2) & 0xFFFFFF);
	}

	@Test
	public void anExistingFileIsNotOverwritten() throws Exception {
		File file = MenuDriver.c("kept.png");
		MenuDriver.write(file, new byte[] { 1, 2, 3 });
		show();
		preview(3, "kept", 2);
		// The alert is waited for, then the sleep leaves time for any write before the three bytes
		// are compared.
		MenuDriver.shows(Alert.class);
		Thread.sleep(300);
		assertArrayEquals(new byte[] { 1, 2, 3 }, MenuDriver.read(file));
	}

	@Test
	public void gifCaptureWritesAnAnimatedGif() throws Exception {
		show();
		// The capture's file name is not fixed, so the new .gif is found as the one that was not
		// in this earlier list.
		String[] before = MenuDriver.c().list();
		// 0 starts, the add-frame key adds the screen buffer (twice), -8 saves
		Emulator.key(view, '0');
		Emulator.key(view, -36);
		Emulator.key(view, -36);
		Emulator.key(view, -8);
		File gif = null;
		String[] after = MenuDriver.c().list();
		for (int i = 0; i < after.length; i++)
			if (after[i].endsWith(".gif") && !java.util.Arrays.asList(before).contains(after[i])) gif = MenuDriver.c(after[i]);
		ImageInputStream in = ImageIO.createImageInputStream(MenuDriver.waitFile(gif));
		Iterator readers = ImageIO.getImageReaders(in);
		ImageReader reader = (ImageReader) readers.next();
		reader.setInput(in);
		// getNumImages(true) scans the whole stream; two frames match the two add-frame presses.
		assertEquals(2, reader.getNumImages(true));
		// Index 1 is the second frame, which has the screen buffer's width.
		assertEquals(view.screenWidth, reader.read(1).getWidth());
		in.close();
	}
}
