package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import ftpmid.FtpMid;
import harness.Emulator;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.lang.reflect.Field;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.imageio.ImageIO;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

/** The image viewer: opening, rotate/mirror, effects, fit, pan and next/previous. */
public class ImageViewCanvasTest {
	static final int RED = 0xFF0000, GREEN = 0x00FF00, BLUE = 0x0000FF, YELLOW = 0xFFFF00;
	static ImageViewCanvas view;

	/** A w x h image in four colour quadrants (red, green / blue, yellow). */
	static byte[] quadrants(int w, int h, String format) throws Exception {
		BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = img.createGraphics();
		int[] c = { RED, GREEN, BLUE, YELLOW };
		for (int q = 0; q < 4; q++) {
			g.setColor(new Color(c[q]));
			g.fillRect(q % 2 * w / 2, q / 2 * h / 2, w / 2, h / 2);
		}
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		ImageIO.write(img, format, bos);
		return bos.toByteArray();
	}

	@BeforeClass
	public static void start() throws Exception {
		File c = MenuDriver.c();
		MenuDriver.write(new File(c, "a.png"), quadrants(60, 40, "png"));
		MenuDriver.write(new File(c, "b.jpg"), quadrants(50, 30, "jpg"));
		MenuDriver.write(new File(c, "c.bmp"), quadrants(40, 20, "bmp"));
		MenuDriver.write(new File(c, "big.png"), quadrants(400, 300, "png"));
		MenuDriver.start();
		// an animated GIF of two frames, written with the paint editor's encoder
		ByteArrayOutputStream gif = new ByteArrayOutputStream();
		app.gif.GifEncoder enc = new app.gif.GifEncoder();
		enc.start(gif);
		enc.setDelay(100);
		enc.setRepeat(0);
		byte[] first = quadrants(30, 20, "png");
		Image frame = Image.createImage(30, 20);
		frame.getGraphics().drawImage(Image.createImage(first, 0, first.length), 0, 0, 0);
		enc.addFrame(frame);
		// the second frame has a black dot in the middle
		frame.getGraphics().fillRect(14, 9, 2, 2);
		enc.addFrame(frame);
		enc.finish();
		MenuDriver.write(new File(c, "d.gif"), gif.toByteArray());
		MenuDriver.write(new File(c, "e.gif"), quadrants(20, 10, "gif")); // one frame
		ByteArrayOutputStream zip = new ByteArrayOutputStream();
		ZipOutputStream z = new ZipOutputStream(zip);
		String[] names = { "a.png", "b.jpg", "c.bmp", "d.gif", "e.gif" };
		for (int i = 0; i < names.length; i++) {
			z.putNextEntry(new ZipEntry("img/" + names[i]));
			z.write(MenuDriver.read(new File(c, names[i])));
		}
		z.close();
		MenuDriver.write(new File(c, "pics.zip"), zip.toByteArray());
		// an image that does not decode, in a folder and in an archive, and a large one that only
		// the fallback loader reads, its first and last bytes swapped end for end
		byte[] bad = "not an image".getBytes();
		MenuDriver.write(new File(c, "odd/bad.png"), bad);
		zip.reset();
		z = new ZipOutputStream(zip);
		z.putNextEntry(new ZipEntry("bad.png"));
		z.write(bad);
		z.close();
		MenuDriver.write(new File(c, "odd/b.zip"), zip.toByteArray());
		byte[] d = quadrants(400, 300, "png");
		int n = d.length, over = 100 + n % 50;
		for (int i = 0; i < over; i++) {
			byte t = d[i];
			d[i] = d[n - 1 - i];
			d[n - 1 - i] = t;
		}
		MenuDriver.write(new File(c, "odd/s.png"), d);
		MenuDriver.write(new File(c, "odd/t.png"), quadrants(30, 60, "png"));
	}

	static int field(String name) throws Exception {
		Field f = ImageViewCanvas.class.getDeclaredField(name);
		f.setAccessible(true);
		return f.getInt(view);
	}

