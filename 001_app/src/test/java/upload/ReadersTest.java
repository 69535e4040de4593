package upload;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import app.cache.FileUtil;
import app.gif.GifDecoder;
import harness.Emulator;
import Main.PPM;

import java.awt.image.BufferedImage;
import java.awt.image.IndexColorModel;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageWriter;
import javax.imageio.stream.ImageOutputStream;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

/** The editor's readers, on files written here into the phone folder /c/in/. */
public class ReadersTest {
	public static final int RED = 0xFFFF0000, GREEN = 0xFF00FF00, BLUE = 0xFF0000FF;

	@BeforeClass
	public static void start() throws Exception {
		Emulator.start("Main.PPM", "001_app/paint.jad");
		for (int i = 0; i < 200 && PPM.dsp == null; i++) Thread.sleep(50);
	}

	public static File dir(String name) {
		File d = new File(Emulator.root("c"), name);
		d.mkdirs();
		return d;
	}

	public static void write(File f, byte[] b) throws Exception {
		FileOutputStream os = new FileOutputStream(f);
		os.write(b);
		os.close();
	}

	public static int pixel(Image img, int x, int y) {
		int[] p = new int[1];
		img.getRGB(p, 0, 1, x, y, 1, 1);
		return p[0];
	}

	/** A w x h image of bars in RED, GREEN, BLUE (columns x % 3). */
	public static BufferedImage bars(int w, int h, int type) {
		byte[][] pal = new byte[3][256];
		pal[0][0] = pal[1][1] = pal[2][2] = -1;
		BufferedImage b = type == BufferedImage.TYPE_BYTE_INDEXED
				? new BufferedImage(w, h, type, new IndexColorModel(8, 256, pal[0], pal[1], pal[2]))
				: new BufferedImage(w, h, type);
		int[] c = { RED, GREEN, BLUE };
		for (int y = 0; y < h; y++)
			for (int x = 0; x < w; x++) b.setRGB(x, y, c[x % 3]);
		return b;
	}

	/** Animated GIF: frame i is solid colours[i], written by javax.imageio. */
	public static void gif(File f, int w, int h, int[] colours) throws Exception {
		ImageWriter wr = (ImageWriter) ImageIO.getImageWritersByFormatName("gif").next();
		f.delete();
		ImageOutputStream os = ImageIO.createImageOutputStream(f);
		wr.setOutput(os);
		wr.prepareWriteSequence(null);
		for (int i = 0; i < colours.length; i++) {
			BufferedImage b = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
			for (int y = 0; y < h; y++)
				for (int x = 0; x < w; x++) b.setRGB(x, y, colours[i]);
			wr.writeToSequence(new IIOImage(b, null, null), null);
		}
		wr.endWriteSequence();
		os.close();
	}

	/**
	 * RGB PSD of w x h with two layers: 0 = whole canvas RED with an alpha channel (raw), 1 = a
	 * 2 x 2 BLUE square at (1, 1) in PackBits rows.
	 */
	public static byte[] psd(int w, int h) throws Exception {
		ByteArrayOutputStream layers = new ByteArrayOutputStream();
		DataOutputStream l = new DataOutputStream(layers);
		l.writeShort(2);
		int[][] rect = { { 0, 0, h, w }, { 1, 1, 3, 3 } };
		int[][] ids = { { -1, 0, 1, 2 }, { 0, 1, 2 } };
		for (int i = 0; i < 2; i++) {
			for (int k = 0; k < 4; k++) l.writeInt(rect[i][k]);
			l.writeShort(ids[i].length);
			for (int k = 0; k < ids[i].length; k++) {
				l.writeShort(ids[i][k]);
				l.writeInt(0);
			}
			l.writeBytes("8BIMnorm");
			l.writeInt(0xFF000000);
			l.writeInt(0);
		}
		for (int k = 0; k < 4; k++) { // layer 0 raw: alpha, red, green, blue
			l.writeShort(0);
			for (int p = 0; p < w * h; p++) l.write(k < 2 ? 255 : 0);
		}
		for (int k = 0; k < 3; k++) { // layer 1 PackBits: each row "-1, v" repeats v twice
			l.writeShort(1);
			l.writeShort(2);
			l.writeShort(2);
			for (int r = 0; r < 2; r++) {
				l.write(-1);
				l.write(k == 2 ? 255 : 0);
			}
		}
		return psd(3, w, h, layers.toByteArray(), new byte[0]);
	}

