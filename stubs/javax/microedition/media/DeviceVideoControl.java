/*
 * The VideoControl of the Manager stand-in's video and camera players (JSR-135), which
 * MicroEmulator 2.0.4 lacks. The screen output is a stand-in: nothing is drawn on the canvas, the
 * GUI primitive is an image item, and every frame, snapshots included, is plain grey at the
 * source size. Snapshots are PNG, the encoding JSR-135 takes by default.
 */
package javax.microedition.media;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.zip.CRC32;
import java.util.zip.Deflater;

import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.ImageItem;
import javax.microedition.media.control.VideoControl;

class DeviceVideoControl implements VideoControl {
	private static final int WIDTH = 176;
	private static final int HEIGHT = 144;
	private static final int GREY = 0x80;

	public Object initDisplayMode(int mode, Object arg) {
		if (mode == USE_GUI_PRIMITIVE) {
			byte[] png = frame();
			return new ImageItem(null, Image.createImage(png, 0, png.length), ImageItem.LAYOUT_CENTER, null);
		}
		if (mode == USE_DIRECT_VIDEO)
			return null;
		throw new IllegalArgumentException();
	}

	// Where and how the video shows matters only to a real screen output.
	public void setDisplayLocation(int x, int y) {
	}

	public void setDisplaySize(int width, int height) throws MediaException {
	}

	public void setDisplayFullScreen(boolean fullScreenMode) throws MediaException {
	}

	public void setVisible(boolean visible) {
	}

	public int getSourceWidth() {
		return WIDTH;
	}

	public int getSourceHeight() {
		return HEIGHT;
	}

	public byte[] getSnapshot(String imageType) throws MediaException {
		if (imageType != null && !imageType.toLowerCase().startsWith("encoding=png"))
			throw new MediaException("unsupported snapshot type " + imageType);
		return frame();
	}

	// An 8-bit greyscale PNG: every row is filter byte 0 followed by the samples.
	private static byte[] frame() {
		byte[] raw = new byte[(WIDTH + 1) * HEIGHT];
		for (int i = 0; i < raw.length; i++)
			if (i % (WIDTH + 1) != 0)
				raw[i] = (byte) GREY;
		Deflater deflater = new Deflater();
		deflater.setInput(raw);
		deflater.finish();
		ByteArrayOutputStream z = new ByteArrayOutputStream();
		byte[] buf = new byte[1024];
		while (!deflater.finished())
			z.write(buf, 0, deflater.deflate(buf));
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		DataOutputStream o = new DataOutputStream(out);
		try {
			o.write(new byte[] {(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n'});
			chunk(o, "IHDR", new byte[] {0, 0, 0, (byte) WIDTH, 0, 0, 0, (byte) HEIGHT, 8, 0, 0, 0, 0});
			chunk(o, "IDAT", z.toByteArray());
			chunk(o, "IEND", new byte[0]);
		} catch (IOException e) {
		}
		return out.toByteArray();
	}

	private static void chunk(DataOutputStream o, String type, byte[] data) throws IOException {
		CRC32 crc = new CRC32();
		crc.update(type.getBytes());
		crc.update(data);
		o.writeInt(data.length);
		o.write(type.getBytes());
		o.write(data);
		o.writeInt((int) crc.getValue());
	}
}
