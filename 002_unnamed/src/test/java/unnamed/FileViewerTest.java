/*
 * Opens text files from "c/" in the shared viewer to check encoding detection, editing and saving
 * with a question on close, a failed save that keeps the edit, searching with key 9, the help
 * text, and text read from a stream. Methods run in name order. Each test ends by closing back to
 * the "c/" listing, which the next one opens from. Shown lines keep their '\n', except the last
 * line of a text.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import ftpmid.FtpMid;
import harness.Emulator;

import java.io.ByteArrayInputStream;
import java.io.File;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.TextBox;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class FileViewerTest {
	static final String TEXT = "Привет, мир\nвторая строка";
	static FileViewer v;

	@BeforeClass
	public static void start() throws Exception {
		// The same text is stored in UTF-8 and in windows-1251. Separate copies e and f are edited
		// so that u stays as written.
		MenuDriver.write(MenuDriver.c("u.txt"), TEXT.getBytes("UTF-8"));
		MenuDriver.write(MenuDriver.c("w.txt"), TEXT.getBytes("windows-1251"));
		MenuDriver.write(MenuDriver.c("e.txt"), TEXT.getBytes("UTF-8"));
		MenuDriver.write(MenuDriver.c("f.txt"), TEXT.getBytes("UTF-8"));
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < 300; i++) sb.append(i == 250 ? "вот иголка в стоге\n" : i == 280 ? "ещё иголка тут\n" : "строка " + i + "\n");
		MenuDriver.write(MenuDriver.c("s.txt"), sb.toString().getBytes("UTF-8"));
		MenuDriver.start();
		MenuDriver.open("c/");
		v = FtpMid.textEditor;
	}

	static void open(String name, String first) throws Exception {
		MenuDriver.select(name);
		Emulator.key(FtpMid.FileSelect, Emulator.FIRE);
		waitForLine(first);
	}

	static void waitForLine(String first) throws Exception {
		// Polls up to 200 × 50 ms until the viewer is current and its first shown line matches.
		for (int i = 0; i < 200 && !(FtpMid.dsp.getCurrent() == v && first.equals(v.lines[0])); i++) Thread.sleep(50);
		assertSame(v, FtpMid.dsp.getCurrent());
		assertEquals(first, v.lines[0]);
	}

	static void close() throws Exception {
		// -7 closes the viewer. An unmodified text returns straight to the listing.
		Emulator.key(v, -7);
		MenuDriver.listed("c/");
	}

	@Test
	public void a_utf8AndCp1251FilesShowTheirText() throws Exception {
		open("u.txt", "Привет, мир\n");
		assertEquals("вторая строка", v.lines[1]);
		assertEquals("UTF-8", v.encoding);
		close();
		open("w.txt", "Привет, мир\n");
		assertEquals("windows-1251", v.encoding);
		close();
	}

	@Test
	public void b_editSavedAndReopenedShowsChange() throws Exception {
		open("e.txt", "Привет, мир\n");
		// -6 opens the edit box holding the whole text.
		v.keyPressed(-6);
		assertSame(v.editBox, Emulator.waitFor(FtpMid.dsp, TextBox.class, 5000));
		assertEquals(TEXT, v.editBox.getString());
		v.editBox.setString("Пока, мир\nвторая строка");
		// The edit box is confirmed with cmdSearch, the same command the search box uses.
		v.commandAction(v.cmdSearch, v.editBox);
		waitForLine("Пока, мир\n");

		v.keyPressed(-7);
		Displayable ask = Emulator.waitFor(FtpMid.dsp, Alert.class, 5000);
		// Closing a modified text asks first, and cmdYes writes it back as UTF-8.
		v.commandAction(v.cmdYes, ask);
		MenuDriver.listed("c/");
		assertArrayEquals("Пока, мир\nвторая строка".getBytes("UTF-8"), MenuDriver.read(MenuDriver.c("e.txt")));
		open("e.txt", "Пока, мир\n");
		close();
	}

	@Test
	public void bb_failedSaveKeepsTheEditInTheView() throws Exception {
		open("f.txt", "Привет, мир\n");
		v.keyPressed(-6);
		Emulator.waitFor(FtpMid.dsp, TextBox.class, 5000);
		v.editBox.setString("Пока");
		v.commandAction(v.cmdSearch, v.editBox);
		waitForLine("Пока");
		// The file has become a folder that cannot be deleted, so writing it fails
		File f = MenuDriver.c("f.txt");
		f.delete();
		new File(f, "x").mkdirs();
		v.keyPressed(-7);
		v.commandAction(v.cmdYes, Emulator.waitFor(FtpMid.dsp, Alert.class, 5000));
		// The failed write keeps the viewer showing the edit, with modified still set, so nothing
		// is lost.
		waitForLine("Пока");
		assertTrue(v.modified);
		new File(f, "x").delete();
		// With the blocking folder gone, the same close and yes now write the file.
		f.delete();
		v.keyPressed(-7);
		v.commandAction(v.cmdYes, Emulator.waitFor(FtpMid.dsp, Alert.class, 5000));
		MenuDriver.listed("c/");
		assertArrayEquals("Пока".getBytes("UTF-8"), MenuDriver.read(f));
	}

	@Test
	public void c_searchFindsWordAnd9FindsNext() throws Exception {
		open("s.txt", "строка 0\n");
		// 9 released before any search repeats nothing
		Emulator.key(v, '9');
		assertEquals("строка 0\n", v.lines[0]);
		// A repeated 9 opens the search box.
		v.keyRepeated('9');
		assertSame(v.searchBox, Emulator.waitFor(FtpMid.dsp, TextBox.class, 5000));
		v.searchBox.setString("иголка");
		v.commandAction(v.cmdSearch, v.searchBox);
		waitForLine("иголка в стоге\n");
		v.keyReleased('9');
		assertEquals("иголка тут\n", v.lines[0]);
		close();
	}

	@Test
	public void d_helpTextStreamsWithoutFileSizeAndTinyText() throws Exception {
		MenuDriver.menu(39);
		// The help text opens from the viewer with its first line "Files".
		waitForLine("Files\n");
		assertEquals("UTF-8", v.encoding);

		// A stream (as from an archive) takes its encoding from its own bytes.
		v.fileName = "x.txt";
		// Three BOM bytes mark UTF-8. Without them the single byte is read as windows-1251.
		// fileName is set by hand because a stream has no name of its own.
		assertTrue(v.openStream(new ByteArrayInputStream(new byte[] { (byte) 0xEF, (byte) 0xBB, (byte) 0xBF, 'a' }), null));
		assertEquals("UTF-8", v.encoding);
		assertTrue(v.openStream(new ByteArrayInputStream(new byte[] { 'a' }), null));
		assertEquals("windows-1251", v.encoding);
		assertEquals("a", v.lines[0]);
		// 7 (the end) on a text shorter than three bytes
		Emulator.key(v, '7');
		assertEquals("a", v.lines[0]);
	}
}
