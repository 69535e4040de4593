/*
 * Writes an Image to the stream as binary PPM: a P6 header with width, height and maximum 255,
 * then each row as red, green and blue bytes with alpha dropped. All work runs in the constructor,
 * which leaves the stream open, and stream exceptions pass up unchecked through sneakyThrow.
 */
package upload;

import ui.Progress;

import java.io.OutputStream;

import javax.microedition.lcdui.Image;

public class PpmEncoder {
	public PpmEncoder(Image image, OutputStream os) {
		int width = image.getWidth();
		int height = image.getHeight();
		int[] pixelData = new int[width * height];
		image.getRGB(pixelData, 0, width, 0, 0, width, height);		
		writeString(os, "P6\n");
		writeString(os, width + " " + height + "\n");
		writeString(os, "255\n");
		writePixels(os, width, height, pixelData, 0, width);
	}

	private static void writeString(OutputStream os, String string) {
		try {
			os.write(string.getBytes());
		} catch (Throwable t) {
			throw sneakyThrow(t);
		}
	}

	private static void writePixels(OutputStream os, int width, int height, int[] pixelData, int offset, int scanLength) {
		try {
			byte[] scanLine = new byte[width * 3];				
			// Progress gets height - 2 as its total and each row index before that row is written.
			Progress.all = height - 2;
			for (int row = 0, rowStart = 0; row < height; row++, rowStart += scanLength) {
			
				Progress.setPRGRS(row);
				
				for (int col = 0; col < width; col++) {
					// Three bytes per pixel: for example, 0xFF102030 gives 0x10, 0x20, 0x30.
					scanLine[col * 3] = (byte) ((pixelData[rowStart + col] >> 16) & 0xFF);
					scanLine[col * 3 + 1] = (byte) ((pixelData[rowStart + col] >> 8) & 0xFF);
					scanLine[col * 3 + 2] = (byte) (pixelData[rowStart + col] & 0xFF);
				}
				os.write(scanLine);
			}
		} catch (Throwable t) {
			throw sneakyThrow(t);
		}							
	}

	// rethrows a checked exception without declaring it
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		throw (T) thrown;
	}
}
