/*
 * Writes an image to a caller-supplied DataOutputStream as an 8-bit palettized BMP, all within the
 * constructor. The image first goes through ImageUtils.Quantize with 256, and the result is used.
 * The headers are written with byte-swapped writeInt and writeShort so the big-endian stream emits
 * little-endian fields. buildPalette then fills the data field with one palette index per pixel
 * and returns a 1024-byte palette. writePixels must run after it because it writes from that
 * field. The stream is left open for the caller.
 */
package bmp;

import Main.L;

import app.image.ImageUtils;

import ui.Progress;

import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Image;

public class BmpWriter {

    private byte[] data;
    private int width;
    private int height;

    public BmpWriter(Image image_small, DataOutputStream output) throws IOException {
		
		Image image= ImageUtils.Quantize(image_small, 256);
		
		width= image.getWidth();
		height= image.getHeight();
		
		final int[] pixels= new int[width * height];
		image.getRGB(pixels, 0, width, 0, 0, width, height);
		
		// This is the total of 54 header bytes, 1024 palette bytes and padded 1-byte-per-pixel
		// rows. For example, width 5 pads to 8 per row, so height 2 gives 1078 + 16 = 1094.
		int fileSize = 14 + 40 + 256 * 4 + (width + (4 - width % 4) % 4) * height;
		
        DataOutputStream dataOutput = output;

        // BMP Magic
        dataOutput.writeByte('B');
        dataOutput.writeByte('M');
        
        // Filesize
        dataOutput.writeInt(swapInt(fileSize));
        
        // Reserved
        dataOutput.writeInt(0);
        
        // Offset
        dataOutput.writeInt(swapInt(14 + 40 + 256 * 4));

        // InfoHeader
        dataOutput.writeInt(swapInt(40));
        dataOutput.writeInt(swapInt(width));
        dataOutput.writeInt(swapInt(height));
        dataOutput.writeShort(swapShort((short) 1));
        // 8 bits per pixel, so each pixel is one palette index.
        dataOutput.writeShort(swapShort((short) 8));

        dataOutput.writeInt(0); // compress
        dataOutput.writeInt( 0 ); //imagesize
        dataOutput.writeInt( 0);
        dataOutput.writeInt( 0);
        dataOutput.writeInt( 0);
        dataOutput.writeInt( 0);
        
        // Palette built from the image's colors
        output.write( buildPalette(pixels) );

        // Write the palette indices, bottom row first
        writePixels(output);
    }

    private void writePixels(DataOutputStream output) throws IOException {
        // Rows are padded to a multiple of 4 bytes
        int pad = 4 - width % 4;
        if (pad == 4) {
            pad = 0;
        }
        Progress.str = L.str[L.wrtdata];
        Progress.all = height - 2;

        // data holds rows top-down, so starting at height - 1 writes the bottom row first, as BMP
        // expects.
        for (int row = height - 1; row >= 0; row--) {
            Progress.setPRGRS(height - row);
            for (int col = 0; col < width; col++) {
                output.write(data[col + width * row]);
            }
            for (int col = 0; col < pad; col++) {
                output.writeByte(0);
            }
        }

    }

    private byte[] buildPalette(final int[] pixels) {
        // Create data array
        data = new byte[ width * height ];

        // Actual palette data
        int numPalette = 0;
        // 2 << 9 is 1024 bytes, which is 256 entries of 4 bytes and matches the palette size
        // counted in the header offset.
        byte[] palette = new byte[2 << 9];

        Progress.str = L.str[L.wrtpal];
        Progress.all = width + 2;

        // The image is scanned column by column, so palette indices are handed out in the order
        // colours first appear within columns.
        for (int col = 0; col < width; col++) {
            Progress.setPRGRS(col);
            for (int row = 0; row < height; row++) {

                int i = 0;
                // A linear search compares the blue, green and red bytes and ignores alpha. If
                // nothing matches, i ends equal to numPalette, which marks a new colour.
                for (i = 0; i < numPalette; i++) {
                    if (palette[i << 2] == (byte) pixels[row * width + col]
                    && palette[(i << 2) + 1] == (byte) (pixels[row * width + col] >> 8)
                    && palette[(i << 2) + 2] == (byte) (pixels[row * width + col] >> 16)) {
                        break;
                    }
                }
                // Indices 128 to 255 become negative bytes, but write keeps the low 8 bits, so the
                // file still holds 0 to 255.
                data[row * width + col] = (byte) i;

                // New color, add to palette
                if (i == numPalette) {
                    // (i << 2) = i * 4 because each palette entry takes 4 bytes
                    palette[i << 2] = (byte) pixels[row * width + col];
                    palette[(i << 2) + 1] = (byte) (pixels[row * width + col] >> 8);
                    palette[(i << 2) + 2] = (byte) (pixels[row * width + col] >> 16);
                    // The fourth byte of each entry is the reserved byte and stays zero. Unused
                    // entries stay all zero.
                    palette[(i << 2) + 3] = 0;

                    numPalette++;
                }

            }

        }
        return palette;
    }

    private static int swapInt(int v) {
        // This reverses the four bytes, so 0x11223344 becomes 0x44332211, and writeInt then emits
        // 44 33 22 11.
        return (v & 0xFF) << 24 | (v >> 8 & 0xFF) << 16 | (v >> 16 & 0xFF) << 8 | v >>> 24;
    }

    private static short swapShort(short v) {
        // 0x0008 becomes 0x0800, so writeShort emits 08 00.
        return (short) ((v & 0xFF) << 8 | v >> 8 & 0xFF);
    }
}
