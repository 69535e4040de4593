/*
 * Writes seven bytes: width and height little-endian, a packed flags byte, then two zero bytes.
 */
package app.gif;

import java.io.IOException;
import java.io.OutputStream;

class GifImageDescriptor {
   private short width;
   private short height;
   private byte flags;
   private byte reserved1;
   private byte reserved2;

   public GifImageDescriptor(short w, short h, int size) {
      width = w;
      height = h;
      // The low three bits hold bitsNeeded(size) - 1 and bits 4 to 7 are all set, so size 256
      // gives 0xF7.
      flags |= (byte)((BitPacker.bitsNeeded(size) - 1) & 0x07);
      flags |= 0x80;
      flags |= 0x70;
      reserved1 = 0;
      reserved2 = 0;
   }

   public final void writeTo(final OutputStream output) throws IOException {
      BitPacker.writeShort(output, width);
      BitPacker.writeShort(output, height);
      output.write(flags);
      output.write(0);
      output.write(0);
   }

   GifImageDescriptor() {}
}
