package bmp;

import upload.ByteStream;

import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Image;

/**
 * Reads an uncompressed BMP of 1, 4, 8, 24 or 32 bits per pixel. A positive height means the
 * rows are stored bottom up, a negative one top down.
 */
public class BmpReader {

    private byte[] data;

    public Image getBMPImage(InputStream is) throws IOException {
        // The whole stream is held in memory, so every offset below counts from the start of the
        // file.
        data = new ByteStream(4096, is, false).data;
        if (data.length < 54 || data[0] != 'B' || data[1] != 'M') {
            throw new IOException("Not a BMP file");
        }
        int offset = readInt(10);
        int headerSize = readInt(14);
        int width = readInt(18);
        int height = readInt(22);
        // Only the low 16 bits are the bit count; the upper two bytes belong to the next header
        // field.
        int bitCount = readInt(28) & 0xFFFF;
        int colorsUsed = readInt(46);
        boolean topDown = height < 0;
        if (topDown) {
            height = -height;
        }
        // The palette follows the headers as blue, green, red, unused entries; 0 colours used
        // means the full 2^bitCount.
        int[] palette = null;
        if (bitCount <= 8) {
            palette = new int[1 << bitCount];
            int count = colorsUsed == 0 ? 1 << bitCount : colorsUsed;
            // The palette starts after the 14-byte file header and the info header, whose size is
            // read at 14. Only count entries are filled, and the rest stay 0.
            for (int i = 0, p = 14 + headerSize; i < count; i++, p += 4) {
                palette[i] = 0xFF000000 | (data[p + 2] & 0xFF) << 16 | (data[p + 1] & 0xFF) << 8 | (data[p] & 0xFF);
            }
        }
        // Each row is padded to a multiple of 4 bytes.
        int rowSize = (width * bitCount + 31) / 32 * 4;
        int[] pixels = new int[width * height];
        for (int y = 0; y < height; y++) {
            // Rows are padded to 4 bytes: 10 pixels at 4 bits take 40 bits, so (40 + 31) / 32 * 4
            // = 8 bytes. Bottom-up files store the last image row first.
            int p = offset + (topDown ? y : height - 1 - y) * rowSize;
            for (int x = 0; x < width; x++) {
                int c;
                if (bitCount == 24 || bitCount == 32) {
                    int q = p + x * (bitCount >> 3);
                    c = 0xFF000000 | (data[q + 2] & 0xFF) << 16 | (data[q + 1] & 0xFF) << 8 | (data[q] & 0xFF);
                } else {
                    // Indices are packed high bits first.
                    int bit = x * bitCount;
                    int b = data[p + (bit >> 3)] & 0xFF;
                    // At 4 bits, x = 0 shifts by 4 (high nibble) and x = 1 by 0 (low nibble).
                    c = palette[(b >> (8 - bitCount - (bit & 7))) & ((1 << bitCount) - 1)];
                }
                pixels[y * width + x] = c;
            }
        }
        // Every pixel was given alpha 0xFF, so alpha is not processed.
        return Image.createRGBImage(pixels, width, height, false);
    }

    private int readInt(int p) {
        // The top byte is not masked, so its sign carries into the result and a negative height
        // stays negative.
        return (data[p] & 0xFF) | (data[p + 1] & 0xFF) << 8 | (data[p + 2] & 0xFF) << 16 | data[p + 3] << 24;
    }
}
