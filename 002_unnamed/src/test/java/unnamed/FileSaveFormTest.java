/*
 * Tests the conversion form opened by id 156: a Base64 round trip, the byte-swap format, and a
 * failed write that keeps the form. Methods run in name order, and each one starts from the "c/"
 * listing the previous one leaves. save sets the form's target path, Base64 box and format and
 * presses OK. convert also waits for the listing to return.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import ftpmid.FtpMid;
import harness.Emulator;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Command;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class FileSaveFormTest {
	static byte[] data = new byte[512];

	@BeforeClass
	public static void start() throws Exception {
		// Because 7 shares no factor with 256, i * 7 wraps through all 256 byte values, twice over
		// the 512 bytes.
		for (int i = 0; i < data.length; i++) data[i] = (byte) (i * 7);
		MenuDriver.write(MenuDriver.c("bin.dat"), data);
		MenuDriver.start();
		MenuDriver.open("c/");
	}

	/** Id 156 on the named file, then OK with the given target, Base64 box and format. */
	static void convert(String source, String target, boolean encode, int format) throws Exception {
		save(source, target, encode, format);
		MenuDriver.listed("c/");
	}

	static FileSaveForm save(String source, String target, boolean encode, int format) throws Exception {
		MenuDriver.select(source);
		MenuDriver.menu(156);
		FileSaveForm f = (FileSaveForm) Emulator.waitFor(FtpMid.dsp, FileSaveForm.class, 5000);
		// The path field starts as the source's own path and is replaced with the target.
		assertEquals("c/" + source, f.pathField.getString());
		f.pathField.setString("c/" + target);
		// Box 0 of optionChoice turns encoding on; when it is off, a Base64 source is decoded.
		f.optionChoice.setSelectedIndex(0, encode);
		f.formatChoice.setSelectedIndex(format, true);
		f.commandAction(new Command("OK", Command.OK, 1), f);
		return f;
	}

	@Test
	public void a_base64EncodeThenDecodeGivesOriginalBytes() throws Exception {
		convert("bin.dat", "bin.b64", true, 0);
		// The output must match the plain Base64 encoder with no line breaks, read byte for byte
		// as ISO-8859-1.
		assertEquals(java.util.Base64.getEncoder().encodeToString(data), new String(MenuDriver.read(MenuDriver.c("bin.b64")), "ISO-8859-1"));
		MenuDriver.open("c/");
		// Decoding the encoded file must give back all 512 bytes unchanged.
		convert("bin.b64", "bin.out", false, 0);
		assertArrayEquals(data, MenuDriver.read(MenuDriver.c("bin.out")));
	}

	@Test
	public void b_byteSwapWritesSwappedFile() throws Exception {
		convert("bin.dat", "bin.swp", false, 1);
		byte[] expected = (byte[]) data.clone();
		// 512 bytes: 100 + 512 % 50 = 112 bytes at each end change places
		for (int i = 0; i < 112; i++) {
			expected[i] = data[511 - i];
			expected[511 - i] = data[i];
		}
		assertArrayEquals(expected, MenuDriver.read(MenuDriver.c("bin.swp")));
	}

	@Test
	public void c_failedWriteIsShownAndTheFormStays() throws Exception {
		FileSaveForm f = save("bin.dat", "nofolder/bin.b64", true, 0);
		assertTrue(FtpMid.dsp.getCurrent() instanceof Alert);
		// After the write into a missing folder fails, an alert shows first and the same form
		// comes back within 10 s.
		assertSame(f, Emulator.waitFor(FtpMid.dsp, FileSaveForm.class, 10000));
		// BACK from the form returns to the "c/" listing, which the next test relies on.
		f.commandAction(new Command("Back", Command.BACK, 2), f);
		MenuDriver.listed("c/");
	}
}
