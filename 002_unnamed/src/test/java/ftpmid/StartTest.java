/*
 * Starts the MIDlet in the emulator over a root "c" that holds two folders and two files. It
 * checks that the root list shows "c/" then "e/", that opening "c/" lists folders before files
 * with each group sorted by name, and that the right soft key returns to the roots. waitForPath
 * polls every 50 ms until no wait-screen worker is alive, the browser is current and
 * FtpMid.currentPath matches, where null means the root list.
 */
package ftpmid;

import static org.junit.Assert.assertEquals;

import harness.Emulator;

import java.io.File;

import org.junit.Test;

import unnamed.FileBrowser;

public class StartTest {
	@Test
	public void listsRootsThenFoldersBeforeFiles() throws Exception {
		File c = Emulator.root("c");
		// The entries are created out of name order, so the checked order cannot come from
		// creation order.
		new File(c, "zdir").mkdirs();
		new File(c, "adir").mkdirs();
		new File(c, "b.txt").createNewFile();
		new File(c, "a.txt").createNewFile();
		Emulator.start("ftpmid.FtpMid", "002_unnamed/files.jad");
		// Waits up to 200 × 50 ms, about 10 s, for the MIDlet to set its display before waitFor
		// reads it.
		for (int i = 0; i < 200 && FtpMid.dsp == null; i++) Thread.sleep(50);
		FileBrowser browser = (FileBrowser) Emulator.waitFor(FtpMid.dsp, FileBrowser.class, 20000);
		waitForPath(null);
		assertEquals("c/", browser.names[0]);
		assertEquals("e/", browser.names[1]);

		browser.cursor = 0;
		Emulator.key(browser, Emulator.FIRE);
		waitForPath("c/");
		assertEquals("adir/", browser.names[1]);
		assertEquals("zdir/", browser.names[2]);
		assertEquals("a.txt", browser.names[3]);
		assertEquals("b.txt", browser.names[4]);

		Emulator.key(browser, Emulator.SOFT_RIGHT);
		waitForPath(null);
	}

	static void waitForPath(String path) throws InterruptedException {
		for (int i = 0; i < 200; i++) {
			String p = FtpMid.currentPath;
			Thread w = FtpMid.wait.worker;
			// the path is set before the wait screen's worker lists it
			if ((w == null || !w.isAlive()) && FtpMid.dsp.getCurrent() == FtpMid.FileSelect && (path == null ? p == null : path.equals(p))) return;
			Thread.sleep(50);
		}
		throw new AssertionError("path " + path + " not listed; at " + FtpMid.currentPath);
	}
}
