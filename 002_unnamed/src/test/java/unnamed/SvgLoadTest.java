package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import ftpmid.FtpMid;

import java.io.ByteArrayOutputStream;
import java.util.zip.GZIPOutputStream;

import javax.microedition.lcdui.Image;

import org.junit.Test;

/** An SVG and the same drawing gzipped as .svgz show the same picture. */
public class SvgLoadTest {
	static final String SVG = "<svg width=\"100\" height=\"100\"> <circle cx=\"50\" cy=\"40\" r=\"10\" fill=\"red\" />"
			+ " <rect x=\"5\" y=\"60\" width=\"30\" height=\"20\" fill=\"blue\" /> </svg>";

	@Test
	public void svgAndSvgzShowTheSameDrawing() throws Exception {
		MenuDriver.write(MenuDriver.c("d.svg"), SVG.getBytes());
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		GZIPOutputStream gz = new GZIPOutputStream(bos);
		gz.write(SVG.getBytes());
		gz.close();
		MenuDriver.write(MenuDriver.c("d.svgz"), bos.toByteArray());
		MenuDriver.start();
		MenuDriver.open("c/");

		int[] plain = drawing("d.svg");
		assertEquals(0xFF0000, plain[40 * width + 50] & 0xFFFFFF);
		assertEquals(0x0000FF, plain[70 * width + 10] & 0xFFFFFF);
		assertArrayEquals(plain, drawing("d.svgz"));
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
