/*
 * Compresses 8-bit pixel indices with variable-width LZW. The output is one code-size byte, then
 * data sub-blocks each led by their length, then a zero terminator. encode pulls pixels through
 * nextPixel and looks up prefix plus pixel in an open-addressed hash (hashKeys, hashCodes). On a
 * miss it emits the prefix through writeCode and adds the pair as a new code. writeCode packs
 * codes into bitBuffer, widens codes as they run out and passes full bytes to bufferByte.
 */
package app.gif;

import java.io.IOException;
import java.io.OutputStream;

final class LzwEncoder
{
   private int width, height, initCodeSize, remaining, pixelPos, codeSize, maxCode, initBits, clearCode, endCode, bitBuffer, bitCount, blockLen;
   private int maxBits = 12, maxTableSize = 4096, hashSize = 5003, nextCode = 0;
   private int masks[] = { 0, 1, 3, 7, 15, 31, 63, 127, 255, 511, 1023, 2047, 4095, 8191, 16383, 32767, 65535 };
   private byte[] block, pixels;
   private int[] hashKeys, hashCodes;
   private boolean clearPending = false;

   LzwEncoder(final int width, final int height, final byte[] pixels, final int colorDepth) {
      this.bitCount = 0; hashKeys = new int[ 5003 ]; hashCodes = new int[ 5003 ]; block = new byte[256];
      // The code size is at least 2, so colour depth 1 still gets clear code 4.
      this.bitBuffer = 0; this.width = width; this.height = height; this.pixels = pixels; this.initCodeSize = Math.max(2, colorDepth);
   }

   private void bufferByte(final byte byteBuffer, final OutputStream output) throws IOException {
      block[blockLen++] = byteBuffer;
      // Sub-blocks are cut at 254 data bytes; flushBlock writes each with its length byte first.
      if (blockLen >= 254) {
         flushBlock(output);
      }
   }

   private void clearHash(final int hashSize) {
      for (int i = 0; i < hashSize; ++i) {
         hashKeys[i] = -1;
      }
   }

   final void encode(final OutputStream output) throws IOException {
      int prefixCode = -1, hashSize, hashShift = 0;
      output.write(initCodeSize);
      remaining = width * height;
      pixelPos = 0;
      this.initBits = this.initCodeSize + 1;
      this.clearPending = false;
      this.codeSize = this.initBits;
      this.maxCode = (1 << this.codeSize) - 1;
      // For initCodeSize 8, codes start 9 bits wide, clear is 256, end is 257 and the first new
      // code is 258. The width grows once code 511 has been assigned.
      this.clearCode = 1 << this.initBits - 1;
      this.endCode = this.clearCode + 1;
      this.nextCode = this.clearCode + 2;
      this.blockLen = 0;
      prefixCode = this.nextPixel();

      // hashShift ends at 8 minus the four doublings from 5003 past 65536, so 4. That keeps pixel
      // << 4 XOR prefix below 4096 for pixels up to 255 and prefixes below 4096.
      for (int i = this.hashSize; i < 65536; i <<= 1) {
         ++hashShift;
      }
      hashShift = 8 - hashShift;
      hashSize = this.hashSize;
      clearHash(hashSize);

      this.writeCode(this.clearCode, output);
      int currentPixel;
      pixelLoop:
      while ((currentPixel = this.nextPixel()) != -1) {
         // One key holds both: the pixel above bit 12 and the prefix below.
         final int fcode = (currentPixel << this.maxBits) + prefixCode;
         int hash = (currentPixel << hashShift) ^ prefixCode;
         if (this.hashKeys[hash] == fcode) {
            prefixCode = this.hashCodes[hash];
         }
         else {
            // On collision the probe steps back by hashSize - hash, or 1 when hash is 0, wrapping
            // around, until the key or an empty slot (-1) turns up.
            if (this.hashKeys[hash] >= 0) {
               // secondary probe through the hash table
               int disp = hashSize - hash;
               if (hash == 0) {
                  disp = 1;
               }
               do {
                  if ((hash -= disp) < 0) {
                     hash += hashSize;
                  }
                  if (this.hashKeys[hash] == fcode) {
                     prefixCode = this.hashCodes[hash];
                     continue pixelLoop;
                  } }
               while (this.hashKeys[hash] >= 0);
            }
            this.writeCode(prefixCode, output);
            prefixCode = currentPixel;
            // Below 4096 codes the pair gets the next code. At 4096 the table is cleared and a
            // clear code written, after which writeCode resets the width.
            if (this.nextCode < this.maxTableSize) {
               this.hashCodes[hash] = this.nextCode++;
               this.hashKeys[hash] = fcode;
            } else {
               this.clearHash(hashSize);
               this.nextCode = clearCode + 2;
               this.clearPending = true;
               this.writeCode(this.clearCode, output);
            }
         }
      }
      this.writeCode(prefixCode, output);
      this.writeCode(this.endCode, output);
      output.write(0);
   }

   private void flushBlock(final OutputStream output) throws IOException {
      if (blockLen > 0) {
         output.write(blockLen);
         output.write(block, 0, blockLen);
         blockLen = 0;
      }
   }

   private int nextPixel() {
      if (this.remaining == 0) {
         return -1;
      }
      --this.remaining;
      return this.pixels[this.pixelPos++] & 0xFF;
   }

   private void writeCode(final int code, final OutputStream output) throws IOException {
      // Keeps only the bitCount pending bits, appends the code above them and emits whole bytes,
      // lowest first.
      this.bitBuffer &= this.masks[this.bitCount];
      if (this.bitCount > 0) {
         this.bitBuffer |= code << this.bitCount;
      } else {
         this.bitBuffer = code;
      }
      this.bitCount += this.codeSize;
      while (this.bitCount >= 8) {
         this.bufferByte((byte)this.bitBuffer, output);
         this.bitBuffer >>= 8;
         this.bitCount -= 8;
      }
      // The width check runs after the code is written, so a clear code still goes out at the old
      // width. At width 12 maxCode becomes 4096, so the width stops growing until clearPending
      // resets it to initBits.
      if (this.nextCode > this.maxCode || this.clearPending) {
         if (this.clearPending) {
            this.codeSize = this.initBits;
            this.maxCode = (1 << this.codeSize) - 1;
            this.clearPending = false;
         } else {
            ++this.codeSize;
            if (this.codeSize == this.maxBits) {
               this.maxCode = this.maxTableSize;
            } else {
               this.maxCode = (1 << this.codeSize) - 1;
            }
         }
      }
      // The end code flushes the last partial byte and then the pending sub-block.
      if (code == this.endCode) {
         while (this.bitCount > 0) {
            this.bufferByte((byte)this.bitBuffer, output);
            this.bitBuffer >>= 8;
            this.bitCount -= 8;
         }
         this.flushBlock(output);
      }
   }
}
