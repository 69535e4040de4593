package app.editor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import Main.L;
import Main.P;
import Main.PPM;
import app.cache.MainMenu;
import app.image.EditorCanvas;
import app.cache.FileBrowser;
import dialogs.SaveScreen;
import harness.Emulator;
import image.PngEncoder;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.FileOutputStream;
import java.lang.reflect.Field;

import javax.imageio.ImageIO;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextField;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * File → Save in the running editor: each format and option writes a file into the picked
 * folder that a desktop reader decodes to the drawn pixels.
 */
public class SaveTest {
	/**
	 * 57 is not a multiple of the 6 colours: COLORS[x * 6 / 57] is red for x = 0..9 and green for
	 * x = 10..18, so stripes are 9 or 10 pixels wide.
	 */
	static final int W = 57, H = 30;
	static final int[] COLORS = { 0xFFFF0000, 0xFF00FF00, 0xFF0000FF, 0xFFFFFF00, 0xFF000000, 0xFFFFFFFF };

	@BeforeClass
	public static void start() throws Exception {
		Emulator.startEditor();
		PPM.midlet.ed.create(W, H);
		Graphics g = EditorCanvas.I.getGraphics();
		for (int x = 0; x < W; x++) { // vertical stripes, 3 or 4 pixels wide
			g.setColor(COLORS[x * COLORS.length / W]);
			g.drawLine(x, 0, x, H - 1);
		}
	}

	/** The drawn colour at (x, y); the top half with alpha 0 when alpha is true. */
	static int drawn(int x, int y, boolean alpha) {
		// H / 2 = 15, so rows 0..14 form the transparent half.
		return alpha && y < H / 2 ? 0 : COLORS[x * COLORS.length / W];
	}

	/** Editor menu → File → Save (or PixelEditCanvas's save), folder c/, Select: the save dialog. */
	static SkinMenu dialog(boolean pixelEditor) throws Exception {
		// Reset so the browser opens at the roots and the first FIRE enters c/.
		P.path = "/";
		Displayable from;
		if (!pixelEditor) {
			MainMenu menu = (MainMenu) show(new MainMenu((byte) 1, PPM.midlet.ed, EditorCanvas.I));
			Emulator.key(menu, Emulator.FIRE); // File
			MainMenu file = (MainMenu) next(menu, MainMenu.class);
			// Two DOWNs move to the third File item, Save.
			Emulator.key(file, Emulator.DOWN);
			Emulator.key(file, Emulator.DOWN);
			Emulator.key(file, Emulator.FIRE); // Save
			from = next(file, SaveScreen.class);
		} else {
			Displayable pe = show(new PixelEditCanvas(PPM.midlet.ed));
			Emulator.key(pe, -6); // left soft key saves
			from = next(pe, FileBrowser.class);
		}
		Field entries = FileBrowser.class.getDeclaredField("entries");
		entries.setAccessible(true);
		for (int i = 0; i < 100 && entries.get(from) == null; i++) Thread.sleep(50); // listed on paint
		Emulator.key(from, Emulator.FIRE); // open the first root, c/
		// The left soft key opens the browser menu; FIRE takes its first item.
		Emulator.key(from, -6);
		Emulator.key(from, Emulator.FIRE); // Select
		return (SkinMenu) next(from, SkinMenu.class);
	}

	/**
	 * Dialog items by index: 0 name, 1 format, 2 quality, 3 alpha. Formats as the tests use them:
	 * 0 JPEG, 1 BMP, 2 PNG, 3 GIF89a, 4 GIF87a, 5 PPM. Save runs through its private command, not
	 * a key.
	 */
	static void press(SkinMenu form, String name, int format, String quality, int alpha) throws Exception {
		((TextField) form.get(0)).setString(name);
		((ChoiceGroup) form.get(1)).setSelectedIndex(format, true);
		((TextField) form.get(2)).setString(quality);
		((ChoiceGroup) form.get(3)).setSelectedIndex(alpha, true);
		Field ok = SkinMenu.class.getDeclaredField("save");
		ok.setAccessible(true);
		form.commandAction((Command) ok.get(form), form);
	}

