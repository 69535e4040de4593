/*
 * Writes an image as an 8-bit indexed-color PNG to a stream. encode quantizes the image and writes
 * the signature and IHDR chunk. It then calls buildPalette, which returns the PLTE bytes and also
 * fills pixelIndices, and writeCompressedPixels deflates those indices into one IDAT chunk before
 * IEND closes the file. Width, height, the index array and the CRC object are shared instance
 * fields, so buildPalette must run before writeCompressedPixels.
 */
package image;

import Main.L;

import app.image.ImageUtils;

import unnamed.Crc32;
import unnamed.Deflater;
import d.DeflaterOutputStream;

import ui.Progress;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Image;

public class IndexedPngEncoder {

	private int width, height;
	private byte[] pixelIndices;

	private Crc32 checksum;

	public void encode(Image image, DataOutputStream os) {
		try {
			Image img = ImageUtils.Quantize(image, 256);
			width = img.getWidth();
			height = img.getHeight();

			checksum = new Crc32();

			os.write(new byte[] { -119, 'P', 'N', 'G', 13, 10, 26, 10 });

			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			writeHeader(baos);
			// The buffered bytes begin with the four-byte chunk type, which the PNG length field
			// excludes, so the 17 buffered bytes give a length of 13.
			os.writeInt(baos.size() - 4);
			os.write(baos.toByteArray());
			// The CRC covers the chunk type and data but not the length field, so it runs over the
			// buffered bytes, type included.
			checksum.reset();
			checksum.update(baos.toByteArray());
			os.writeInt((int) checksum.getValue());

			byte[] pal = buildPalette(img);
			os.writeInt(pal.length);
			byte[] ct = { 'P', 'L', 'T', 'E' };
			os.write(ct);
			checksum.reset();
			checksum.update(ct);
			os.write(pal);
			checksum.update(pal);
			os.writeInt((int) checksum.getValue());

			writeCompressedPixels(os);

			// write end
			os.writeInt(0);
			byte[] iend = { 'I', 'E', 'N', 'D' };
			os.write(iend);
			checksum.reset();
			checksum.update(iend);
			os.writeInt((int) checksum.getValue());
		} catch (Throwable t) {
			throw sneakyThrow(t);
		}
	}

	private void writeCompressedPixels(DataOutputStream os) throws IOException {

		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		DataOutputStream dos = new DataOutputStream(baos);

		DeflaterOutputStream out = new DeflaterOutputStream(baos, new Deflater(9, false));

		Progress.str = L.str[L.wrtdata];
		Progress.all = height - 2;

		for (int y = 0; y < height; y++) {
			Progress.setPRGRS(y);
			// Each scanline is prefixed with filter type 0 (none), so a 4x2 image deflates 2 rows
			// of 1 + 4 bytes, 10 bytes in all.
			out.write(0);
			for (int x = 0; x < width; x++) {
				out.write(pixelIndices[y * width + x]);
			}
		}
		out.close();

		byte[] b = baos.toByteArray();
		int len = b.length;

		byte[] ct = { 'I', 'D', 'A', 'T' };

		checksum.reset();
		os.writeInt(len);
		os.write(ct);
		checksum.update(ct);
		os.write(b);
		checksum.update(b, 0, len);
		os.writeInt((int) checksum.getValue());
		dos.close();

	}

	private byte[] buildPalette(Image img) {
		int[] pix = new int[width * height];
		img.getRGB(pix, 0, width, 0, 0, width, height);
		pixelIndices = new byte[pix.length];
		int tm = 0;
		byte[] pal = new byte[3 * 256];
		Progress.str = L.str[L.wrtpal];
		Progress.all = height + 2;
		for (int y = 0; y < height; y++) {
			Progress.setPRGRS(y);
			for (int x = 0; x < width; x++) {
				int t;
				// Linear search over the tm colors found so far. When nothing matches, t ends
				// equal to tm and the color is appended as a new entry. Only the low 8 bits of
				// red, green and blue are compared, so alpha is ignored.
				for (t = 0; t < tm; t++) {
					if (pal[t * 3] == (byte) (pix[y * width + x] >> 16)
							&& pal[t * 3 + 1] == (byte) (pix[y * width + x] >> 8)
							&& pal[t * 3 + 2] == (byte) pix[y * width + x]) {
						break;
					}
				}
				pixelIndices[y * width + x] = (byte) t;
				if (t == tm) {
					pal[t * 3] = (byte) (pix[y * width + x] >> 16);
					pal[t * 3 + 1] = (byte) (pix[y * width + x] >> 8);
					pal[t * 3 + 2] = (byte) pix[y * width + x];
					tm++;
				}
			}
		}
		// The palette is trimmed to the tm colors found, so 5 distinct colors give a 15-byte PLTE
		// chunk.
		byte[] np = new byte[tm * 3];
		System.arraycopy(pal, 0, np, 0, tm * 3);
		return np;
	}

	private void writeHeader(ByteArrayOutputStream baos) throws IOException {
		DataOutputStream dos = new DataOutputStream(baos);

		dos.write(new byte[] { 'I', 'H', 'D', 'R' });
		dos.writeInt(width);
		dos.writeInt(height);
		dos.writeByte(8); // 8bpc
		dos.writeByte(3); // indexed color
		dos.writeByte(0x00);
		dos.writeByte(0);
		dos.writeByte(0);
		dos.close();
	}

	// rethrows a checked exception without declaring it
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		throw (T) thrown;
	}
}
