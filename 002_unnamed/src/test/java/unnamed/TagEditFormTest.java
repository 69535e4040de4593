package unnamed;

import static org.junit.Assert.assertEquals;

import ftpmid.FtpMid;
import harness.Emulator;

import javax.microedition.lcdui.Command;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The tests run in name order: b relies on the tag a read last, and c reopens the file a saved.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class TagEditFormTest {
	@BeforeClass
	public static void start() throws Exception {
		// 1000 bytes of audio and a 128-byte ID3v1 tag at the end. The tag holds "TAG", a 30-byte
		// title and a 30-byte artist, with the rest zero.
		byte[] song = new byte[1128];
		// ISO-8859-1 keeps one byte per character, so the fields keep their 30-byte widths.
		byte[] tag = ("TAG" + pad("Old title", 30) + pad("Artist", 30)).getBytes("ISO-8859-1");
		System.arraycopy(tag, 0, song, 1000, tag.length);
		// Byte 126 of the tag, after a zero byte, is the ID3v1.1 track number.
		song[1128 - 2] = 7;
		MenuDriver.write(MenuDriver.c("song.mp3"), song);
		// No "TAG" anywhere, so the file has no tag.
		MenuDriver.write(MenuDriver.c("notag.mp3"), new byte[500]);
		byte[] small = new byte[100];
		// Bytes 0..99, so a check on the last byte shows the content is kept.
		for (int i = 0; i < small.length; i++) small[i] = (byte) i;
		MenuDriver.write(MenuDriver.c("short.mp3"), small);
		MenuDriver.start();
		MenuDriver.open("c/");
	}

	static String pad(String s, int n) {
		while (s.length() < n) s += '\0';
		return s;
	}

	static TagEditForm edit(String name) throws Exception {
		MenuDriver.select(name);
		MenuDriver.menu(120);
		return (TagEditForm) Emulator.waitFor(FtpMid.dsp, TagEditForm.class, 5000);
	}

	static void save(TagEditForm f) throws Exception {
		f.commandAction(new Command("Save", Command.OK, 1), f);
		MenuDriver.listed("c/");
	}

	@Test
	public void a_titleEditedAndReopenedShowsNewTitle() throws Exception {
		TagEditForm f = edit("song.mp3");
		assertEquals("Old title", f.titleField.getString());
		assertEquals("Artist", f.artistField.getString());
		assertEquals("7", f.trackField.getString());
		// A title outside ISO-8859-1 still reads back unchanged.
		f.titleField.setString("Новая песня");
		save(f);

		f = edit("song.mp3");
		assertEquals("Новая песня", f.titleField.getString());
		assertEquals("Artist", f.artistField.getString());
		// The tag is rewritten in place, so the length stays 1128.
		assertEquals(1128, MenuDriver.read(MenuDriver.c("song.mp3")).length);
		f.commandAction(new Command("Cancel", Command.CANCEL, 2), f);
		MenuDriver.listed("c/");
	}

	@Test
	public void b_fileWithoutTagGetsOneAppended() throws Exception {
		appendsTag("notag.mp3", 500);
		// Too short to hold a tag, and opened while the tag read last is still held
		appendsTag("short.mp3", 100);
		// The old last byte is kept, because the tag goes after it.
		assertEquals(99, MenuDriver.read(MenuDriver.c("short.mp3"))[99]);
	}

	static void appendsTag(String name, int length) throws Exception {
		TagEditForm f = edit(name);
		assertEquals("", f.titleField.getString());
		f.titleField.setString("T");
		save(f);
		byte[] b = MenuDriver.read(MenuDriver.c(name));
		// A file without a tag grows by one 128-byte tag at its old end.
		assertEquals(length + 128, b.length);
		assertEquals("TAGT", new String(b, length, 4, "ISO-8859-1"));
		f = edit(name);
		assertEquals("T", f.titleField.getString());
		f.commandAction(new Command("Cancel", Command.CANCEL, 2), f);
		MenuDriver.listed("c/");
	}

	@Test
	public void c_clearedTrackSavesWithoutTrackNumber() throws Exception {
		TagEditForm f = edit("song.mp3");
		f.trackField.setString("");
		save(f);
		// A cleared track leaves byte 1126 zero.
		assertEquals(0, MenuDriver.read(MenuDriver.c("song.mp3"))[1126]);
	}
}
