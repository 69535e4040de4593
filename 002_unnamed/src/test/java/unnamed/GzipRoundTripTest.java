/*
 * Gzips a 100000-byte file through the browser and checks the .gz with the JDK's GZIPInputStream.
 * It then restores the original twice, first with FIRE on the .gz and then with command 95. Before
 * each restore the original is deleted, so waitFile on the same path only passes once the file has
 * been written again.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;

import harness.Emulator;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.util.Random;
import java.util.zip.GZIPInputStream;

import javax.microedition.lcdui.Command;

import org.junit.Test;

/** Gzip of a file, then gunzip of the .gz (FIRE on it, or the extract command) gives it back. */
public class GzipRoundTripTest {
	@Test
	public void gzipThenGunzipGivesTheOriginal() throws Exception {
		byte[] data = new byte[100000];
		Random r = new Random(1);
		// Every seventh byte comes from a Random seeded with 1, so each run gets the same data;
		// the rest are i / 100, giving runs of 100 equal bytes (i = 250 gives 2, i = 7 a random
		// byte).
		for (int i = 0; i < data.length; i++) data[i] = (byte) (i % 7 == 0 ? r.nextInt() : i / 100);
		File file = MenuDriver.c("data.bin");
		MenuDriver.write(file, data);
		MenuDriver.start();
		MenuDriver.open("c/");

		MenuDriver.run("data.bin", 155);
		GzipForm form = (GzipForm) MenuDriver.shows(GzipForm.class);
		Emulator.command(form, Command.OK);
		File gz = MenuDriver.waitFile(MenuDriver.c("data.bin.gz"));
		MenuDriver.listed("c/", "data.bin.gz");
		// a standard gzip member
		GZIPInputStream in = new GZIPInputStream(new FileInputStream(gz));
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// Reads one byte at a time until read returns -1, so the whole decompressed stream ends up
		// in out.
		for (int n; (n = in.read()) >= 0;) out.write(n);
		in.close();
		assertArrayEquals(data, out.toByteArray());

		// Without this delete, waitFile would return the old file at once.
		file.delete();
		MenuDriver.fire("c/", "data.bin.gz");
		assertArrayEquals(data, MenuDriver.read(MenuDriver.waitFile(file)));

		file.delete();
		// Waits for the reloaded listing so that select inside run finds the .gz.
		MenuDriver.listed("c/", "data.bin.gz");
		MenuDriver.run("data.bin.gz", 95);
		assertArrayEquals(data, MenuDriver.read(MenuDriver.waitFile(file)));
	}
}
