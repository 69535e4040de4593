/*
 * Drives the shared file browser over root "e" by menu command ids to test the buffer: filling it,
 * listing it as "buf:/", pasting, moving with name-clash questions, deleting, and making folders.
 * Every test works in its own folder, so the browser started once in start() and the static buffer
 * can carry over between tests without clashing. file and text write and read UTF-8 content. mark
 * selects each name and dispatches id 27 through the menu handler, which marks it.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import ftpmid.FtpMid;
import harness.Emulator;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.List;

import org.junit.BeforeClass;
import org.junit.Test;

public class BufferTest {
	static FileBrowser b;
	static File c;

	@BeforeClass
	public static void start() throws Exception {
		c = Emulator.root("e");
		b = MenuDriver.start();
	}

	static File file(String path, String text) throws Exception {
		File f = new File(c, path);
		f.getParentFile().mkdirs();
		FileOutputStream out = new FileOutputStream(f);
		out.write(text.getBytes("UTF-8"));
		out.close();
		return f;
	}

	static String text(File f) throws Exception {
		byte[] data = new byte[(int) f.length()];
		java.io.FileInputStream in = new java.io.FileInputStream(f);
		in.read(data);
		in.close();
		return new String(data, "UTF-8");
	}

	static void mark(String[] names) throws Exception {
		for (int i = 0; i < names.length; i++) {
			MenuDriver.select(names[i]);
			// The id is dispatched straight to the handler, so the menu screen is never shown for
			// marking.
			FtpMid.menu.handler.dispatch(27);
		}
	}

	@Test
	public void copyMarkedFilesThroughTheBufferAndPaste() throws Exception {
		String[] names = { "a.txt", "b.txt", "c.txt" };
		for (int i = 0; i < 3; i++) file("cp13/src/" + names[i], names[i]);
		file("cp13/src/d/e/f.txt", "f");
		new File(c, "cp13/dst").mkdirs();
		MenuDriver.list("e/cp13/src/");
		mark(names);
		MenuDriver.run(31);
		// Id 31 on marked entries puts them in the buffer and leaves selection mode.
		assertFalse(b.selectionMode);
		// A folder is copied with its subfolders
		MenuDriver.select("d/");
		MenuDriver.run(31);
		MenuDriver.run(81);
		// The buffer lists full paths in the order they were added, with a trailing slash on the
		// folder.
		MenuDriver.listed("buf:/", new String[] { "e/cp13/src/a.txt", "e/cp13/src/b.txt", "e/cp13/src/c.txt", "e/cp13/src/d/" });

		MenuDriver.list("e/cp13/dst/");
		MenuDriver.run(89);
		// Paste copies into the listed folder, the folder d included with its nested e/f.txt,
		// while the sources stay in place.
		MenuDriver.listed("e/cp13/dst/", new String[] { "a.txt", "b.txt", "c.txt", "d/" });
		for (int i = 0; i < 3; i++) {
			assertEquals(names[i], text(new File(c, "cp13/dst/" + names[i])));
			assertTrue(new File(c, "cp13/src/" + names[i]).exists());
		}
		assertEquals("f", text(new File(c, "cp13/dst/d/e/f.txt")));
		// Pasting leaves PakWriter.pendingFiles empty, so a later paste starts from nothing.
		assertEquals(0, PakWriter.pendingFiles.size());

		// Not into itself
		PakWriter.addFile("e/cp13/src/d/", 0);
		MenuDriver.list("e/cp13/src/d/e/");
		// Pasting d into its own subfolder e must be refused: the report names d between texts 85
		// and 24, and no d appears inside e.
		MenuDriver.run(89);
		Alert report = (Alert) MenuDriver.shows(InfoAlert.class);
		assertEquals(Strings.text[85] + "d " + Strings.text[24] + "\n\n", report.getString());
		assertFalse(new File(c, "cp13/src/d/e/d").exists());
	}

	@Test
	public void bufferOpensEmptyFromAFolderOfSeveralEntries() throws Exception {
		// Nothing was ever put in this buffer
		PakWriter.pendingFiles = new Vector();
		// moveFlags is replaced together with pendingFiles so the two lists stay the same length.
		PakWriter.moveFlags = new IntVector();
		file("em13/a.txt", "a");
		file("em13/b.txt", "b");
		MenuDriver.list("e/em13/");
		MenuDriver.select("..");
		// As on the event thread, the snapshot paints the old rows before the listing replaces them
		synchronized (MenuDriver.browser) {
			MenuDriver.run(81);
		}
		// An empty buffer lists only "..": one row, not the two files of em13 that were on screen
		// before.
		MenuDriver.listed("buf:/", new String[] { ".." });
		assertEquals(1, b.names.length);
	}

	@Test
	public void moveAsksOnANameClashAndObeysTheAnswer() throws Exception {
		file("mv13/src/x.txt", "new x");
		file("mv13/src/y.txt", "new y");
		file("mv13/src/z.txt", "new z");
		file("mv13/dst/x.txt", "old x");
		file("mv13/dst/z.txt", "old z");
		MenuDriver.list("e/mv13/src/");
		MenuDriver.run(88);
		MenuDriver.run(32);
		MenuDriver.list("e/mv13/dst/");
		MenuDriver.run(89);
		// Overwrite z, skip x
		answer("z.txt", 0);
		// Questions come in the order z then x. Choice 0 overwrites z with the new text, choice 2
		// keeps the old x, and y, which has no clash, is moved without a question.
		answer("x.txt", 2);
		MenuDriver.listed("e/mv13/dst/", new String[] { "x.txt", "y.txt", "z.txt" });
		assertEquals("old x", text(new File(c, "mv13/dst/x.txt")));
		assertEquals("new y", text(new File(c, "mv13/dst/y.txt")));
		assertEquals("new z", text(new File(c, "mv13/dst/z.txt")));
		// A skipped file stays in the source, and the moved ones are gone from it.
		assertTrue(new File(c, "mv13/src/x.txt").exists());
		assertFalse(new File(c, "mv13/src/y.txt").exists());
		assertFalse(new File(c, "mv13/src/z.txt").exists());
	}

	/**
	 * Waits for the clash question, whose title is the name, ": " and text 23. It picks the
	 * choice, sends SELECT_COMMAND and polls up to 100 × 50 ms until the dialog is replaced.
	 */
	static void answer(String name, int choice) throws Exception {
		ProgressDialog ask = (ProgressDialog) MenuDriver.shows(ProgressDialog.class);
		assertEquals(name + ": " + Strings.text[23], ask.getTitle());
		ask.setSelectedIndex(choice, true);
		ask.commandAction(List.SELECT_COMMAND, ask);
		for (int i = 0; i < 100 && FtpMid.dsp.getCurrent() == ask; i++) Thread.sleep(50);
	}

	@Test
	public void deleteRemovesAFileMarkedFilesAndAFolderWithContents() throws Exception {
		file("del13/one.txt", "1");
		file("del13/two.txt", "2");
		file("del13/three.txt", "3");
		file("del13/full/inner/deep.txt", "d");
		MenuDriver.list("e/del13/");

		MenuDriver.select("one.txt");
		MenuDriver.run(11);
		ConfirmDialog ask = (ConfirmDialog) MenuDriver.shows(ConfirmDialog.class);
		ask.commandAction(ask.yesCommand, ask);
		assertFalse(new File(c, "del13/one.txt").exists());
		assertFalse(MenuDriver.has("one.txt"));

		// A folder with contents asks a second time
		MenuDriver.select("full/");
		MenuDriver.run(11);
		ask = (ConfirmDialog) MenuDriver.shows(ConfirmDialog.class);
		ask.commandAction(ask.yesCommand, ask);
		// The same dialog object asks again: after the first yes the folder still exists and its
		// text is now text 74.
		assertTrue(new File(c, "del13/full").exists());
		assertEquals(Strings.text[74], ask.getString());
		ask.commandAction(ask.yesCommand, ask);
		assertFalse(new File(c, "del13/full").exists());
		assertFalse(MenuDriver.has("full/"));

		// Lets the listing finish before marking, so select finds the current rows.
		MenuDriver.settle();
		mark(new String[] { "two.txt", "three.txt" });
		MenuDriver.run(11);
		// Several marked entries are confirmed through a SelectionAlert instead of a
		// ConfirmDialog.
		SelectionAlert all = (SelectionAlert) MenuDriver.shows(SelectionAlert.class);
		all.commandAction(all.selectCommand, all);
		for (int i = 0; i < 100 && MenuDriver.has("two.txt"); i++) Thread.sleep(50);
		assertFalse(new File(c, "del13/two.txt").exists());
		assertFalse(new File(c, "del13/three.txt").exists());
		MenuDriver.listed("e/del13/", new String[] { ".." });
		assertEquals(1, b.names.length);
	}

	@Test
	public void newFolderIsCreatedAndAnExistingNameIsRefused() throws Exception {
		new File(c, "nf13").mkdirs();
		MenuDriver.list("e/nf13/");
		MenuDriver.run(30);
		NewFolderForm form = (NewFolderForm) MenuDriver.shows(NewFolderForm.class);
		form.nameField.setString("made");
		Command ok = new Command("", Command.OK, 1);
		form.commandAction(ok, form);
		MenuDriver.listed("e/nf13/", new String[] { "made/" });
		assertTrue(new File(c, "nf13/made").isDirectory());

		MenuDriver.run(30);
		form = (NewFolderForm) MenuDriver.shows(NewFolderForm.class);
		form.nameField.setString("made");
		form.commandAction(ok, form);
		Alert error = (Alert) MenuDriver.shows(Alert.class);
		// Making a folder whose name already exists shows an alert with text 51 instead.
		assertEquals(Strings.text[51], error.getString());
	}
}