	/** Opens a file of folder with FIRE in the browser. */
	static void show(String folder, String name) throws Exception {
		if (!folder.equals(FtpMid.currentPath)) MenuDriver.open(folder);
		FtpMid.dsp.setCurrent(MenuDriver.browser);
		MenuDriver.fire(folder, name);
		view = (ImageViewCanvas) MenuDriver.shows(ImageViewCanvas.class);
	}

	/** Lets the viewer paint, then paints it once more to see the screen's pixels. */
	static int[] screen() {
		view.serviceRepaints();
		Image shot = Image.createImage(view.screenWidth, view.screenHeight);
		view.paint(shot.getGraphics());
		int[] rgb = new int[view.screenWidth * view.screenHeight];
		shot.getRGB(rgb, 0, view.screenWidth, 0, 0, view.screenWidth, view.screenHeight);
		return rgb;
	}

	/** The colour at x, y from the screen's centre. */
	static int at(int[] rgb, int x, int y) {
		return rgb[(view.screenHeight / 2 + y) * view.screenWidth + view.screenWidth / 2 + x] & 0xFFFFFF;
	}

	static void keys(int... codes) throws Exception {
		for (int i = 0; i < codes.length; i++) Emulator.key(view, codes[i]);
	}

	@Test
	public void opensPngJpgBmpAndAnimatedGifFromAFolderAndFromAZip() throws Exception {
		String[] names = { "a.png", "b.jpg", "c.bmp", "d.gif", "e.gif" };
		int[][] sizes = { { 60, 40 }, { 50, 30 }, { 40, 20 }, { 30, 20 }, { 20, 10 } };
		String[] folders = { "c/", "c/pics.zip/img/" };
		for (int f = 0; f < 2; f++) {
			for (int i = 0; i < names.length; i++) {
				String file = folders[f] + names[i];
				show(folders[f], names[i]);
				assertEquals(file, sizes[i][0], field("imageWidth"));
				assertEquals(file, sizes[i][1], field("imageHeight"));
				assertEquals(file, i >= 3, view.animating);
				if (i >= 3) assertEquals(file, i == 3 ? 2 : 1, view.decoder.frameCount);
				// drawn centred: red at the image's top left, black beside it
				int[] rgb = screen();
				int p = at(rgb, 1 - sizes[i][0] / 2, 1 - sizes[i][1] / 2);
				assertTrue(file + " " + Integer.toHexString(p), (p >> 16) > 0xC0 && (p & 0xFFFF) < 0x4040);
				assertEquals(file, 0, at(rgb, -2 - sizes[i][0] / 2, 1 - sizes[i][1] / 2));
				keys(-7);
				if (i == 3) { // the animation is left on its second frame
					MenuDriver.shows(FileBrowser.class);
					view.serviceRepaints();
					view.frameIndex = 1;
				}
			}
		}
	}

	@Test
	public void eightRotateAndMirrorStates() throws Exception {
		// the colour of the drawn image's top left corner in each state; the loop ends at state 0
		int[] topLeft = { RED, BLUE, YELLOW, GREEN, GREEN, YELLOW, BLUE, RED };
		for (int s = 1; s <= 8; s++) {
			int state = s % 8, w = state % 2 == 0 ? 60 : 40, h = 100 - w;
			show("c/", "a.png");
			// menu, Rotate, down to the state, select, close
			keys(-6, -5);
			for (int i = 0; i < state; i++) keys(-2);
			keys(-5, -6);
			int[] rgb = screen();
			assertEquals("state " + state, topLeft[state], at(rgb, 1 - w / 2, 1 - h / 2));
			assertEquals("state " + state, 0, at(rgb, -1 - w / 2, 1 - h / 2));
			assertEquals("state " + state, 0, at(rgb, 1 - w / 2, -1 - h / 2));
			keys(-7);
		}
	}

