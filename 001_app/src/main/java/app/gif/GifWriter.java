/*
 * Converts an image into a palette of its distinct RGB values, in first-seen order, plus one index
 * per pixel, all in the constructor. Write then emits the signature, the screen descriptor, the
 * palette padded to a power of two, a full-screen image descriptor, the LZW data and the trailer.
 * writeCodes builds the LZW table through CodeTable and the hashed lookup in find, packing codes
 * with BitPacker.
 */
package app.gif;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Hashtable;

import javax.microedition.lcdui.Image;

/**
 * GIF87a writer for an image of at most 256 colours: one global palette in the order the
 * colours first appear, no transparency.
 */
public class GifWriter {
   private int width;
   private int height;
   private byte[] indices;
   /**
    * Slots past colors stay 0, so the padding written by Write is black.
    */
   private int[] palette = new int[256];
   private int colors;

   public GifWriter(final Image image) {
      width = image.getWidth();
      height = image.getHeight();
      final int[] pixels = new int[width * height];
      image.getRGB(pixels, 0, width, 0, 0, width, height);
      indices = new byte[pixels.length];
      final Hashtable seen = new Hashtable();
      for (int i = 0; i < pixels.length; ++i) {
         // Alpha is masked off, so pixels that differ only in alpha share one index.
         final Integer rgb = new Integer(pixels[i] & 0xFFFFFF);
         Integer index = (Integer)seen.get(rgb);
         if (index == null) {
            index = new Integer(colors);
            palette[colors++] = rgb.intValue();
            seen.put(rgb, index);
         }
         // Indexes from 128 up are stored as negative bytes, which is why readers mask with 0xFF.
         indices[i] = (byte)index.intValue();
      }
   }

   public void Write(final OutputStream output) throws IOException {
      final int bits = BitPacker.bitsNeeded(colors);
      output.write("GIF87a".getBytes());
      new GifImageDescriptor((short)width, (short)height, colors).writeTo(output);
      // Writes 1 << bits entries, which may go past colors into the zeroed slots.
      for (int i = 0; i < 1 << bits; ++i) {
         output.write(palette[i] >> 16);
         output.write(palette[i] >> 8 & 0xFF);
         output.write(palette[i] & 0xFF);
      }
      output.write(0x2C);
      BitPacker.writeShort(output, (short)0);
      BitPacker.writeShort(output, (short)0);
      BitPacker.writeShort(output, (short)width);
      BitPacker.writeShort(output, (short)height);
      // Packed byte 0: no local palette and no interlace.
      output.write(0);
      // The GIF format requires a minimum code size of at least 2, so 2-colour images still start
      // from 2.
      final int codeSize = Math.max(2, bits);
      output.write(codeSize);
      writeCodes(output, codeSize);
      output.write(0x3B);
      output.flush();
   }

   /**
    * LZW with variable code width. The width grows once the next free code needs another bit, and
    * a clear code restarts the table when it is full.
    */
   private void writeCodes(final OutputStream output, final int codeSize) throws IOException {
      final BitPacker packer = new BitPacker(output);
      final CodeTable table = new CodeTable();
      final int clear = 1 << codeSize;
      table.reset(codeSize);
      int width = codeSize + 1;
      // Codes start one bit wider than the minimum code size, and the stream opens with a clear
      // code.
      packer.writeBits(clear, width);
      short prefix = (short)(indices[0] & 0xFF);
      for (int i = 1; i < indices.length; ++i) {
         final byte suffix = indices[i];
         // While the current string plus the next pixel is already known, that longer string's
         // code becomes the new prefix.
         final int code = find(table, prefix, suffix);
         if (code != -1) {
            prefix = (short)code;
            continue;
         }
         // Emits the longest known string and records it extended by the current pixel.
         packer.writeBits(prefix, width);
         final int next = table.addEntry(prefix, suffix);
         // A result of 65535 from addEntry takes the clear path: a clear code is written and the
         // table and width start over.
         if (next == 65535) {
            packer.writeBits(clear, width);
            table.reset(codeSize);
            width = codeSize + 1;
         } else if (next == 1 << width && width < 12) {
            ++width;
         }
         prefix = (short)(suffix & 0xFF);
      }
      // Flushes the last pending string and then the end-of-information code, clear + 1.
      packer.writeBits(prefix, width);
      packer.writeBits(clear + 1, width);
      // Counts blockPos bytes plus one more while bitsLeft is below 8; these are written as a
      // final sub-block, followed by the zero terminator.
      final int n = packer.blockPos + (packer.bitsLeft < 8 ? 1 : 0);
      if (n > 0) {
         output.write(n);
         output.write(packer.block, 0, n);
      }
      output.write(0);
   }

   private static int find(final CodeTable table, final short prefix, final byte suffix) {
      int hash = CodeTable.hash(prefix, suffix);
      int code;
      while ((code = table.hashTable[hash]) != -1) {
         if (table.pixelPrefix[code] == prefix && table.pixelSuffix[code] == suffix) {
            return code;
         }
         // Open addressing: on a mismatch it steps 2039 slots modulo 9973 until a match or an
         // empty (-1) slot.
         hash = (hash + 2039) % 9973;
      }
      return -1;
   }
}
