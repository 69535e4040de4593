/*
 * Writes test files under the emulated drive c, starts the file manager through MenuDriver, then
 * drives each form the way the program does: list a folder, put the cursor on an entry, dispatch a
 * command id and wait for the form. Each test then edits the form's fields, sends the shared OK
 * command to its commandAction and checks the files on disk, the browser's listing and cursor, or
 * the settings. The files are written once for the whole class, so a file renamed by one test
 * stays renamed for the rest.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import ftpmid.FtpMid;
import harness.Emulator;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.attribute.PosixFilePermission;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;

import org.junit.BeforeClass;
import org.junit.Test;

/** Issue 17: the forms of ids 29, 33, 34, 36, 38, 111 and of file type 6, run as the program runs them. */
public class FormsTest {
	/**
	 * The command each test hands to a form's commandAction, as pressing OK would; made once in
	 * start.
	 */
	static Command OK;

	@BeforeClass
	public static void start() throws Exception {
		// The sizes matter: the info form reports them, so a.txt shows 5, the folder sub/ shows
		// the 300 bytes of in.dat, and app.exe (type 6) shows 10.
		write("info/a.txt", 5);
		write("info/b.txt", 1);
		write("info/sub/in.dat", 300);
		write("info/app.exe", 10);
		// A name starting with a dot is left out of the listing until the view form's first option
		// is set.
		write("view/.hid", 1);
		write("view/shown", 1);
		// A search for "MATCH" must find Match.txt two folders down and match2.dat regardless of
		// case, and skip other.txt.
		write("find/x/deep/Match.txt", 1);
		write("find/match2.dat", 1);
		write("find/other.txt", 1);
		// ZipOutputStream deflates by default, so the 2000 zero bytes take far less room packed
		// than their stored size.
		ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(file("info/z.zip")));
		zip.putNextEntry(new ZipEntry("big.txt"));
		zip.write(new byte[2000]);
		zip.close();
		MenuDriver.start();
		OK = new Command("OK", Command.OK, 1);
	}

	@Test
	public void infoRenamesAndSetsReadOnly() throws Exception {
		list("c/info/", "a.txt");
		FileInfoForm f = (FileInfoForm) command(33, InfoForm.class);
		assertEquals("a.txt", f.nameField.getString());
		assertEquals("\n5 " + Strings.text[8], text(f, Strings.text[174]));
		// The date line has the form dd.mm.yyyy hh:mm:ss.
		assertTrue(text(f, Strings.text[175]).matches("\\d\\d\\.\\d\\d\\.\\d{4} \\d\\d:\\d\\d:\\d\\d"));
		assertFalse(f.attributes.isSelected(0));
		f.nameField.setString("c.txt");
		f.attributes.setSelectedIndex(0, true);
		f.commandAction(OK, f);
		MenuDriver.listed("c/info/", "c.txt");
		assertFalse(file("info/a.txt").exists());
		// Setting the first attribute (read-only) clears the owner-write permission of the renamed
		// file.
		assertFalse(Files.getPosixFilePermissions(file("info/c.txt").toPath()).contains(PosixFilePermission.OWNER_WRITE));
	}

	@Test
	public void renameOntoAnExistingNameFailsAndKeepsBoth() throws Exception {
		list("c/info/", "b.txt");
		FileInfoForm f = (FileInfoForm) command(33, InfoForm.class);
		f.nameField.setString("app.exe");
		f.commandAction(OK, f);
		// Renaming onto app.exe brings up an Alert, and both files keep their sizes, 1 and 10
		// bytes.
		Emulator.waitFor(FtpMid.dsp, Alert.class, 5000);
		assertEquals(1, file("info/b.txt").length());
		assertEquals(10, file("info/app.exe").length());
	}

	@Test
	public void sizesOfAFolderAndOfAnArchiveEntry() throws Exception {
		list("c/info/", "sub/");
		assertTrue(text(command(33, InfoForm.class), Strings.text[174]).endsWith("\n300 " + Strings.text[8]));
		list("c/info/", "z.zip");
		// Activating a zip opens it as a folder, so its entries list under c/info/z.zip/.
		FtpMid.FileSelect.activate();
		MenuDriver.listed("c/info/z.zip/", "big.txt");
		Form f = command(33, InfoForm.class);
		assertTrue(text(f, Strings.text[174]).endsWith("\n2000 " + Strings.text[8]));
		// The second size line is the packed size: it ends in the unit text but is not 2000.
		assertTrue(text(f, Strings.text[179]).endsWith(" " + Strings.text[8]));
		assertFalse(text(f, Strings.text[179]).endsWith("\n2000 " + Strings.text[8]));
	}

	@Test
	public void type6FileOpensItsProperties() throws Exception {
		list("c/info/", "app.exe");
		FtpMid.FileSelect.activate();
		// A type 6 file opens its properties form straight away, with no command.
		FileInfoForm f = (FileInfoForm) Emulator.waitFor(FtpMid.dsp, FileInfoForm.class, 5000);
		assertEquals("app.exe", f.nameField.getString());
		assertEquals("\n10 " + Strings.text[8], text(f, Strings.text[174]));
	}

	@Test
	public void viewListsHiddenFilesAndSetsFullScreen() throws Exception {
		list("c/view/", "shown");
		assertFalse(MenuDriver.has(".hid"));
		ViewForm f = (ViewForm) command(34, ViewForm.class);
		// Index 0 shows hidden files and index 3 turns on full screen, as the next asserts check;
		// the cursor stays on "shown".
		f.options.setSelectedIndex(0, true);
		f.options.setSelectedIndex(3, true);
		f.commandAction(OK, f);
		MenuDriver.listed("c/view/", ".hid");
		assertEquals("shown", FtpMid.FileSelect.names[FtpMid.FileSelect.cursor]);
		assertTrue(FtpMid.FileSelect.fullScreen);
		f = (ViewForm) command(34, ViewForm.class);
		f.options.setSelectedIndex(0, false);
		f.options.setSelectedIndex(3, false);
		f.commandAction(OK, f);
		MenuDriver.listed("c/view/", "shown");
		assertFalse(MenuDriver.has(".hid"));
	}

	@Test
	public void optionsLoadTheChosenSkin() throws Exception {
		list("c/", "info/");
		OptionsForm f = (OptionsForm) command(38, OptionsForm.class);
		assertEquals("Dark", f.skins.getString(1));
		f.skins.setSelectedIndex(1, true);
		f.vibrateField.setString("20");
		f.commandAction(OK, f);
		Emulator.waitFor(FtpMid.dsp, FileBrowser.class, 5000);
		assertEquals(1, Settings.skin);
		// Skin 1, "Dark", sets the background to 0x303030.
		assertEquals(0x303030, Colors.themeBackColor);
		assertEquals(20, Settings.vibrateTime);
		// a skin that the list names and the program does not hold gives the default colours
		String first = Colors.skinNames[0];
		Colors.skinNames[0] = "Gone";
		f = (OptionsForm) command(38, OptionsForm.class);
		f.skins.setSelectedIndex(0, true);
		f.commandAction(OK, f);
		// The name is put back before the assert so that a failure leaves the skin list unchanged
		// for later tests.
		Colors.skinNames[0] = first;
		assertEquals(13684944, Colors.themeBackColor);
	}

	@Test
	public void searchListsMatchesAndOpensOne() throws Exception {
		list("c/find/", "other.txt");
		SearchForm f = (SearchForm) command(29, SearchForm.class);
		f.nameField.setString("MATCH");
		f.commandAction(OK, f);
		// Matches come back as a List, with paths relative to the searched folder; the longer wait
		// allows for the walk through subfolders.
		List l = (List) Emulator.waitFor(FtpMid.dsp, List.class, 10000);
		assertEquals(2, l.size());
		assertEquals("x/deep/Match.txt", l.getString(0));
		assertEquals("match2.dat", l.getString(1));
		l.setSelectedIndex(0, true);
		// Choosing a match opens its folder and puts the cursor on the file.
		f.commandAction(List.SELECT_COMMAND, l);
		MenuDriver.listed("c/find/x/deep/", "Match.txt");
		assertEquals("Match.txt", FtpMid.FileSelect.names[FtpMid.FileSelect.cursor]);
	}

	@Test
	public void searchOnDriveRootParentShowsDiskInfo() throws Exception {
		list("c/", "..");
		assertEquals(3, MenuDriver.openMenu());
		// On ".." of a drive root the menu has 3 entries, and id 29 brings up the disk information
		// form instead of a search.
		FtpMid.menu.handler.dispatch(29);
		Form f = (Form) Emulator.waitFor(FtpMid.dsp, Form.class, 5000);
		assertEquals(Strings.text[5], f.getTitle());
		assertTrue(text(f, "").startsWith(Strings.text[4] + " c"));
		assertTrue(text(f, Strings.text[6]).length() > 0);
		// OK on the disk information form goes back to the browser.
		FtpMid.diskinfo.commandAction(OK, f);
		Emulator.waitFor(FtpMid.dsp, FileBrowser.class, 5000);
	}

	@Test
	public void aboutShowsTheDescriptor() throws Exception {
		list("c/", "info/");
		Form f = command(111, AboutForm.class);
		String all = "";
		for (int i = 0; i < f.size(); i++) all += ((StringItem) f.get(i)).getText();
		// The about form's items, joined, give the name, version, vendor and description.
		assertEquals("Files 1.0.0\nFile manager authors\nFile manager with viewers and players", all);
	}

	static File file(String name) {
		return new File(Emulator.root("c"), name);
	}

	static void write(String name, int size) throws Exception {
		file(name).getParentFile().mkdirs();
		FileOutputStream out = new FileOutputStream(file(name));
		out.write(new byte[size]);
		out.close();
	}

	/** Lists a folder as every reload does and puts the cursor on an entry. */
	static void list(String path, String entry) throws Exception {
		MenuDriver.list(path);
		MenuDriver.select(entry);
	}

	/** Dispatches a command id from the browser, as the menu does, and waits for its form. */
	static Form command(int id, Class type) throws Exception {
		// The browser is made current first, so a form or alert left by an earlier test does not
		// receive the command.
		FtpMid.dsp.setCurrent(FtpMid.FileSelect);
		MenuDriver.run(id);
		return (Form) Emulator.waitFor(FtpMid.dsp, type, 5000);
	}

	/** The text of the form's StringItem with the given label. */
	static String text(Displayable d, String label) {
		Form f = (Form) d;
		for (int i = 0; i < f.size(); i++) {
			Item it = f.get(i);
			if (it instanceof StringItem && label.equals(it.getLabel())) return ((StringItem) it).getText();
		}
		// No StringItem with that label fails the test and names the label.
		throw new AssertionError("no item " + label);
	}
}
