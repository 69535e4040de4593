/*
 * Packs values least significant bit first into a 256-byte block, written out in 255-byte chunks
 * each preceded by the count 255. Also supplies a bit-count helper and a little-endian short
 * writer.
 */
package app.gif;

import java.io.IOException;
import java.io.OutputStream;

class BitPacker {
   OutputStream out;
   byte[] block;
   int blockPos;
   int bitsLeft;

   public BitPacker(final OutputStream output) {
      out = output;
      block = new byte[256];
      blockPos = 0;
      bitsLeft = 8;
   }

   /**
    * Fills the current byte from bit 8 - bitsLeft upward and splits a value across bytes when
    * needed. Writing 5 in 3 bits, then 10 in 4 bits, into a fresh byte gives 0x55 with one bit
    * left. A full block is written only at the start of the next call.
    */
   public final void writeBits(int value, int numBits) throws IOException {
      do {
         if (blockPos == 254 && bitsLeft == 0 || blockPos > 254) {
            out.write(255);
            out.write(block, 0, 255);
            block[0] = 0;
            blockPos = 0;
            bitsLeft = 8;
         }
         if (numBits <= bitsLeft) {
            block[blockPos] = (byte)(block[blockPos] | (value & (1 << numBits) - 1) << (8 - bitsLeft));
            bitsLeft -= numBits;
            numBits = 0;
         } else {
            block[blockPos] = (byte)(block[blockPos] | (value & (1 << bitsLeft) - 1) << (8 - bitsLeft));
            value >>= bitsLeft;
            numBits -= bitsLeft;
            ++blockPos;
            block[blockPos] = 0;
            bitsLeft = 8;
         }
      } while (numBits != 0);
   }

   BitPacker() {}

   /**
    * Bits needed for values 0 to n - 1, with 0 for n = 0: bitsNeeded(5) is 3 and bitsNeeded(256)
    * is 8.
    */
   public static byte bitsNeeded(int n) {
      if (n-- == 0) {
         return 0;
      }
      byte b = 1;
      while ((n >>= 1) != 0) {
         ++b;
      }
      return b;
   }

   public static void writeShort(final OutputStream output, final short value) throws IOException {
      output.write(value & 0xFF);
      output.write(value >> 8 & 0xFF);
   }
}
