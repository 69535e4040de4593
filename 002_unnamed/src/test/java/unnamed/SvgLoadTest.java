package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import ftpmid.FtpMid;

import java.io.ByteArrayOutputStream;
import java.util.zip.GZIPOutputStream;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

/** An SVG and the same drawing gzipped as .svgz show the same picture, and the viewer draws on past what it reads in part. */
public class SvgLoadTest {
	static final String SVG = "<svg width=\"100\" height=\"100\"> <circle cx=\"50\" cy=\"40\" r=\"10\" fill=\"red\" />"
			+ " <rect x=\"5\" y=\"60\" width=\"30\" height=\"20\" fill=\"blue\" /> </svg>";

	@BeforeClass
	public static void start() throws Exception {
		MenuDriver.write(MenuDriver.c("d.svg"), SVG.getBytes());
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		GZIPOutputStream gz = new GZIPOutputStream(bos);
		gz.write(SVG.getBytes());
		gz.close();
		MenuDriver.write(MenuDriver.c("d.svgz"), bos.toByteArray());
		// a line, then a circle with no colour, a colour name the viewer does not know and a text of two words
		MenuDriver.write(MenuDriver.c("e.svg"), ("<svg width=\"100\" height=\"100\"> <line x1=\"0\" y1=\"5\" x2=\"9\" y2=\"5\" stroke=\"black\" />"
				+ " <circle cx=\"50\" cy=\"40\" r=\"10\" />"
				+ " <circle cx=\"80\" cy=\"20\" r=\"5\" fill=\"fuchsia\" /> <text x=\"10\" y=\"98\" fill=\"red\">Two words</text>"
				+ " <rect x=\"5\" y=\"60\" width=\"30\" height=\"20\" fill=\"blue\" /> </svg>").getBytes());
		MenuDriver.start();
		MenuDriver.open("c/");
	}

	@Test
	public void svgAndSvgzShowTheSameDrawing() throws Exception {
		int[] plain = drawing("d.svg");
		assertEquals(0xFF0000, plain[40 * width + 50] & 0xFFFFFF);
		assertEquals(0x0000FF, plain[70 * width + 10] & 0xFFFFFF);
		assertArrayEquals(plain, drawing("d.svgz"));
	}

	@Test
	public void aShapeWithNoColourIsBlackAndTheDrawingGoesOnToTheEnd() throws Exception {
		int[] rgb = drawing("e.svg");
		assertEquals(0x000000, rgb[40 * width + 50] & 0xFFFFFF);
		assertEquals(0x0000FF, rgb[70 * width + 10] & 0xFFFFFF);
		// the whole text is drawn below the rect, so it reaches past the first word
		int right = 0;
		for (int y = 82; y < 98; y++)
			for (int x = 10; x < width; x++)
				if ((rgb[y * width + x] & 0xFFFFFF) != 0xFFFFFF && x > right) right = x;
		Font font = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN, Font.SIZE_SMALL);
		assertTrue("text ends at " + right, right > 10 + font.stringWidth("Two "));
	}

	static int width;

	/** Opens the file with FIRE and returns the drawing once it no longer changes. */
	static int[] drawing(String name) throws Exception {
		FtpMid.dsp.setCurrent(MenuDriver.browser);
		MenuDriver.fire("c/", name);
		SvgLoader.SvgView view = (SvgLoader.SvgView) MenuDriver.shows(SvgLoader.SvgView.class);
		Image b = view.buffer;
		width = b.getWidth();
		int[] rgb = new int[width * b.getHeight()], last;
		do {
			last = (int[]) rgb.clone();
			Thread.sleep(200);
			b.getRGB(rgb, 0, width, 0, 0, width, b.getHeight());
		} while (!java.util.Arrays.equals(rgb, last));
		return rgb;
	}
}
