package image;

import unnamed.Crc32;
import unnamed.Deflater;
import d.DeflaterOutputStream;

import ui.Progress;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Image;

public class PngEncoder {

	/* Constants */

	// Scanline filter method

	private static final int FILTER_NONE = 0;

	private byte[] buffer;
	private int position, maxPosition;

	/* Member variables */

	private Image image;
	private int width, height;

	private long crcValue;
	private boolean encodeAlpha;
	private int bytesPerPixel;

	/**
	 * Contains vital statistics for the cycle-redundancy check.
	 */
	private Crc32 crc = new Crc32();

	/* Constructors */

	/**
	 * Construct a new PngEncoder, without an image. Sets the alpha encoding flag
	 * to false by default.
	 * 
	 */
	public PngEncoder() {
		this(null, false);
	}

	/**
	 * Construct a new PngEncoder with an image to encode. No alpha encoding.
	 * 
	 * @param image
	 *            the image to encode
	 */
	public PngEncoder(Image image) {
		this(image, false);
	}

	/**
	 * Constructs a new PngEncoder with an Image to encode, and a
	 * flag indicating whether alpha channel encoding is to be done.
	 * 
	 * @param image
	 *            the image to encode
	 * @param encodeAlpha
	 *            Encode the alpha channel? false=no; true=yes
	 */
	public PngEncoder(Image image, boolean encodeAlpha) {
		this.image = image;
		this.encodeAlpha = encodeAlpha;
	}

	public void setImage(Image img) {
		image = img;
		buffer = null;
	}

	public byte[] pngEncode(boolean encodeAlpha) {
		this.encodeAlpha = encodeAlpha;
		byte[] pngIdBytes = { -119, 'P', 'N', 'G', 13, 10, 26, 10 };
		if (image == null) {
			return null;
		}
		width = image.getWidth();
		height = image.getHeight();

		/*
		 * start with an array that is big enough to hold all the pixels
		 * (plus filter bytes), and an extra 200 bytes for header info
		 */
		buffer = new byte[(width + 1) * height * 3 + 200];

		maxPosition = 0;

		position = writeBytes(pngIdBytes, 0);

		// write the IHDR-chunk
		int startPos = position = writeInt(13, position);
		position = writeBytes(new byte[] { 'I', 'H', 'D', 'R' }, position);
		position = writeInt(width, position);
		position = writeInt(height, position);
		position = writeByte(8, position); // bit depth
		position = writeByte(this.encodeAlpha ? 6 : 2, position); // direct model
		position = writeByte(0, position); // compression method
		position = writeByte(0, position); // filter method
		position = writeByte(0, position); // no interlace

		crc.reset();
		crc.update(buffer, startPos, position - startPos);
		crcValue = crc.getValue();
		position = writeInt((int) crcValue, position);

		if (compressImageData()) {

			// write the IDAT chunks inside "compressImageData"

			// write the IEND-chunk
			position = writeInt(0, position);
			byte[] iend = { 'I', 'E', 'N', 'D' };
			position = writeBytes(iend, position);
			crc.reset();
			crc.update(iend);
			crcValue = crc.getValue();
			position = writeInt((int) crcValue, position);

			// cut the target-array to its final size
			buffer = copyOf(buffer, maxPosition);
		} else {
			buffer = null;
		}

		return buffer;
	}

	public byte[] pngEncode() {
		return pngEncode(encodeAlpha);
	}

	/**
	 * Set flag to encode the alpha channel or not.
	 * 
	 */
	public void setEncodeAlpha(boolean encodeAlpha) {
		this.encodeAlpha = encodeAlpha;
	}

	/**
	 * Return flag indicating if alpha channel is being encoded or not.
	 * 
	 */
	public boolean getEncodeAlpha() {
		return encodeAlpha;
	}

	private static byte[] copyOf(byte[] original, int newLength) {
		byte[] copy = new byte[newLength];
		System.arraycopy(original, 0, copy, 0, Math.min(original.length,
				newLength));
		return copy;
	}

	/* Write the Java-byte-array to the PNG-file */

	private int writeBytes(byte[] a, int pos) {

		// ensure the buffer has enough space to write the data

		maxPosition = Math.max(maxPosition, pos + a.length);
		if (a.length + pos > buffer.length) {
			buffer = copyOf(buffer, buffer.length
					+ Math.max(1000, a.length));
		}

		System.arraycopy(a, 0, buffer, pos, a.length);

		return pos + a.length;
	}

	/* Write the Int (4 bytes or 32 bit) to the PNG-file */

	private int writeInt(int i, int pos) {
		return writeBytes(new byte[] { (byte) (i >>> 24), (byte) (i >> 16),
				(byte) (i >> 8), (byte) (i) }, pos);
	}

	/* Write the Byte to the PNG-file */

	private int writeByte(int i, int pos) {
		return writeBytes(new byte[] { (byte) i }, pos);
	}

	/* Encode the data to write it to the IDAT-chunk */

	private boolean compressImageData() {
		// compresses the pixels and writes the IDAT-chunk into the buffer

		int y = height;
		int row = 0;
		bytesPerPixel = (encodeAlpha ? 4 : 3);

		Deflater def = new Deflater(9);
		ByteArrayOutputStream baos = new ByteArrayOutputStream(512);
		DeflaterOutputStream dos = new DeflaterOutputStream(baos, def);
		byte[] buf;

		try {
			Progress.all = height - 2;
			while (y > 0) {
				Progress.setPRGRS(height - y);
				int inc = Math.min(512 / (width * (bytesPerPixel + 1)), y);
				inc = Math.max(inc, 1);
				int[] pixels = new int[width * inc];
				image.getRGB(pixels, 0, width, 0, row, width, inc);
				buf = new byte[width * inc * bytesPerPixel + inc];
				int pos = 0;
				for (int i = 0; i < width * inc; i++) {
					// write one filter byte per line
					if (i % width == 0) {
						buf[pos++] = FILTER_NONE;
					}
					buf[pos++] = (byte) (pixels[i] >> 16);
					buf[pos++] = (byte) (pixels[i] >> 8);
					buf[pos++] = (byte) (pixels[i]);
					if (encodeAlpha) {
						buf[pos++] = (byte) (pixels[i] >>> 24);
					}
				}
				dos.write(buf, 0, pos);
				row += inc;
				y -= inc;
			}
			dos.close();

			// write the IDAT-chunk

			byte[] b = baos.toByteArray();
			int len = b.length;

			byte[] ct = { 'I', 'D', 'A', 'T' };

			crc.reset();
			position = writeInt(len, position);
			position = writeBytes(ct, position);

			crc.update(ct);

			// write the image data
			int pos = position;

			maxPosition = Math.max(maxPosition, pos + len);
			if (len + pos > buffer.length) {
				buffer = copyOf(buffer, buffer.length
						+ Math.max(1000, len));
			}
			System.arraycopy(b, 0, buffer, pos, len);
			position = pos + len;

			crc.update(b, 0, len);
			crcValue = crc.getValue();
			position = writeInt((int) crcValue, position);
			def.finish();
		} catch (IOException err) {

			System.err.println(err.toString());
			return false;
		}
		return true;
	}

}
