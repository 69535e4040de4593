/*
 * Checks the command menu and the actions it runs from the shared file browser on root "e". It
 * covers the entry count for each kind of row, opening and going up by id, the full-screen toggle,
 * help and about, a key bound in key setup, favourites, opening a file listed in the buffer, and
 * the alert for a file of unknown type. openMenu returns how many commands the menu shows.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import ftpmid.FtpMid;
import harness.Emulator;

import java.io.File;

import javax.microedition.lcdui.Alert;

import org.junit.BeforeClass;
import org.junit.Test;

public class CommandMenuTest {
	static FileBrowser b;

	@BeforeClass
	public static void start() throws Exception {
		File dir = new File(Emulator.root("e"), "menu12");
		new File(dir, "sub").mkdirs();
		new File(dir, "f.txt").createNewFile();
		new File(dir, "n.txt").createNewFile();
		b = MenuDriver.start();
	}

	@Test
	public void menuListsTheEntryKindAndRunsItsCommands() throws Exception {
		MenuDriver.list(null);
		// The root list offers no commands, so the count is 0.
		assertEquals(0, MenuDriver.openMenu());
		Emulator.key(FtpMid.menu, Emulator.SOFT_RIGHT);
		MenuDriver.shows(FileBrowser.class);

		MenuDriver.list("e/menu12/");
		String[] names = { "..", "sub/", "f.txt" };
		for (int i = 0; i < names.length; i++) {
			MenuDriver.select(names[i]);
			// The counts fall from 3 for "..", to 2 for a folder, to 1 for a file, which is 3 - i
			// over the three names.
			assertEquals(3 - i, MenuDriver.openMenu());
			Emulator.key(FtpMid.menu, Emulator.SOFT_RIGHT);
			assertSame(b, MenuDriver.shows(FileBrowser.class));
		}

		MenuDriver.select("sub/");
		MenuDriver.menu(10);
		MenuDriver.assertListed("e/menu12/sub/");
		MenuDriver.menu(13);
		MenuDriver.assertListed("e/menu12/");
		// After id 13 goes up, the cursor rests on the folder just left.
		assertEquals("sub/", b.names[b.cursor]);

		MenuDriver.menu(148);
		assertTrue(b.fullScreen);
		MenuDriver.menu(148);
		assertFalse(b.fullScreen);

		// Id 39 opens the help in the text viewer under Strings.title and remembers the browser as
		// the screen to return to.
		MenuDriver.menu(39);
		MenuDriver.shows(FileViewer.class);
		assertEquals(Strings.title, FtpMid.textEditor.fileName);
		assertSame(b, FtpMid.textEditor.previous);

		FtpMid.dsp.setCurrent(b);
		MenuDriver.menu(111);
		AboutForm about = (AboutForm) MenuDriver.shows(AboutForm.class);
		about.commandAction(null, about);
		assertSame(b, MenuDriver.shows(FileBrowser.class));
	}

	@Test
	public void keyAssignedInKeySetupRunsItsCommand() throws Exception {
		MenuDriver.list("e/menu12/");
		// Four repeats of '*' count as a long press and open key setup.
		for (int i = 0; i < 4; i++) b.keyRepeated('*');
		KeyConfigScreen keys = (KeyConfigScreen) MenuDriver.shows(KeyConfigScreen.class);
		// Row 14 is the key '3'
		while (keys.selected != 14) Emulator.key(keys, Emulator.DOWN);
		Emulator.key(keys, Emulator.FIRE);
		MenuDriver.shows(CommandMenu.class);
		// The menu opens in mode 256 to pick a command for the key instead of running it.
		assertEquals(256, FtpMid.menu.listMode);
		MenuDriver.pick(30);
		assertSame(keys, MenuDriver.shows(KeyConfigScreen.class));
		// Slot 14 now holds id 30, and pressing '3' in the browser runs it.
		assertEquals(30, KeyConfigScreen.keyMap[14]);
		Emulator.key(keys, Emulator.SOFT_RIGHT);
		MenuDriver.shows(FileBrowser.class);

		Emulator.key(b, '3');
		MenuDriver.shows(NewFolderForm.class);
		// Clears the binding so that '3' does nothing special in later tests.
		KeyConfigScreen.keyMap[14] = -1;
	}

	@Test
	public void favouritesOfRootsFoldersAndFilesOpenAndGoBack() throws Exception {
		// A root is "c/" on this host
		MenuDriver.list(null);
		MenuDriver.select("c/");
		// Id 35 adds the selected root, folder or file to the favourites.
		MenuDriver.menu(35);
		MenuDriver.list("e/menu12/");
		MenuDriver.select("sub/");
		MenuDriver.menu(35);
		MenuDriver.select("n.txt");
		MenuDriver.menu(35);

		MenuDriver.menu(1);
		// Favourites list full paths in the order they were added.
		MenuDriver.listed("fav:/", new String[] { "c/", "e/menu12/sub/", "e/menu12/n.txt" });
		MenuDriver.select("e/menu12/sub/");
		MenuDriver.menu(10);
		MenuDriver.assertListed("e/menu12/sub/");
		// Back from a favourite folder returns to the favourites
		Emulator.key(b, Emulator.SOFT_RIGHT);
		MenuDriver.assertListed("fav:/");
		// Returning to the favourites puts the cursor back on the row that was opened.
		assertEquals("e/menu12/sub/", b.names[b.cursor]);

		MenuDriver.select("e/menu12/n.txt");
		Emulator.key(b, Emulator.FIRE);
		MenuDriver.shows(FileViewer.class);
		// FIRE on a favourite file opens the viewer with that full path.
		assertEquals("e/menu12/n.txt", FileViewer.currentPath);
		Emulator.key(FtpMid.textEditor, Emulator.SOFT_RIGHT);

		MenuDriver.list("fav:/");
		MenuDriver.select("e/menu12/n.txt");
		MenuDriver.menu(11);
		MenuDriver.settle();
		// Id 11 on a favourite takes its row out of the list.
		assertFalse(MenuDriver.has("e/menu12/n.txt"));
		Emulator.key(b, Emulator.SOFT_RIGHT);
		// Back from the favourites returns to the root list, where the path is null.
		MenuDriver.assertListed(null);
	}

	@Test
	public void aFileOpensFromTheBufferByItsPath() throws Exception {
		MenuDriver.list("e/menu12/");
		// Id 31 on the named row puts that single file in the buffer without marking.
		MenuDriver.run("n.txt", 31);
		MenuDriver.run(81);
		MenuDriver.listed("buf:/", "e/menu12/n.txt");
		MenuDriver.select("e/menu12/n.txt");
		Emulator.key(b, Emulator.FIRE);
		MenuDriver.shows(FileViewer.class);
		assertEquals("e/menu12/n.txt", FileViewer.currentPath);
		Emulator.key(FtpMid.textEditor, Emulator.SOFT_RIGHT);
	}

	@Test
	public void fireOnAFileOfUnknownTypeShowsTheErrorUntilItTimesOut() throws Exception {
		MenuDriver.write(new File(Emulator.root("e"), "unknown/bin1.dat"), new byte[300]);
		MenuDriver.list("e/unknown/");
		// 300 zero bytes under ".dat" give a file no viewer handles.
		MenuDriver.fire("e/unknown/", "bin1.dat");
		Alert error = (Alert) MenuDriver.shows(Alert.class);
		assertEquals(Strings.text[26], error.getString());
		Thread.sleep(1000);
		assertSame(error, FtpMid.dsp.getCurrent());
		// The alert is still current after one second and later gives way to the browser by
		// itself.
		assertSame(b, MenuDriver.shows(FileBrowser.class));
		MenuDriver.menu(10); // Open from the menu
		error = (Alert) MenuDriver.shows(Alert.class);
		Thread.sleep(1000);
		assertSame(error, FtpMid.dsp.getCurrent());
	}
}