	static File save(boolean pixelEditor, String name, int format, String quality, int alpha, String ext) throws Exception {
		SkinMenu form = dialog(pixelEditor);
		press(form, name, format, quality, alpha);
		return saved(form, name + ext);
	}

	/** Waits until the file exists and the save thread (in SaveTask.run) has ended. */
	static File saved(SkinMenu form, String name) throws Exception {
		next(form, EditorCanvas.class);
		File out = new File(Emulator.root("c"), name);
		// The file can exist while it is still being written, so this also waits for the save
		// thread, 20 s at most.
		for (int i = 0; i < 400 && (!out.exists() || saving()); i++) Thread.sleep(50);
		assertTrue(out + " written", out.exists() && !PPM.midlet.ed.BAR);
		return out;
	}

	/**
	 * Any thread with a SaveTask frame counts; frames of nested or anonymous classes do not, as
	 * their names differ.
	 */
	static boolean saving() {
		java.util.Iterator it = Thread.getAllStackTraces().values().iterator();
		while (it.hasNext()) {
			StackTraceElement[] st = (StackTraceElement[]) it.next();
			for (int i = 0; i < st.length; i++)
				if (st[i].getClassName().equals(SaveTask.class.getName())) return true;
		}
		return false;
	}

	static Displayable show(Displayable d) throws Exception {
		PPM.dsp.setCurrent(d);
		for (int i = 0; i < 100 && PPM.dsp.getCurrent() != d; i++) Thread.sleep(50);
		return d;
	}

	/** Waits until a screen of the given type other than old is shown. */
	static Displayable next(Displayable old, Class type) throws Exception {
		// Both must hold: a screen other than old, and of the given type; 5 s at most.
		for (int i = 0; i < 100 && (PPM.dsp.getCurrent() == old || !type.isInstance(PPM.dsp.getCurrent())); i++)
			Thread.sleep(50);
		assertTrue(type + " shown", type.isInstance(PPM.dsp.getCurrent()));
		return PPM.dsp.getCurrent();
	}

	static void compare(BufferedImage img, boolean alpha, int tolerance) {
		assertEquals(W, img.getWidth());
		assertEquals(H, img.getHeight());
		for (int y = 0; y < H; y++)
			for (int x = 0; x < W; x++) {
				int want = drawn(x, y, alpha), got = img.getRGB(x, y);
				// A fully transparent pixel is checked for alpha only, not for colour.
				if (alpha && (want >>> 24) == 0) {
					assertEquals("alpha at " + x + "," + y, 0, got >>> 24);
					continue;
				}
				// All four 8-bit channels, alpha included, must lie within tolerance.
				for (int s = 0; s < 32; s += 8)
					assertTrue("pixel " + x + "," + y + ": " + Integer.toHexString(got) + " for " + Integer.toHexString(want),
							Math.abs((got >> s & 0xFF) - (want >> s & 0xFF)) <= tolerance);
			}
	}

	static BufferedImage read(File f) throws Exception {
		BufferedImage img = ImageIO.read(f);
		assertTrue(f + " decodes", img != null);
		return img;
	}

	@Test
	public void jpg() throws Exception {
		// JPEG is lossy, hence a tolerance of 24.
		compare(read(save(false, "j", 0, "85", 1, ".jpg")), false, 24);
	}

	@Test
	public void bmp24() throws Exception {
		compare(read(save(false, "b24", 1, "24", 1, ".bmp")), false, 0);
	}

	@Test
	public void bmp8() throws Exception {
		File f = save(false, "b8", 1, "8", 1, ".bmp");
		compare(read(f), false, 0);
		// The BMP header's file-size field, 4 bytes little-endian at offset 2, must match the
		// length on disk.
		assertEquals(f.length(), (readLE(f, 2)));
	}

	@Test
	public void pngTrueColour() throws Exception {
		compare(read(save(false, "p", 2, "5", 1, ".png")), false, 0);
	}

	@Test
	public void pngIndexed() throws Exception {
		compare(read(save(false, "pi", 2, "50", 1, ".png")), false, 0);
	}

	@Test
	public void gif89() throws Exception {
		compare(read(save(false, "g89", 3, "85", 1, ".gif")), false, 8);
	}

