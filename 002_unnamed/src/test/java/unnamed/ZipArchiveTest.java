/*
 * Checks the file manager's zip handling through the running MIDlet and FileOps. start() builds
 * archives in memory, three of them with one byte changed in a known header, and writes them under
 * c/ before starting the MIDlet. The tests browse the archives as folders, open entries in
 * viewers, read entry streams, and run the two extract commands. zip() makes most of the small
 * archives with every entry holding inSub, and extract() drives the batch form and returns the
 * folder to inspect. Results are compared byte for byte with STORED, deflated and inSub.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.fail;

import ftpmid.FtpMid;
import harness.Emulator;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.microedition.lcdui.Command;

import org.junit.BeforeClass;
import org.junit.Test;

/** Zip and jar archives browse as folders, open in viewers and extract byte for byte. */
public class ZipArchiveTest {
	/**
	 * Written as a stored entry, so its size in the archive is exactly its length, 35 bytes.
	 */
	static final byte[] STORED = "stored text, cut at its own length\n".getBytes();
	/**
	 * deflated is 3000 numbered lines built in start(); inSub fills sub/b.txt and every entry that
	 * zip() makes.
	 */
	static byte[] deflated, inSub;

	@BeforeClass
	public static void start() throws Exception {
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < 3000; i++) sb.append("line ").append(i).append('\n');
		deflated = sb.toString().getBytes();
		inSub = "in a sub-folder\n".getBytes();
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		ZipOutputStream zip = new ZipOutputStream(bos);
		ZipEntry e = new ZipEntry("a.txt");
		// ZipOutputStream needs the size and CRC-32 of a STORED entry before putNextEntry, since
		// it writes them into the local header.
		e.setMethod(ZipEntry.STORED);
		e.setSize(STORED.length);
		CRC32 crc = new CRC32();
		crc.update(STORED);
		e.setCrc(crc.getValue());
		zip.putNextEntry(e);
		zip.write(STORED);
		// Entries with no method set are deflated, the stream's default.
		zip.putNextEntry(new ZipEntry("big.txt"));
		zip.write(deflated);
		zip.putNextEntry(new ZipEntry("sub/b.txt"));
		zip.write(inSub);
		zip.close();
		MenuDriver.write(MenuDriver.c("PACK.ZIP"), bos.toByteArray());
		// The jar's second name climbs out of the target; extracted into c/jar it would resolve to
		// c/evil.txt.
		MenuDriver.write(MenuDriver.c("lib.jar"), zip("sub/b.txt", "../evil.txt"));
		// the second directory header loses its signature
		byte[] cut = zip("one.txt", "two.txt", "three.txt");
		// Finds the central directory signature PK 1 2 and changes the P of its second occurrence,
		// so the directory of cut.zip breaks at the header for two.txt.
		for (int i = 0, n = 0; i < cut.length - 3; i++)
			if (cut[i] == 'P' && cut[i + 1] == 'K' && cut[i + 2] == 1 && cut[i + 3] == 2 && ++n == 2) cut[i] = 'X';
		MenuDriver.write(MenuDriver.c("cut.zip"), cut);
		// the local header of a.txt says stored, the directory deflated
		byte[] method = zip("a.txt", "sub/b.txt");
		// Offset 8 of the first local header is the low byte of the compression method; 0 there
		// says stored, while the central directory still says deflated.
		method[8] = 0;
		MenuDriver.write(MenuDriver.c("method.zip"), method);
		byte[] signature = zip("a.txt", "sub/b.txt");
		// Breaks the local header signature of a.txt, the first entry, and leaves the central
		// directory intact.
		signature[0] = 'X';
		MenuDriver.write(MenuDriver.c("signature.zip"), signature);
		ByteArrayOutputStream model = new ByteArrayOutputStream();
		ZipOutputStream mz = new ZipOutputStream(model);
		byte[] mbac = ModelViewerOpenTest.bytes("MB", 120);
		e = new ZipEntry("m.mbac");
		e.setMethod(ZipEntry.STORED);
		e.setSize(mbac.length);
		crc.reset();
		crc.update(mbac);
		e.setCrc(crc.getValue());
		mz.putNextEntry(e);
		mz.write(mbac);
		mz.close();
		MenuDriver.write(MenuDriver.c("model.zip"), model.toByteArray());
		String[] many = new String[1001];
		// 1001 names from f10000.txt to f11000.txt; five digits each keep name order the same as
		// number order.
		for (int i = 0; i < many.length; i++) many[i] = "f" + (10000 + i) + ".txt";
		MenuDriver.write(MenuDriver.c("many.zip"), zip(many));
		MenuDriver.start();
	}

	/** A zip of the names, each holding inSub. */
	static byte[] zip(String... names) throws Exception {
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		ZipOutputStream zip = new ZipOutputStream(bos);
		for (String name : names) {
			zip.putNextEntry(new ZipEntry(name));
			zip.write(inSub);
		}
		zip.close();
		return bos.toByteArray();
	}

	@Test
	public void upperCaseZipBrowsesAsFolderAndEntriesOpenInTheTextViewer() throws Exception {
		MenuDriver.open("c/PACK.ZIP/");
		// .. comes first, then folders, then files; sub/ is listed although the archive's only
		// entry for it is sub/b.txt.
		assertArrayEquals(new String[] { "..", "sub/", "a.txt", "big.txt" }, MenuDriver.browser.names);

		MenuDriver.fire("c/PACK.ZIP/", "a.txt");
		MenuDriver.shows(FileViewer.class);
		// Polls up to 100 * 50 ms for the editor to show a.txt before its buffer length is read.
		for (int i = 0; i < 100 && !"a.txt".equals(FtpMid.textEditor.fileName); i++) Thread.sleep(50);
		// a stored entry ends at its own length, not at the end of the archive
		assertEquals(STORED.length, FtpMid.textEditor.buffer.length());
		FtpMid.dsp.setCurrent(MenuDriver.browser);

		MenuDriver.fire("c/PACK.ZIP/", "sub/");
		MenuDriver.listed("c/PACK.ZIP/sub/", "b.txt");
		MenuDriver.fire("c/PACK.ZIP/sub/", "..");
		MenuDriver.listed("c/PACK.ZIP/", "big.txt");

		// a fresh archive loads its directory on the first lookup
		ZipArchive fresh = new ZipArchive("c/PACK.ZIP");
		assertEquals(STORED.length, fresh.getEntry("a.txt").getSize());
		fresh.close();
	}

	/** Listed as the browser lists, clear of the wait screen. */
	@Test
	public void aDamagedArchiveFailsToListAndTheNextOneLists() throws Exception {
		MenuDriver.open("c/");
		try {
			// The damaged second directory header stops the listing with this message rather than
			// returning part of a list.
			FileOps.listDirectory("c/cut.zip/", true);
			fail("a damaged archive listed");
		} catch (Exception e) {
			assertEquals("Wrong Central Directory signature", e.getMessage());
		}
		// This list has no .. entry, unlike the browser's names, and cut.zip's failure does not
		// affect the next archive.
		assertArrayEquals(new String[] { "sub/", "a.txt", "big.txt" }, FileOps.listDirectory("c/PACK.ZIP/", true));
	}

	/** The entry's stream is closed twice, by the reader and by the browser. */
	@Test
	public void aStoredModelOpensInTheModelViewer() throws Exception {
		MenuDriver.open("c/model.zip/");
		MenuDriver.fire("c/model.zip/", "m.mbac");
		MenuDriver.shows(ModelViewer.class);
		// Going back from the viewer closes the entry's stream a second time; the test passes only
		// if nothing throws.
		FtpMid.mbv.commandAction(ModelViewer.backCommand, FtpMid.mbv);
	}

	@Test
	public void aFolderOfOverAThousandEntriesIsListed() throws Exception {
		MenuDriver.open("c/many.zip/");
		// Checks the first and the last of the 1001 names.
		MenuDriver.listed("c/many.zip/", "f10000.txt", "f11000.txt");
	}

	@Test
	public void anEntryWhoseLocalHeaderDisagreesIsNotExtracted() throws Exception {
		MenuDriver.open("c/method.zip/");
		File dir = extract(96, "method");
		InfoAlert report = (InfoAlert) MenuDriver.shows(InfoAlert.class);
		assertEquals(Strings.text[22], report.getString());
		assertFalse(new File(dir, "a.txt").exists());
	}

	@Test
	public void aDamagedLocalHeaderFailsOnlyItsOwnEntry() throws Exception {
		String[] archives = { "method.zip", "signature.zip" };
		for (int i = 0; i < archives.length; i++) {
			MenuDriver.open("c/" + archives[i] + "/");
			try {
				// a.txt's local header is bad in both archives, in its method or in its signature,
				// so opening it throws IOException.
				FileOps.openArchiveEntry("a.txt");
				fail(archives[i] + ": a.txt opened");
			} catch (IOException e) {
			}
			// sub/b.txt has an intact local header of its own, so it still reads back whole.
			InputStream in = FileOps.openArchiveEntry("sub/b.txt");
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			for (int n; (n = in.read()) >= 0;) out.write(n);
			in.close();
			assertArrayEquals(inSub, out.toByteArray());
		}
	}

	@Test
	public void extractAllAndExtractMarkedWriteTheEntries() throws Exception {
		MenuDriver.open("c/PACK.ZIP/");
		File all = extract(96, "all");
		// Stored, deflated and nested entries each come out equal to the bytes put in, and
		// sub/b.txt recreates the sub folder.
		assertArrayEquals(STORED, MenuDriver.read(MenuDriver.waitFile(new File(all, "a.txt"))));
		assertArrayEquals(deflated, MenuDriver.read(MenuDriver.waitFile(new File(all, "big.txt"))));
		assertArrayEquals(inSub, MenuDriver.read(MenuDriver.waitFile(new File(all, "sub/b.txt"))));

		// marked entries only: the sub-folder, not the files beside it
		MenuDriver.run("sub/", 27);
		// Only the marked sub folder is extracted, so c/some gets sub/b.txt but no a.txt.
		File some = extract(95, "some");
		assertArrayEquals(inSub, MenuDriver.read(MenuDriver.waitFile(new File(some, "sub/b.txt"))));
		assertFalse(new File(some, "a.txt").exists());
	}

	@Test
	public void anEntryReachingOutOfTheTargetIsNotWritten() throws Exception {
		MenuDriver.open("c/lib.jar/");
		File dir = extract(96, "jar");
		assertArrayEquals(inSub, MenuDriver.read(MenuDriver.waitFile(new File(dir, "sub/b.txt"))));
		MenuDriver.listed("c/lib.jar/", "sub/");
		// c/jar/../evil.txt would resolve to c/evil.txt, which must not appear.
		assertFalse(MenuDriver.c("evil.txt").exists());
	}

	/** The target folder holds a file where the archive has its folder sub/; the table gives sub/x.txt first. */
	@Test
	public void anEntryThatCannotBeWrittenFailsTheExtract() throws Exception {
		// c/held/sub is a plain file, so sub/x.txt cannot be created beneath it.
		MenuDriver.write(MenuDriver.c("held/sub"), inSub);
		MenuDriver.write(MenuDriver.c("held.zip"), zip("a.txt", "sub/x.txt", "z.txt"));
		MenuDriver.open("c/held.zip/");
		File dir = extract(96, "held");
		InfoAlert report = (InfoAlert) MenuDriver.shows(InfoAlert.class);
		assertEquals(Strings.text[22], report.getString());
		// Entries before and after the failing one are still written, so one failure does not stop
		// the rest.
		assertArrayEquals(inSub, MenuDriver.read(new File(dir, "a.txt")));
		assertArrayEquals(inSub, MenuDriver.read(new File(dir, "z.txt")));
		Emulator.command(report, Command.OK);
	}

	/** Extract (95) or Extract all (96) into c/folder/; the form offers the archive's folder. */
	static File extract(int id, String folder) throws Exception {
		// Runs the command with the cursor on sub/; the form's folder field starts at c/, the
		// folder that holds the archive.
		MenuDriver.run("sub/", id);
		BatchForm form = (BatchForm) MenuDriver.shows(BatchForm.class);
		assertEquals("c/", form.folderField.getString());
		// Each test passes its own target folder, so the results of different tests stay apart.
		form.folderField.setString("c/" + folder + "/");
		Emulator.command(form, Command.OK);
		return MenuDriver.c(folder);
	}
}
