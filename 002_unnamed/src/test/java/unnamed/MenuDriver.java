package unnamed;

import static org.junit.Assert.assertEquals;

import ftpmid.FtpMid;
import harness.Emulator;

import java.lang.reflect.Field;

import javax.microedition.lcdui.Displayable;

/** Drives the running file manager for the tests of this package. */
class MenuDriver {
	static FileBrowser start() throws Exception {
		Emulator.start("ftpmid.FtpMid", "002_unnamed/files.jad");
		for (int i = 0; i < 400 && (FtpMid.dsp == null || FtpMid.wait == null); i++) Thread.sleep(50);
		Emulator.waitFor(FtpMid.dsp, FileBrowser.class, 20000);
		return FtpMid.FileSelect;
	}

	/** Lists a path through the wait screen, as every reload does. */
	static void list(String path) throws Exception {
		FtpMid.currentPath = path;
		WaitScreen.show();
		settle();
	}

	/** Waits until the wait screen has listed and the browser is shown again. */
	static void settle() throws Exception {
		for (int i = 0; i < 200; i++) {
			Thread w = FtpMid.wait.worker;
			if ((w == null || !w.isAlive()) && FtpMid.dsp.getCurrent() == FtpMid.FileSelect) return;
			Thread.sleep(50);
		}
		throw new AssertionError("list not shown; current " + FtpMid.dsp.getCurrent());
	}

	/** Waits until the browser lists the path with the given entries. */
	static void listed(String path, String[] names) throws Exception {
		for (int i = 0; i < 300; i++) {
			settle();
			if (path.equals(FtpMid.currentPath) && indexOf(names) >= 0) return;
			Thread.sleep(50);
		}
		throw new AssertionError(path + " not listed with " + names[names.length - 1] + "; at " + FtpMid.currentPath);
	}

	private static int indexOf(String[] names) {
		int found = 0;
		for (int n = 0; n < names.length; n++)
			for (int i = 0; i < FtpMid.FileSelect.names.length; i++)
				if (names[n].equals(FtpMid.FileSelect.names[i])) found++;
		return found == names.length ? 0 : -1;
	}

	static boolean has(String name) {
		return indexOf(new String[] { name }) == 0;
	}

	static void select(String name) {
		FileBrowser b = FtpMid.FileSelect;
		for (int i = 0; i < b.names.length; i++)
			if (b.names[i].equals(name)) {
				b.setCursor(i);
				return;
			}
		throw new AssertionError(name + " not listed");
	}

	/** Opens the menu with the left soft key and returns its entry type. */
	static int openMenu() throws Exception {
		Emulator.key(FtpMid.FileSelect, Emulator.SOFT_LEFT);
		Emulator.waitFor(FtpMid.dsp, CommandMenu.class, 5000);
		return FtpMid.menu.listMode;
	}

	/** Moves the shown menu's cursor to a command and fires it. */
	static void pick(int id) throws Exception {
		Field f = CommandMenu.class.getDeclaredField("items");
		f.setAccessible(true);
		int[] items = (int[]) f.get(FtpMid.menu);
		int k = 0;
		while (items[k] != id) k++;
		for (int i = 0; i < k; i++) Emulator.key(FtpMid.menu, Emulator.DOWN);
		Emulator.key(FtpMid.menu, Emulator.FIRE);
	}

	/** Runs a command through the browser's menu. */
	static void menu(int id) throws Exception {
		openMenu();
		pick(id);
	}

	static Displayable shows(Class type) throws Exception {
		return Emulator.waitFor(FtpMid.dsp, type, 10000);
	}

	static void assertListed(String path) throws Exception {
		settle();
		assertEquals(path, FtpMid.currentPath);
	}
}
