package unnamed;

import static org.junit.Assert.assertArrayEquals;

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
		for (int i = 0; i < data.length; i++) data[i] = (byte) (i % 7 == 0 ? r.nextInt() : i / 100);
		File file = new File(FmDriver.c(), "data.bin");
		FmDriver.write(file, data);
		FmDriver.start();
		FmDriver.open("c/");

		FmDriver.command("data.bin", 155);
		GzipForm form = (GzipForm) FmDriver.waitFor(GzipForm.class);
		FmDriver.press(form, Command.OK);
		File gz = FmDriver.waitFile(new File(FmDriver.c(), "data.bin.gz"));
		FmDriver.waitList("c/", "data.bin.gz");
		// a standard gzip member
		GZIPInputStream in = new GZIPInputStream(new FileInputStream(gz));
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		for (int n; (n = in.read()) >= 0;) out.write(n);
		in.close();
		assertArrayEquals(data, out.toByteArray());

		file.delete();
		FmDriver.fire("c/", "data.bin.gz");
		assertArrayEquals(data, FmDriver.read(FmDriver.waitFile(file)));

		file.delete();
		FmDriver.waitList("c/", "data.bin.gz");
		FmDriver.command("data.bin.gz", 95);
		assertArrayEquals(data, FmDriver.read(FmDriver.waitFile(file)));
	}
}