	/** An RGB PSD of n channels around the given layer info (none if null) and merged image data. */
	public static byte[] psd(int n, int w, int h, byte[] layers, byte[] merged) throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		DataOutputStream d = new DataOutputStream(out);
		d.writeBytes("8BPS");
		d.writeShort(1);
		d.write(new byte[6]);
		d.writeShort(n);
		d.writeInt(h);
		d.writeInt(w);
		d.writeShort(8);
		d.writeShort(3);
		d.writeInt(0);
		d.writeInt(0);
		if (layers == null) {
			d.writeInt(0);
		} else {
			d.writeInt(layers.length + 8);
			d.writeInt(layers.length);
			d.write(layers);
			d.writeInt(0); // global layer mask
		}
		d.write(merged);
		return out.toByteArray();
	}

	/** A PSD without layers whose merged image is RED in five PackBits channels: RGB and two alphas. */
	public static byte[] merged(int w, int h) throws Exception {
		ByteArrayOutputStream m = new ByteArrayOutputStream();
		DataOutputStream d = new DataOutputStream(m);
		d.writeShort(1);
		for (int r = 0; r < h * 5; r++) d.writeShort(2);
		int[] v = { 255, 0, 0, 255, 0 };
		for (int k = 0; k < 5; k++)
			for (int r = 0; r < h; r++) {
				d.write(1 - w); // repeat the next byte w times
				d.write(v[k]);
			}
		return psd(5, w, h, null, m.toByteArray());
	}

	@Test
	public void bmp24And8BitOpenThroughFileUtil() throws Exception {
		File d = dir("in");
		ImageIO.write(bars(5, 3, BufferedImage.TYPE_3BYTE_BGR), "bmp", new File(d, "b24.bmp"));
		ImageIO.write(bars(5, 3, BufferedImage.TYPE_BYTE_INDEXED), "bmp", new File(d, "b8.bmp"));
		String[] names = { "b24.bmp", "b8.bmp" };
		for (int i = 0; i < names.length; i++) {
			Image img = FileUtil.getImage("/c/in/", names[i]);
			assertEquals(names[i], 5, img.getWidth());
			assertEquals(3, img.getHeight());
			assertEquals(RED, pixel(img, 0, 2));
			assertEquals(GREEN, pixel(img, 1, 0));
			assertEquals(BLUE, pixel(img, 2, 1));
		}
	}

	@Test
	public void gifDecoderReadsEveryFrame() throws Exception {
		File f = new File(dir("in"), "anim.gif");
		gif(f, 4, 3, new int[] { RED, GREEN, BLUE });
		GifDecoder dec = new GifDecoder();
		FileInputStream is = new FileInputStream(f);
		assertEquals(0, dec.read(is));
		is.close();
		assertEquals(3, dec.getFrameCount());
		for (int i = 0; i < 3; i++) {
			assertEquals(4, dec.getFrame(i).getWidth());
			assertEquals(new int[] { RED, GREEN, BLUE }[i], pixel(dec.getFrame(i), 3, 2));
		}
		assertEquals(1, new GifDecoder().read(new ByteArrayInputStream("GIF89a".getBytes())));
	}

	@Test
	public void psdLayersComeOutAsFullSizeFrames() throws Exception {
		write(new File(dir("in"), "two.psd"), psd(4, 4));
		Image img = FileUtil.getImage("/c/in/", "two.psd");
		assertEquals(4, img.getWidth());
		assertEquals(RED, pixel(img, 3, 3));
		PsdReader r = new PsdReader();
		assertEquals(PsdReader.STATUS_OK, r.read(new FileInputStream(new File(dir("in"), "two.psd"))));
		assertEquals(2, r.getFrameCount());
		Image top = r.getFrame(1);
		assertEquals(4, top.getHeight());
		assertEquals(BLUE, pixel(top, 2, 2));
	}

	@Test
	public void psdNegativeLayerCountReuseShortReadsAndExtraChannels() throws Exception {
		byte[] b = psd(4, 4);
		b[42] = -1; // layer count -2: the first alpha channel holds the merged transparency
		b[43] = -2;
		PsdReader r = new PsdReader();
		// through a stream that gives 3 bytes a call, as a connection may
		assertEquals(PsdReader.STATUS_OK, r.read(new ByteArrayInputStream(b) {
			public synchronized int read(byte[] buf, int off, int len) {
				return super.read(buf, off, Math.min(len, 3));
			}
		}));
		assertEquals(2, r.getFrameCount());
		assertEquals(RED, pixel(r.getImage(), 3, 3));
		// the same reader on a file with no layers
		assertEquals(PsdReader.STATUS_OK, r.read(new ByteArrayInputStream(merged(4, 3))));
		assertEquals(1, r.getFrameCount());
		assertEquals(RED, pixel(r.getImage(), 3, 2));
		// a 0 x 0 layer, as a layer group marker is, with empty raw channels
		ByteArrayOutputStream layers = new ByteArrayOutputStream();
		DataOutputStream l = new DataOutputStream(layers);
		l.writeShort(1);
		l.write(new byte[16]);
		l.writeShort(3);
		for (int k = 0; k < 3; k++) {
			l.writeShort(k);
			l.writeInt(2);
		}
		l.writeBytes("8BIMnorm");
		l.writeInt(0xFF000000);
		l.writeInt(0);
		l.write(new byte[6]);
		assertEquals(PsdReader.STATUS_OK, r.read(new ByteArrayInputStream(psd(3, 4, 3, layers.toByteArray(), new byte[0]))));
		assertEquals(1, r.getFrameCount());
		assertEquals(4, r.getImage().getWidth());
	}

	@Test
	public void pnmAsciiAndBinaryForms() throws Exception {
		File d = dir("in");
		write(new File(d, "a.ppm"), "P3\n# comment\n2 1\n255\n255 0 0  0 0 255\n".getBytes("ISO-8859-1"));
		write(new File(d, "b.ppm"), "P6 2 1 255\n\u00ff\u0000\u0000\u0000\u0000\u00ff".getBytes("ISO-8859-1"));
		write(new File(d, "c.pgm"), "P5 2 1 15\n\u0000\u000f".getBytes("ISO-8859-1"));
		write(new File(d, "d.pbm"), "P1\n2 1\n1 0\n".getBytes("ISO-8859-1"));
		write(new File(d, "e.pbm"), "P4 2 1\n\u0080".getBytes("ISO-8859-1"));
		// rows of a binary PBM start on a new byte; samples scale from any maximum, 16-bit ones in two bytes
		write(new File(d, "f.pbm"), "P4 2 2\n\u0080\u0040".getBytes("ISO-8859-1"));
		write(new File(d, "g.pgm"), "P2 2 1 15\n0 15\n".getBytes("ISO-8859-1"));
		write(new File(d, "h.ppm"), "P3 2 1 65535\n65535 0 0  0 0 65535\n".getBytes("ISO-8859-1"));
		write(new File(d, "i.pgm"), "P5 2 1 65535\n\u0000\u0000\u00ff\u00ff".getBytes("ISO-8859-1"));
		int[][] want = { { RED, BLUE }, { RED, BLUE }, { 0xFF000000, -1 }, { 0xFF000000, -1 }, { 0xFF000000, -1 },
				{ -1, 0xFF000000 }, { 0xFF000000, -1 }, { RED, BLUE }, { 0xFF000000, -1 } };
		String[] names = { "a.ppm", "b.ppm", "c.pgm", "d.pbm", "e.pbm", "f.pbm", "g.pgm", "h.ppm", "i.pgm" };
		for (int i = 0; i < names.length; i++) {
			Image img = FileUtil.getImage("/c/in/", names[i]);
			assertEquals(names[i], 2, img.getWidth());
			int last = img.getHeight() - 1;
			assertEquals(names[i], want[i][0], pixel(img, 0, last));
			assertEquals(names[i], want[i][1], pixel(img, 1, last));
		}
		write(new File(d, "bad.pgm"), "P7 2 1\n".getBytes("ISO-8859-1"));
		assertEquals(1, FileUtil.getImage("/c/in/", "bad.pgm").getWidth()); // the placeholder, not null
	}

	/** A JPEG whose EXIF block holds a 160 x 120 GREEN thumbnail; the main picture is RED. */
	public static byte[] exifJpeg() throws Exception {
		byte[] thumb = jpeg(160, 120, GREEN);
		// drop the JFIF APP0 segment so the thumbnail starts SOI, DQT as cameras write it
		int app0 = 4 + ((thumb[4] & 0xFF) << 8 | thumb[5] & 0xFF);
		ByteArrayOutputStream tiff = new ByteArrayOutputStream();
		DataOutputStream t = new DataOutputStream(tiff);
		t.writeBytes("Exif\0\0MM");
		t.writeShort(42);
		t.writeInt(8);
		t.writeShort(1); // IFD0: orientation 1
		t.writeShort(0x112);
		t.writeShort(3);
		t.writeInt(1);
		t.writeInt(0x10000);
		t.writeInt(0);
		t.write(thumb, 0, 2);
		t.write(thumb, app0, thumb.length - app0);
		byte[] main = jpeg(320, 240, RED);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		DataOutputStream d = new DataOutputStream(out);
		d.writeShort(0xFFD8);
		d.writeShort(0xFFE1);
		d.writeShort(tiff.size() + 2);
		d.write(tiff.toByteArray());
		d.write(main, 2, main.length - 2);
		return out.toByteArray();
	}

	public static byte[] jpeg(int w, int h, int c) throws Exception {
		BufferedImage b = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
		for (int y = 0; y < h; y++)
			for (int x = 0; x < w; x++) b.setRGB(x, y, c);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(b, "jpg", out);
		return out.toByteArray();
	}

	public static boolean near(int want, int got) {
		for (int s = 0; s < 24; s += 8)
			if (Math.abs((want >> s & 0xFF) - (got >> s & 0xFF)) > 8) return false;
		return true;
	}

	@Test
	public void exifThumbnailIsFoundInsideTheJpeg() throws Exception {
		write(new File(dir("in"), "cam.jpg"), exifJpeg());
		Image thumb = FileUtil.getExifThumbImage("/c/in/", "cam.jpg");
		assertNotNull(thumb);
		assertEquals(160, thumb.getWidth());
		assertEquals(120, thumb.getHeight());
		assertEquals(true, near(GREEN, pixel(thumb, 80, 60)));
		assertEquals(true, near(RED, pixel(FileUtil.getImage("/c/in/", "cam.jpg"), 10, 10)));
		// through a stream that gives 512 bytes a call, as a connection may
		thumb = new ExifReader().read(new ByteArrayInputStream(exifJpeg()) {
			public synchronized int read(byte[] buf, int off, int len) {
				return super.read(buf, off, Math.min(len, 512));
			}
		});
		assertEquals(true, near(GREEN, pixel(thumb, 80, 60)));
	}
}
