/*
 * These tests drive the editor's file browser with emulated key presses, reaching it through Open
 * on the top menu after writing the folders open/, empty/, bad/ and conv/ with their test files.
 * They run in name order and share one static browser, so each test leaves it in the folder the
 * next one expects. The browser's private list, cursor, reload flag and menu are read by
 * reflection to decide which keys to press.
 */
package app.cache;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import app.image.EditorCanvas;
import harness.Emulator;
import Main.L;
import Main.P;
import Main.PPM;
import upload.ReadersTest;

import java.awt.image.BufferedImage;
import java.io.File;
import java.lang.reflect.Field;

import javax.imageio.ImageIO;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The editor's Open: the file browser driven by its keys from the top menu. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class FileBrowserTest {
	/**
	 * Shared by every test, so its current folder carries over from one test to the next.
	 */
	static FileBrowser browser;

	@BeforeClass
	public static void start() throws Exception {
		// The 5 x 3 picture that test a opens and checks at pixel (1, 2).
		ImageIO.write(ReadersTest.bars(5, 3, BufferedImage.TYPE_3BYTE_BGR), "bmp", new File(ReadersTest.dir("open"), "pic.bmp"));
		ReadersTest.dir("empty");
		// bad/ holds a JPEG and a .fnt file that is not a font, for test e.
		File bad = ReadersTest.dir("bad");
		ReadersTest.write(new File(bad, "plain.jpg"), ReadersTest.jpeg(8, 6, ReadersTest.RED));
		ReadersTest.write(new File(bad, "font.fnt"), "not a font".getBytes());
		ReadersTest.gif(new File(ReadersTest.dir("conv"), "anim.gif"), 4, 3,
				new int[] { ReadersTest.RED, ReadersTest.GREEN, ReadersTest.BLUE });
		Displayable menu = Emulator.startEditor();
		// DOWN then FIRE picks the second top-menu item, Open.
		key(menu, Emulator.DOWN);
		key(menu, Emulator.FIRE); // Open
		browser = (FileBrowser) Emulator.waitFor(PPM.dsp, FileBrowser.class, 10000);
	}

	static Object field(Object o, String name) throws Exception {
		// Looked up on FileBrowser.class itself, so only fields that class declares can be read,
		// not inherited ones.
		Field f = FileBrowser.class.getDeclaredField(name);
		f.setAccessible(true);
		return f.get(o);
	}

	/** A key on the display's event thread, in turn with paints, as the device sends it. */
	static void key(final Displayable d, final int code) throws Exception {
		Emulator.keyInTurn(PPM.dsp, d, code);
	}

	/** Waits for the list that a paint reads and moves the cursor to name. */
	static void select(FileBrowser b, String name) throws Exception {
		long end = System.currentTimeMillis() + 10000;
		while (true) {
			// While reload is true the list is stale, so it counts as absent and the loop keeps
			// polling until a paint has filled it.
			String[] e = ((Boolean) field(b, "reload")).booleanValue() ? null : (String[]) field(b, "entries");
			for (int i = 0; e != null && i < e.length; i++) {
				if (e[i].equals(name)) {
					while (((Integer) field(b, "selected")).intValue() != i) key(b, Emulator.DOWN);
					return;
				}
			}
			if (System.currentTimeMillis() > end) throw new AssertionError(name + " not listed in " + b.pathFile);
			Thread.sleep(50);
		}
	}

	static void menu(FileBrowser b, String item) throws Exception {
		key(b, Emulator.SOFT_LEFT);
		// MENU is read only after SOFT_LEFT has opened it, since its items change with the folder;
		// test b expects only one item in an empty folder.
		String[] m = (String[]) field(b, "MENU");
		// One DOWN per item above the wanted one, so the cursor must start on the first item; the
		// third item takes two DOWNs.
		for (int i = 0; !m[i].equals(item); i++) key(b, Emulator.DOWN);
		key(b, Emulator.FIRE);
	}

	static void enter(String folder) throws Exception {
		select(browser, folder);
		key(browser, Emulator.FIRE);
	}

	@Test
	public void a_opensABmpIntoTheEditor() throws Exception {
		enter("c/");
		enter("open/");
		select(browser, "pic.bmp");
		key(browser, Emulator.FIRE);
		Emulator.waitFor(PPM.dsp, EditorCanvas.class, 10000);
		assertEquals(5, EditorCanvas.I.getWidth());
		assertEquals(3, EditorCanvas.I.getHeight());
		assertEquals(ReadersTest.GREEN, ReadersTest.pixel(EditorCanvas.I, 1, 2));
		// The image name is kept without its extension.
		assertEquals("pic", PPM.midlet.imgname);
		// Opening the file replaced the browser on screen; it is shown again so SOFT_RIGHT can
		// take it up one folder, which leaves /c/ for test b.
		PPM.dsp.setCurrent(browser);
		key(browser, Emulator.SOFT_RIGHT); // up to /c/
		assertEquals("/c/", browser.pathFile);
	}

	@Test
	public void b_emptyFolderOffersOnlyCancel() throws Exception {
		enter("empty/");
		// Polls for up to 10 s, until the listing has been read.
		for (int i = 0; i < 200 && ((Boolean) field(browser, "reload")).booleanValue(); i++) Thread.sleep(50);
		assertEquals(0, ((String[]) field(browser, "entries")).length);
		// FIRE on an empty list opens nothing, and the menu then offers only L.str[47], which
		// returns to the editor.
		key(browser, Emulator.FIRE);
		key(browser, Emulator.SOFT_LEFT);
		assertArrayEquals(new String[] { L.str[47] }, (String[]) field(browser, "MENU"));
		key(browser, Emulator.FIRE);
		Emulator.waitFor(PPM.dsp, EditorCanvas.class, 5000);
		PPM.dsp.setCurrent(browser);
		// Back up to /c/, so test c can enter conv/.
		key(browser, Emulator.SOFT_RIGHT);
	}

	@Test
	public void c_conversionsAreListedAtOnce() throws Exception {
		enter("conv/");
		select(browser, "anim.gif");
		menu(browser, "AniGif->Png");
		// The PNG made from the GIF is found in the same folder without leaving and re-entering
		// it.
		select(browser, "anim.gif.png");
		select(browser, "anim.gif");
		menu(browser, L.str[130]); // to frames
		// The frames conversion passes through the save options screen before the browser returns
		// and lists the new anim/ folder.
		key(Emulator.waitFor(PPM.dsp, SaveOptionsCanvas.class, 5000), Emulator.FIRE);
		Emulator.waitFor(PPM.dsp, FileBrowser.class, 10000);
		select(browser, "anim/");
	}

	@Test
	public void d_newFolderIsEnteredAfterItIsNamed() throws Exception {
		// A second browser at /c/, so the shared one stays in conv/ for test e.
		FileBrowser pick = new FileBrowser("/c/", 1, browser);
		PPM.dsp.setCurrent(pick);
		select(pick, "open/");
		menu(pick, L.str[126]);
		Form form = (Form) Emulator.waitFor(PPM.dsp, Form.class, 5000);
		((javax.microedition.lcdui.TextField) form.get(0)).setString("made");
		Emulator.command(form, L.str[5]);
		Emulator.waitFor(PPM.dsp, FileBrowser.class, 5000);
		// Naming the folder enters it and sets P.path to it as well.
		assertEquals("/c/made/", pick.pathFile);
		assertEquals("/c/made/", P.path);
		assertTrue(new File(Emulator.root("c"), "made").isDirectory());
		key(pick, Emulator.SOFT_RIGHT);
		select(pick, "made/");
	}

	/** Thumbnail of a JPEG without one and View of a font file without its image leave the browser be. */
	@Test
	public void e_pictureMissingInTheFileKeepsTheBrowser() throws Exception {
		PPM.dsp.setCurrent(browser);
		// Test c left the shared browser in conv/.
		key(browser, Emulator.SOFT_RIGHT); // up from conv/
		enter("bad/");
		select(browser, "plain.jpg");
		menu(browser, L.str[146]);
		select(browser, "font.fnt");
		menu(browser, L.str[117]);
		// A short wait, so a screen change would already have happened before the check.
		Thread.sleep(200);
		assertEquals(browser, PPM.dsp.getCurrent());
	}
}
