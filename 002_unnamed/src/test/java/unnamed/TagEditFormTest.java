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
		MenuDriver.write(MenuDriver.c("song.mp3"), song);
		MenuDriver.write(MenuDriver.c("notag.mp3"), new byte[500]);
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
		f.titleField.setString("Новая песня");
		save(f);

		f = edit("song.mp3");
		assertEquals("Новая песня", f.titleField.getString());
		assertEquals("Artist", f.artistField.getString());
		assertEquals(1128, MenuDriver.read(MenuDriver.c("song.mp3")).length);
		f.commandAction(new Command("Cancel", Command.CANCEL, 2), f);
		MenuDriver.listed("c/");
	}

	@Test
	public void b_fileWithoutTagGetsOneAppended() throws Exception {
		TagEditForm f = edit("notag.mp3");
		assertEquals("", f.titleField.getString());
		f.titleField.setString("T");
		save(f);
		byte[] b = MenuDriver.read(MenuDriver.c("notag.mp3"));
		assertEquals(628, b.length);
		assertEquals("TAGT", new String(b, 500, 4, "ISO-8859-1"));
		assertEquals("T", edit("notag.mp3").titleField.getString());
	}
}
