package unnamed;

import ftpmid.FtpMid;
import harness.Emulator;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Method;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;

/** Drives the running file manager for the archive and image tests. */
class FmDriver {
	static FileBrowser browser;

	static File c() {
		return Emulator.root("c");
	}

	static void start() throws Exception {
		Emulator.start("ftpmid.FtpMid", "002_unnamed/files.jad");
		for (int i = 0; i < 200 && FtpMid.dsp == null; i++) Thread.sleep(50);
		browser = (FileBrowser) waitFor(FileBrowser.class);
		waitList(null, "c/");
	}

	/** Waits until the browser has listed path with entry in it (an archive as "x.zip/"); returns its index. */
	static int waitList(String path, String entry) throws Exception {
		for (int i = 0; i < 400; i++, Thread.sleep(50)) {
			Thread w = FtpMid.wait.worker;
			if (FtpMid.dsp.getCurrent() != browser || w != null && w.isAlive()
					|| !(path == null ? FtpMid.currentPath == null : path.equals(FtpMid.currentPath))) continue;
			for (int k = 0; k < browser.names.length; k++)
				if (entry.equals(browser.names[k]) || entry.equals(browser.names[k] + "/")) return k;
		}
		throw new AssertionError(entry + " not listed in " + path + "; at " + FtpMid.currentPath);
	}

	static void fire(String path, String entry) throws Exception {
		browser.setCursor(waitList(path, entry));
		Emulator.key(browser, Emulator.FIRE);
	}

	/** Goes back to the roots with Back, then opens each part of path with FIRE. */
	static void open(String path) throws Exception {
		while (FtpMid.currentPath != null) {
			waitList(FtpMid.currentPath, "..");
			key(Emulator.SOFT_RIGHT);
		}
		String at = null;
		for (int s = 0, e; (e = path.indexOf('/', s)) >= 0; s = e + 1) {
			browser.setCursor(waitList(at, path.substring(s, e + 1)));
			key(Emulator.FIRE);
			at = path.substring(0, e + 1);
		}
		waitList(path, "..");
	}

	/** Presses a key on the browser and waits for a new listing. */
	static void key(int code) throws Exception {
		String[] before = browser.names;
		Emulator.key(browser, code);
		for (int i = 0; i < 400 && browser.names == before; i++) Thread.sleep(50);
	}

	/** Runs a command id on entry, as its key or the menu does. */
	static void command(String entry, int id) throws Exception {
		browser.setCursor(waitList(FtpMid.currentPath, entry));
		FtpMid.menu.screen = browser;
		FtpMid.menu.handler.dispatch(id);
	}

	/** Presses the command of the given type on a form. */
	static void press(Displayable d, int type) throws Exception {
		Method m = Displayable.class.getDeclaredMethod("getCommands"), l = Displayable.class.getDeclaredMethod("getCommandListener");
		m.setAccessible(true);
		l.setAccessible(true);
		Vector v = (Vector) m.invoke(d);
		for (int i = 0; i < v.size(); i++)
			if (((Command) v.elementAt(i)).getCommandType() == type) {
				((CommandListener) l.invoke(d)).commandAction((Command) v.elementAt(i), d);
				return;
			}
		throw new AssertionError("no command of type " + type);
	}

	static Displayable waitFor(Class type) throws Exception {
		return Emulator.waitFor(FtpMid.dsp, type, 20000);
	}

	/** Waits until the file exists and its length holds still. */
	static File waitFile(File f) throws Exception {
		for (long i = 0, last = -1; i < 400; i++, Thread.sleep(50)) {
			if (f.exists() && f.length() == last && last > 0) return f;
			last = f.exists() ? f.length() : -1;
		}
		throw new AssertionError(f + " not written");
	}

	static byte[] read(File f) throws IOException {
		byte[] b = new byte[(int) f.length()];
		FileInputStream in = new FileInputStream(f);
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