	@Test
	public void gif87() throws Exception {
		compare(read(save(false, "g87", 4, "100", 1, ".gif")), false, 0);
	}

	@Test
	public void ppm() throws Exception {
		File f = save(false, "m", 5, "0", 1, ".ppm");
		InputStream in = new FileInputStream(f);
		byte[] b = new byte[(int) f.length()];
		in.read(b);
		in.close();
		// For 57 x 30 the header is 13 bytes; RGB triples follow, row by row.
		String head = "P6\n" + W + " " + H + "\n255\n";
		assertEquals(head, new String(b, 0, head.length(), "ISO-8859-1"));
		BufferedImage img = new BufferedImage(W, H, BufferedImage.TYPE_INT_ARGB);
		for (int i = 0, p = head.length(); i < W * H; i++, p += 3)
			img.setRGB(i % W, i / W, 0xFF000000 | (b[p] & 0xFF) << 16 | (b[p + 1] & 0xFF) << 8 | b[p + 2] & 0xFF);
		compare(img, false, 0);
	}

	/** An existing name is only replaced after the dialog asks and Save is pressed again. */
	@Test
	public void existingFileIsReplacedOnlyAfterSecondSave() throws Exception {
		File old = new File(Emulator.root("c"), "old.bmp");
		FileOutputStream out = new FileOutputStream(old);
		out.write("old".getBytes());
		out.close();
		SkinMenu form = dialog(false);
		press(form, "old", 1, "24", 1);
		// The first Save on an existing name retitles the dialog and leaves the 3-byte file as it
		// was.
		assertEquals(L.str[59], form.getTitle());
		assertEquals(3, old.length());
		press(form, "old", 1, "24", 1);
		compare(read(saved(form, "old.bmp")), false, 0);
	}

	/** A BMP that cannot be written, here into a folder that is not there, shows the error. */
	@Test
	public void bmpThatCannotBeWrittenShowsTheError() throws Exception {
		SkinMenu form = dialog(false);
		PPM.dsp.callSerially(new Runnable() { // a busy event thread, as on a slow phone: the editor shows late
			public void run() {
				try { Thread.sleep(500); } catch (InterruptedException e) { }
			}
		});
		press(form, "gone/b", 1, "24", 1);
		Thread.sleep(800); // the editor is shown by now
		Alert a = (Alert) Emulator.waitFor(PPM.dsp, Alert.class, 5000);
		assertTrue(a.getString(), a.getString().startsWith("java.io.IOException"));
		// Lets the failing save thread end before the next test saves.
		for (int i = 0; i < 100 && saving(); i++) Thread.sleep(50);
	}

	/** The PNG encoder asked for alpha keeps it, whatever it was made with. */
	@Test
	public void pngEncodeWithAlpha() throws Exception {
		int[] px = new int[W * H];
		for (int i = 0; i < px.length; i++) px[i] = drawn(i % W, i / W, true);
		// createRGBImage with processAlpha true keeps the transparent top half in the source.
		byte[] png = new PngEncoder(Image.createRGBImage(px, W, H, true)).pngEncode(true);
		compare(ImageIO.read(new ByteArrayInputStream(png)), true, 0);
	}

	/** PixelEditCanvas's save of an image with alpha: PNG keeps it, GIF89a makes it transparent. */
	@Test
	public void alphaFromPixelEditor() throws Exception {
		int[] px = new int[W * H];
		for (int i = 0; i < px.length; i++) px[i] = drawn(i % W, i / W, true);
		P.saveimage = Image.createRGBImage(px, W, H, true);
		compare(read(save(true, "pa", 2, "0", 0, ".png")), true, 0);
		compare(read(save(true, "ga", 3, "85", 0, ".gif")), true, 8);
	}

	static long readLE(File f, int off) throws Exception {
		InputStream in = new FileInputStream(f);
		byte[] b = new byte[off + 4];
		in.read(b);
		in.close();
		// The top byte is widened to long first, because as an int 0x80 << 24 would be negative.
		return (b[off] & 0xFF) | (b[off + 1] & 0xFF) << 8 | (b[off + 2] & 0xFF) << 16 | (long) (b[off + 3] & 0xFF) << 24;
	}
}
