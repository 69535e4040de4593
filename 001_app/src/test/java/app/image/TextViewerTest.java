/*
 * Drives the text viewer through the running editor: a help page from the main menu, and files in
 * UTF-8 and windows-1251 opened as the file browser opens them. Lower-level checks cover
 * CharReader, colour words, a very short file and line wrapping. The viewer's private lines,
 * pageStart, pageEnd and stream fields are read by reflection to check paging after each key.
 * Tests run in name order because the first one takes the main menu that the start leaves current.
 */
package app.image;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import Main.PPM;
import app.cache.FileBrowser;
import app.cache.FontWidthCache;
import app.cache.MainMenu;
import harness.Emulator;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import upload.ByteStream;
import upload.CharReader;
import upload.Encoding;

@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class TextViewerTest {
	static final String TEXT = "Привет, мир\nвторая строка";

	@BeforeClass
	public static void start() throws Exception {
		Emulator.startEditor();
	}

	/**
	 * Looks only in TextViewer's declared fields, so name must be one of them.
	 */
	static Object get(Object o, String name) throws Exception {
		Field f = TextViewer.class.getDeclaredField(name);
		f.setAccessible(true);
		return f.get(o);
	}

	static String line(TextViewer tv, int i) throws Exception {
		return ((String[]) get(tv, "lines"))[i];
	}

	static int pageStart(TextViewer tv) throws Exception {
		return ((Integer) get(tv, "pageStart")).intValue();
	}

	static TextViewer waitForPage() throws Exception {
		TextViewer tv = (TextViewer) Emulator.waitFor(PPM.dsp, TextViewer.class, 10000);
		for (int i = 0; i < 200 && line(tv, 0) == null; i++) Thread.sleep(50);
		assertNotNull("page not read", line(tv, 0));
		return tv;
	}

	@Test
	public void a_helpPagesFontsStartEndAndClose() throws Exception {
		MainMenu menu = (MainMenu) PPM.dsp.getCurrent();
		Emulator.key(menu, Emulator.DOWN);
		Emulator.key(menu, Emulator.DOWN);
		Emulator.key(menu, Emulator.FIRE);
		TextViewer tv = waitForPage();
		assertEquals("#blue HELP\n", line(tv, 0));

		String second = line(tv, 1);
		Emulator.key(tv, Emulator.DOWN);
		// DOWN scrolls by one line, so the old second line becomes the first.
		assertEquals(second, line(tv, 0));
		Emulator.key(tv, Emulator.UP);
		assertEquals(0, pageStart(tv));

		int end = ((Integer) get(tv, "pageEnd")).intValue();
		// RIGHT moves a page forward, so the page starts where the last one ended.
		Emulator.key(tv, Emulator.RIGHT);
		assertEquals(end, pageStart(tv));
		Emulator.key(tv, Emulator.LEFT);
		assertEquals(0, pageStart(tv));

		int lines = ((String[]) get(tv, "lines")).length;
		Emulator.key(tv, '3');
		Emulator.key(tv, '3');
		// Key 3 and key 9 change the font in opposite directions; two of each must give back the
		// same number of lines.
		assertTrue(((String[]) get(tv, "lines")).length < lines);
		Emulator.key(tv, '9');
		Emulator.key(tv, '9');
		assertEquals(lines, ((String[]) get(tv, "lines")).length);

		Emulator.key(tv, '7');
		// Key 7 jumps to the end, so the page ends at the stream's full capacity, and key 1 goes
		// back to the start.
		assertEquals(((ByteStream) get(tv, "stream")).getCapacity(), ((Integer) get(tv, "pageEnd")).intValue());
		Emulator.key(tv, '1');
		assertEquals("#blue HELP\n", line(tv, 0));

		Emulator.key(tv, '0');
		// Key 0 closes the viewer onto the very menu object that opened it.
		assertSame(menu, Emulator.waitFor(PPM.dsp, MainMenu.class, 5000));
	}

	@Test
	public void b_cyrillicFilesFromBrowserAndFireToEditor() throws Exception {
		File c = Emulator.root("c");
		write(new File(c, "u.txt"), TEXT.getBytes("UTF-8"));
		write(new File(c, "w.txt"), TEXT.getBytes("windows-1251"));
		TextViewer tv = null;
		for (int i = 0; i < 2; i++) {
			tv = openInBrowser(i == 0 ? "u.txt" : "w.txt");
			// Both encodings must decode to the same lines; every line but the last keeps its line
			// break.
			assertEquals("Привет, мир\n", line(tv, 0));
			assertEquals("вторая строка", line(tv, 1));
			if (i == 0) {
				Emulator.key(tv, '0');
				Emulator.waitFor(PPM.dsp, FileBrowser.class, 10000);
			}
		}

		Emulator.key(tv, Emulator.FIRE);
		// Fire hands the text to the editor, whose new image is as wide as the viewer.
		assertSame(PPM.midlet.ed, Emulator.waitFor(PPM.dsp, EditorCanvas.class, 5000));
		assertEquals(tv.getWidth(), EditorCanvas.I.getWidth());
	}

	@Test
	public void c_charReaderBothWaysInBothEncodings() throws Exception {
		String s = "Aя€ё\n";
		String[] encs = { "UTF-8", "windows-1251" };
		for (int e = 0; e < encs.length; e++) {
			byte[] b = Encoding.encodeString(s, encs[e]);
			ByteStream bs = new ByteStream(2, new ByteArrayInputStream(b), false);
			CharReader r = new CharReader(bs, encs[e]);
			StringBuffer fwd = new StringBuffer();
			for (char ch; (ch = r.readChar()) != '\uffff'; ) fwd.append(ch);
			assertEquals(encs[e], s, fwd.toString());
			assertEquals(b.length, bs.tell());
			StringBuffer back = new StringBuffer();
			// readCharBack yields characters in reverse, so each is inserted at the front; it must
			// end at position 0.
			for (char ch; (ch = r.readCharBack()) != '\uffff'; ) back.insert(0, ch);
			assertEquals(encs[e], s, back.toString());
			assertEquals(0, bs.tell());
		}
	}

	@Test
	public void d_colourWordsIncludingSixLetterNames() throws Exception {
		TextViewer tv = new TextViewer();
		Graphics g = Image.createImage(10, 10).getGraphics();
		String[] words = { "#purple", "#orange", "#yellow", "#maroon", "#00ff00" };
		int[] rgb = { 0x800080, 0xFFA500, 0xFFFF00, 0x800000, 0x00FF00 };
		for (int i = 0; i < words.length; i++) {
			tv.parse(g, words[i] + " x", 0, 0);
			// Includes six-letter names and a hex word; getColor gives RGB without alpha.
			assertEquals(words[i], rgb[i], g.getColor());
		}
	}

	@Test
	public void e_endKeyOnFileShorterThanThreeBytes() throws Exception {
		write(new File(Emulator.root("c"), "t.txt"), new byte[] { 'a', 'b' });
		TextViewer tv = openInBrowser("t.txt");
		// The end key must still show the whole text when the file has only two bytes.
		Emulator.key(tv, '7');
		assertEquals("ab", line(tv, 0));
	}

	/**
	 * The timeout makes a looping wrap fail instead of hanging: at width 1 no character fits, yet
	 * each must still get its own line.
	 */
	@Test(timeout = 10000)
	public void f_lineBreaksWhereACharIsWiderThanTheLine() throws Exception {
		FontWidthCache c = FontWidthCache.getCache(Font.getDefaultFont());
		assertEquals("a\nb\nc", c.insert_lf("abc", 1));
	}

	/** Opens a file of c/ as the editor's browser does for a file that is no picture. */
	static TextViewer openInBrowser(String name) throws Exception {
		FileBrowser fb = new FileBrowser("/c/");
		// openEntry is private, so reflection calls it as the browser would on a file that is no
		// picture.
		Method open = FileBrowser.class.getDeclaredMethod("openEntry", new Class[] { String.class });
		open.setAccessible(true);
		open.invoke(fb, new Object[] { name });
		return waitForPage();
	}

	static void write(File f, byte[] b) throws Exception {
		FileOutputStream out = new FileOutputStream(f);
		out.write(b);
		out.close();
	}
}
