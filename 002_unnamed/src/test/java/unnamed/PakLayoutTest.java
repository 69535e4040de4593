/*
 * Puts two files into the buffer with command 31, packs them with command 152 through PakForm, and
 * compares the resulting .pak byte for byte with a layout built by DataOutputStream. The form's
 * default name, c.pak, is checked before the separator is set to "|".
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import harness.Emulator;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Command;

import org.junit.Test;

/** Pack writes the buffer's files into one .pak: header, separator-framed names and data, end mark. */
public class PakLayoutTest {
	@Test
	public void packWritesTheBufferToAPak() throws Exception {
		MenuDriver.write(MenuDriver.c("one.txt"), "first file".getBytes());
		MenuDriver.write(MenuDriver.c("two.bin"), new byte[] { 0, 1, 2, (byte) 0xFF });
		MenuDriver.start();
		MenuDriver.open("c/");
		MenuDriver.run("one.txt", 31);
		MenuDriver.run("two.bin", 31);

		MenuDriver.run("two.bin", 152);
		PakForm form = (PakForm) MenuDriver.shows(PakForm.class);
		assertEquals("c.pak", form.nameField.getString());
		form.separatorField.setString("|");
		Emulator.command(form, Command.OK);

		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bos);
		// Big-endian ints frame the file; each entry is the separator, the name from writeUTF (a
		// two-byte length and then the name), the separator again, and the raw data with no
		// length.
		out.writeInt(0x50616B40);
		out.writeInt(1);
		out.write('|');
		out.writeUTF("one.txt");
		out.write('|');
		out.write("first file".getBytes());
		out.write('|');
		out.writeUTF("two.bin");
		out.write('|');
		out.write(new byte[] { 0, 1, 2, (byte) 0xFF });
		out.writeInt(0x00454F50);
		assertArrayEquals(bos.toByteArray(), MenuDriver.read(MenuDriver.waitFile(MenuDriver.c("c.pak"))));
		// The listing is checked only after the .pak is written, so the browser must reload after
		// packing.
		MenuDriver.listed("c/", "c.pak");
	}
}
