package unnamed;

import static org.junit.Assert.assertEquals;

import ftpmid.FtpMid;
import harness.Emulator;

import javax.microedition.lcdui.Command;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class TagEditFormTest {
	@BeforeClass
	public static void start() throws Exception {
		byte[] song = new byte[1128];
		byte[] tag = ("TAG" + pad("Old title", 30) + pad("Artist", 30)).getBytes("ISO-8859-1");
		System.arraycopy(tag, 0, song, 1000, tag.length);
		song[1128 - 2] = 7;
		TextDriver.write("song.mp3", song);
		TextDriver.write("notag.mp3", new byte[500]);
		TextDriver.start();
	}

	static String pad(String s, int n) {
		while (s.length() < n) s += '\0';
		return s;
	}

	static TagEditForm edit(String name) throws Exception {
		TextDriver.select(name);
		TextDriver.command(120);
		return (TagEditForm) Emulator.waitFor(FtpMid.dsp, TagEditForm.class, 5000);
	}

	static void save(TagEditForm f) throws Exception {
		f.commandAction(new Command("Save", Command.OK, 1), f);
		TextDriver.waitForPath("c/");
	}

	@Test
	public void a_titleEditedAndReopenedShowsNewTitle() throws Exception {
		TagEditForm f = edit("song.mp3");
		assertEquals("Old title", f.titleField.getString());
		assertEquals("Artist", f.artistField.getString());
		assertEquals("7", f.trackField.getString());
		f.titleField.setString("Новая песня");
		save(f);

		f = edit("song.mp3");
		assertEquals("Новая песня", f.titleField.getString());
		assertEquals("Artist", f.artistField.getString());
		assertEquals(1128, TextDriver.read("song.mp3").length);
		f.commandAction(new Command("Cancel", Command.CANCEL, 2), f);
		TextDriver.waitForPath("c/");
	}

	@Test
	public void b_fileWithoutTagGetsOneAppended() throws Exception {
		TagEditForm f = edit("notag.mp3");
		assertEquals("", f.titleField.getString());
		f.titleField.setString("T");
		save(f);
		byte[] b = TextDriver.read("notag.mp3");
		assertEquals(628, b.length);
		assertEquals("TAGT", new String(b, 500, 4, "ISO-8859-1"));
		assertEquals("T", edit("notag.mp3").titleField.getString());
	}
}
