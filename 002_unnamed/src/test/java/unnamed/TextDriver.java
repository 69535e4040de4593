package unnamed;

import ftpmid.FtpMid;
import harness.Emulator;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.lang.reflect.Field;

/**
 * Drives the file manager for the text viewer, conversion and tag tests: start in c/, pick a
 * file, run a menu command by its id as the user does (left soft key, arrows, FIRE).
 */
final class TextDriver {
	static File c() {
		return Emulator.root("c");
	}

	static void start() throws Exception {
		Emulator.start("ftpmid.FtpMid", "002_unnamed/files.jad");
		for (int i = 0; i < 200 && FtpMid.dsp == null; i++) Thread.sleep(50);
		Emulator.waitFor(FtpMid.dsp, FileBrowser.class, 20000);
		waitForPath(null);
		select("c/");
		Emulator.key(FtpMid.FileSelect, Emulator.FIRE);
		waitForPath("c/");
	}

	static void waitForPath(String path) throws InterruptedException {
		for (int i = 0; i < 200; i++) {
			String p = FtpMid.currentPath;
			if (FtpMid.dsp.getCurrent() == FtpMid.FileSelect && (path == null ? p == null : path.equals(p))) return;
			Thread.sleep(50);
		}
		throw new AssertionError("path " + path + " not listed; at " + FtpMid.currentPath + " on " + FtpMid.dsp.getCurrent());
	}

	/** Puts the cursor on name once the listing shows it. */
	static void select(String name) throws Exception {
		for (int t = 0; t < 200; t++) {
			String[] names = FtpMid.FileSelect.names;
			for (int i = 0; i < names.length; i++) {
				if (name.equals(names[i]) && FtpMid.dsp.getCurrent() == FtpMid.FileSelect) {
					FtpMid.FileSelect.cursor = i;
					return;
				}
			}
			Thread.sleep(50);
		}
		throw new AssertionError(name + " not listed");
	}

	static void command(int id) throws Exception {
		Emulator.key(FtpMid.FileSelect, Emulator.SOFT_LEFT);
		CommandMenu menu = (CommandMenu) Emulator.waitFor(FtpMid.dsp, CommandMenu.class, 5000);
		Field f = CommandMenu.class.getDeclaredField("items");
		f.setAccessible(true);
		int[] items = (int[]) f.get(menu);
		int n = 0;
		while (items[n] != id) n++;
		for (int i = 0; i < n; i++) Emulator.key(menu, menu.keyDown);
		Emulator.key(menu, Emulator.FIRE);
	}

	/** Lists c/ again (back to the roots and in), so files the program wrote are listed. */
	static void reload() throws Exception {
		Emulator.key(FtpMid.FileSelect, Emulator.SOFT_RIGHT);
		waitForPath(null);
		select("c/");
		Emulator.key(FtpMid.FileSelect, Emulator.FIRE);
		waitForPath("c/");
	}

	static void write(String name, byte[] b) throws Exception {
		FileOutputStream out = new FileOutputStream(new File(c(), name));
		out.write(b);
		out.close();
	}

	static byte[] read(String name) throws Exception {
		File f = new File(c(), name);
		byte[] b = new byte[(int) f.length()];
		FileInputStream in = new FileInputStream(f);
		for (int n = 0; n < b.length; n += in.read(b, n, b.length - n)) ;
		in.close();
		return b;
	}
}