	@Test
	public void sixEffects() throws Exception {
		// red after grayscale, negative, darken, brighten, (smooth), sepia
		int[] red = { 0x555555, 0x00FFFF, 0xEB0000, 0xFF1414, 0, 0xA57D55 };
		for (int effect = 0; effect < 6; effect++) {
			show("c/", "a.png");
			screen();
			// menu, down to Effects, select, down to the effect, select, close
			keys(-6, -2, -5);
			for (int i = 0; i < effect; i++) keys(-2);
			keys(-5, -6);
			int[] rgb = screen();
			if (effect != 4) assertEquals("effect " + effect, red[effect], at(rgb, -25, -15));
			else {
				// smooth: the black beside the red edge turns dark red
				int p = at(rgb, -31, -15);
				assertTrue(Integer.toHexString(p), (p & 0xFFFF) == 0 && p > 0x200000 && p < 0xE00000);
			}
			keys(-7);
		}
	}

	@Test
	public void fitToScreenAndPan() throws Exception {
		show("c/", "big.png");
		// the quadrants meet at the centre of the screen
		int[] rgb = screen();
		assertEquals(RED, at(rgb, -1, -1));
		assertEquals(YELLOW, at(rgb, 0, 0));
		// 6 pans the image 10 pixels left, 2 ten down, 5 centres it again
		keys('6', '2');
		rgb = screen();
		assertEquals(RED, at(rgb, -11, 9));
		assertEquals(YELLOW, at(rgb, -10, 10));
		keys('5');
		assertEquals(YELLOW, at(screen(), 0, 0));

		// menu, down twice to Fit to screen, select: the whole image at the screen's width
		keys(-6, -2, -2, -5);
		rgb = screen();
		int w = view.screenWidth / 2, h = 300 * view.screenWidth / 800;
		assertEquals(RED, at(rgb, 2 - w, 2 - h));
		assertEquals(YELLOW, at(rgb, w - 3, h - 3));
		keys(-7);

		// a portrait image turned by 90 degrees, then fit: its width fills the screen's
		show("c/odd/", "t.png");
		keys(-6, -5, -2, -5, -6);
		screen(); // the turned image is made as the viewer paints
		keys(-6, -2, -2, -5);
		rgb = screen();
		h = view.screenWidth / 4;
		assertEquals(BLUE, at(rgb, 2 - w, 2 - h));
		assertEquals(0, at(rgb, 2 - w, -3 - h));
		keys(-7);
	}

	@Test
	public void anImageThatFailsToDecodeShowsTheIconAndItsKeysDoNoHarm() throws Exception {
		String[] folders = { "c/odd/", "c/odd/b.zip/" };
		for (int f = 0; f < 2; f++) {
			show(folders[f], "bad.png");
			assertEquals(-1, field("imageWidth"));
			screen();
			// neither fit to screen ('*') nor the menu has an image to act on
			keys('*', -6);
			screen();
			keys(-7);
		}
	}

	@Test
	public void aLargeImageThatOnlyTheFallbackLoaderReadsOpens() throws Exception {
		show("c/odd/", "s.png");
		assertEquals('*', ImageFileLoader.defaultChar);
		assertEquals(400, field("imageWidth"));
		int[] rgb = screen();
		assertEquals(RED, at(rgb, -1, -1));
		assertEquals(YELLOW, at(rgb, 0, 0));
		keys(-7);
	}

	@Test(timeout = 60000)
	public void searchFromDotDotOfAFolderWithoutImagesEndsThere() throws Exception {
		MenuDriver.open("c/pics.zip/");
		assertEquals("..", MenuDriver.browser.names[0]);
		assertEquals(0, MenuDriver.browser.findNextOfType(0, 2));
		assertEquals(0, MenuDriver.browser.findPrevOfType(0, 2));
	}

	@Test
	public void nextAndPreviousImage() throws Exception {
		show("c/", "a.png");
		// down: the next image of the folder, up: the previous one, wrapping round
		keys(-2);
		assertEquals("b.jpg", FtpMid.currentFile);
		assertEquals(50, field("imageWidth"));
		assertEquals("b.jpg", MenuDriver.browser.names[MenuDriver.browser.cursor]);
		keys(-1, -1);
		assertEquals("e.gif", FtpMid.currentFile);
		assertTrue(view.animating);
		keys(-2);
		assertEquals("a.png", FtpMid.currentFile);
		assertEquals(60, field("imageWidth"));
		keys(-7);
	}
}
