package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;

import javax.microedition.lcdui.Command;

import org.junit.Test;

/** Pack writes the buffer's files into one .pak: header, separator-framed names and data, end mark. */
public class PakLayoutTest {
	@Test
	public void packWritesTheBufferToAPak() throws Exception {
		FmDriver.write(new File(FmDriver.c(), "one.txt"), "first file".getBytes());
		FmDriver.write(new File(FmDriver.c(), "two.bin"), new byte[] { 0, 1, 2, (byte) 0xFF });
		FmDriver.start();
		FmDriver.open("c/");
		FmDriver.command("one.txt", 31);
		FmDriver.command("two.bin", 31);

		FmDriver.command("two.bin", 152);
		PakForm form = (PakForm) FmDriver.waitFor(PakForm.class);
		assertEquals("c.pak", form.nameField.getString());
		form.separatorField.setString("|");
		FmDriver.press(form, Command.OK);

		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bos);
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
		assertArrayEquals(bos.toByteArray(), FmDriver.read(FmDriver.waitFile(new File(FmDriver.c(), "c.pak"))));
		FmDriver.waitList("c/", "c.pak");
	}
}
