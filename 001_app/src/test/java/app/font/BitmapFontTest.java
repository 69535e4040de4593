package app.font;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import harness.Emulator;
import Main.PPM;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

import javax.imageio.ImageIO;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

/** The bitmap font of the text tool and its right-to-left reordering. */
public class BitmapFontTest {
	static final int WHITE = 0xFFFFFFFF;

	@BeforeClass
	public static void start() throws Exception {
		Emulator.start("Main.PPM", "001_app/paint.jad");
		for (int i = 0; i < 200 && PPM.dsp == null; i++) Thread.sleep(50);
	}

	/**
	 * A font 4 high in which 'A' and 'B' are 3 wide, cut from a 6 x 4 sheet: a black glyph on
	 * white, the glyph filling its cell.
	 */
	static byte[] font() throws Exception {
		BufferedImage sheet = new BufferedImage(6, 4, BufferedImage.TYPE_INT_RGB);
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		ImageIO.write(sheet, "png", png);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.write(new byte[] { 1, 0x34, 0, 0, 0, 0, 4, 0 });
		out.write(new byte[] { 0, 0, 0, 0, -1, -1, -1, 0 }); // foreground black, background white
		byte[] advances = new byte[224];
		advances['A' - 32] = advances['B' - 32] = advances[0xDF - 32] = 3; // 0xDF: Cyrillic Ya, past the sheet
		out.write(advances);
		int n = png.size();
		out.write(new byte[] { (byte) n, (byte) (n >> 8), (byte) (n >> 16), (byte) (n >> 24) });
		png.writeTo(out);
		return out.toByteArray();
	}

	static int px(Image img, int x, int y) {
		int[] p = new int[1];
		img.getRGB(p, 0, 1, x, y, 1, 1);
		return p[0];
	}

	@Test
	public void fontFromChunkedStreamDrawsOnlyTheRangeAndKeepsTheClip() throws Exception {
		// a stream that hands over at most 16 bytes a call, as a file or connection stream may
		BitmapFont f = new BitmapFont(new ByteArrayInputStream(font()) {
			public synchronized int read(byte[] b, int off, int len) {
				return super.read(b, off, Math.min(len, 16));
			}
		});
		Image img = Image.createImage(20, 10);
		Graphics g = img.getGraphics();
		g.setClip(1, 1, 18, 8);
		// "AB" from offset 1, one byte, last to first: only 'B' is drawn, at x = 2
		f.DrawText(g, 2, 2, new byte[] { 'A', 'B' }, 1, 1, true, false);
		assertEquals(0xFF000000, px(img, 3, 3));
		assertEquals(WHITE, px(img, 6, 3));
		assertArrayEquals(new int[] { 1, 1, 18, 8 },
				new int[] { g.getClipX(), g.getClipY(), g.getClipWidth(), g.getClipHeight() });
	}

	@Test
	public void colourWithoutAlphaBitsThenAnUnmappedChar() throws Exception {
		BitmapFont f = new BitmapFont(new ByteArrayInputStream(font()));
		int[] colours = { 0xFF0000, 0x800000FF, 0xFF00FF00 };
		for (int i = 0; i < colours.length; i++) {
			f.SetColor(colours[i]);
			Image img = Image.createImage(10, 10);
			f.DrawText(img.getGraphics(), 0, 0, "A");
			assertEquals(colours[i] | 0xFF000000, px(img, 1, 1));
		}
		// a char the font has no code for, such as the euro sign, draws nothing
		Image img = Image.createImage(10, 10);
		f.DrawText(img.getGraphics(), 0, 0, "\u20acB");
		assertEquals(colours[2], px(img, 1, 1));
		// measured as drawn: the euro sign takes no room, Cyrillic Ya takes its slot's
		assertEquals(6, f.TextWidth("\u20acB\u042f"));
	}

	@Test(timeout = 10000)
	public void reverseOfARangeWithZeroPadding() throws Exception {
		byte[] s = { 'x', 'a', 'b', -62, -61, 0, 0, 'y' };
		assertArrayEquals(new byte[] { 0, 0, -61, -62, 'a', 'b' }, TextUtils.ReverceR2L(s, 1, 6));
	}
}
