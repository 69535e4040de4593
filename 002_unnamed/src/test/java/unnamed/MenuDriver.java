package unnamed;

import static org.junit.Assert.assertEquals;

import ftpmid.FtpMid;
import harness.Emulator;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.util.Arrays;

import javax.microedition.lcdui.Displayable;

/**
 * Drives the running file manager for the tests of this package. A listing clears the keys
 * pressed on the browser, so every step on the browser first waits for the listing to settle.
 */
class MenuDriver {
	static FileBrowser browser;

	static File c() {
		return Emulator.root("c");
	}

	static File c(String name) {
		return new File(c(), name);
	}

	/** Starts the file manager and waits until it lists the roots. */
	static FileBrowser start() throws Exception {
		Emulator.start("ftpmid.FtpMid", "002_unnamed/files.jad");
		// Up to 400 * 50 ms = 20 s for the display and the wait screen to exist.
		for (int i = 0; i < 400 && (FtpMid.dsp == null || FtpMid.wait == null); i++) Thread.sleep(50);
		browser = (FileBrowser) shows(FileBrowser.class);
		// The roots are listed with a null path.
		listed(null, "c/");
		return browser;
	}

	/** Lists a path through the wait screen, as every reload does. */
	static void list(String path) throws Exception {
		// The wait screen lists whatever path is set here, so the path is set first.
		FtpMid.currentPath = path;
		WaitScreen.show();
		settle();
	}

	/** Waits until the wait screen has listed and the browser is shown again. */
	static void settle() throws Exception {
		// Up to 200 * 50 ms = 10 s.
		for (int i = 0; i < 200; i++) {
			Thread w = FtpMid.wait.worker;
			// Both are needed: the listing worker has finished, and the browser is the screen
			// shown.
			if ((w == null || !w.isAlive()) && FtpMid.dsp.getCurrent() == FtpMid.FileSelect) return;
			Thread.sleep(50);
		}
		throw new AssertionError("list not shown; current " + FtpMid.dsp.getCurrent());
	}

	/** Waits until the browser lists path (null: the roots) with all the names; returns the index of the first. */
	static int listed(String path, String... names) throws Exception {
		// Up to 300 tries, each 50 ms apart, with a settle before every check.
		for (int i = 0; i < 300; i++, Thread.sleep(50)) {
			settle();
			// A null path asks for the roots, where currentPath itself is null.
			if (path == null ? FtpMid.currentPath != null : !path.equals(FtpMid.currentPath)) continue;
			int n = 0;
			while (n < names.length && index(names[n]) >= 0) n++;
			// With no names given this returns -1 once the path is listed.
			if (n == names.length) return n == 0 ? -1 : index(names[0]);
		}
		throw new AssertionError(path + " not listed with " + Arrays.toString(names) + "; at " + FtpMid.currentPath);
	}

	private static int index(String name) {
		String[] names = FtpMid.FileSelect.names;
		for (int i = 0; i < names.length; i++)
			if (name.equals(names[i])) return i;
		return -1;
	}

	static boolean has(String name) {
		return index(name) >= 0;
	}

	/** Puts the cursor on name once the current path is listed with it. */
	static void select(String name) throws Exception {
		browser.setCursor(listed(FtpMid.currentPath, name));
	}

	/** Opens name of path with FIRE. */
	static void fire(String path, String name) throws Exception {
		browser.setCursor(listed(path, name));
		Emulator.key(browser, Emulator.FIRE);
	}

	/** Goes back to the roots with Back, then opens each part of path with FIRE (an archive "x.zip/" is the file "x.zip"). */
	static void open(String path) throws Exception {
		// The right soft key goes back one level until the roots are reached.
		for (settle(); FtpMid.currentPath != null; settle()) Emulator.key(browser, Emulator.SOFT_RIGHT);
		String at = null;
		for (int s = 0, e; (e = path.indexOf('/', s)) >= 0; s = e + 1) {
			settle();
			String part = path.substring(s, e + 1);
			// An archive has no entry "x.zip/", only the file "x.zip", so the slash is cut off; e
			// - s is the part's length without it.
			fire(at, has(part) ? part : part.substring(0, e - s));
			at = path.substring(0, e + 1);
		}
		listed(path);
	}

	/** Opens the menu with the left soft key and returns its entry type. */
	static int openMenu() throws Exception {
		settle();
		Emulator.key(browser, Emulator.SOFT_LEFT);
		Emulator.waitFor(FtpMid.dsp, CommandMenu.class, 5000);
		return FtpMid.menu.listMode;
	}

	/** Moves the shown menu's cursor to a command and fires it. */
	static void pick(int id) throws Exception {
		// The menu's command ids are private, so they are read by reflection.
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

	/** Runs a command id on the entry under the cursor, as a key assigned to it does. */
	static void run(int id) {
		// The handler acts on the entry under the cursor of the screen set here.
		FtpMid.menu.screen = browser;
		FtpMid.menu.handler.dispatch(id);
	}

	static void run(String name, int id) throws Exception {
		select(name);
		run(id);
	}

	static Displayable shows(Class type) throws Exception {
		return Emulator.waitFor(FtpMid.dsp, type, 20000);
	}

	static void assertListed(String path) throws Exception {
		settle();
		assertEquals(path, FtpMid.currentPath);
	}

	/** Waits until the file exists and its length holds still. */
	static File waitFile(File f) throws Exception {
		for (long i = 0, last = -1; i < 400; i++, Thread.sleep(50)) {
			// The length must be the same on two polls 50 ms apart and above zero, so an empty
			// file never passes.
			if (f.exists() && f.length() == last && last > 0) return f;
			last = f.exists() ? f.length() : -1;
		}
		throw new AssertionError(f + " not written");
	}

	static byte[] read(File f) throws IOException {
		byte[] b = new byte[(int) f.length()];
		FileInputStream in = new FileInputStream(f);
		// read may return fewer bytes than asked for, so it loops until the buffer is full.
		for (int n = 0; n < b.length;) n += in.read(b, n, b.length - n);
		in.close();
		return b;
	}

	static void write(File f, byte[] b) throws IOException {
		f.getParentFile().mkdirs();
		FileOutputStream out = new FileOutputStream(f);
		out.write(b);
		out.close();
	}
}
