/*
 * Decodes a GIF held in one byte array with a cursor. read parses the header and optional global
 * palette, then walks the blocks until the trailer or the end of data. A graphic control extension
 * sets delay, disposal and transparency for the next image; each image descriptor calls readFrame,
 * which LZW-decodes its pixels, applies the previous frame's disposal to the shared canvas, paints
 * the new pixels and stores a snapshot Image with its delay. Because canvas, saved and the
 * last-frame fields carry over, frames are only correct in stream order.
 */
package app.gif;

import upload.ByteStream;

import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Image;

/**
 * GIF87a/89a reader. Every frame is returned at full screen size, composited over the frames
 * before it as their disposal methods ask; transparent pixels get alpha 0.
 */
public class GifDecoder {
   public int frameCount;
   private Vector frames = new Vector();
   private Vector delays = new Vector();
   private byte[] data;
   private int pos;
   private int width, height;
   /**
    * globalTable stays null without a global palette; canvas is the full-screen ARGB buffer shared
    * by all frames; saved is the snapshot used by disposal 3.
    */
   private int[] globalTable, canvas, saved;
   private int bgColor;
   private int delay, dispose, transIndex;
   private boolean transparency;
   /**
    * Disposal method, fill colour and rectangle of the frame painted last, applied when the next
    * frame starts.
    */
   private int lastDispose, lastColor, lx, ly, lw, lh;
   /**
    * One data sub-block; its length byte caps it at 255 bytes.
    */
   private byte[] block = new byte[256];

   /**
    * Returns 0 when at least one frame was read, 1 for a format error and 2 when the stream
    * cannot be read.
    */
   public int read(final InputStream is) {
      try {
         // Input goes through ByteStream; an IOException there gives 2.
         data = new ByteStream(4096, is, false).data;
      } catch (IOException e) {
         return 2;
      }
      // 13 bytes cover the 6-byte signature and the 7-byte screen descriptor; only "GIF" is
      // checked, not the version.
      if (data.length < 13 || data[0] != 'G' || data[1] != 'I' || data[2] != 'F') {
         return 1;
      }
      pos = 6;
      width = readShort();
      height = readShort();
      final int packed = read();
      final int bgIndex = read();
      // Pixel aspect ratio, unused.
      read();
      if ((packed & 0x80) != 0) {
         // The low 3 bits give 2^(n+1) entries: 0 gives 2, 7 gives 256.
         globalTable = readColorTable(2 << (packed & 7));
         bgColor = globalTable[bgIndex];
      }
      canvas = new int[width * height];
      int code;
      // Stops at the trailer 0x3B or when read returns -1 at the end of data; bytes that are
      // neither 0x2C nor 0x21 are passed over.
      while ((code = read()) != -1 && code != 0x3B) {
         if (code == 0x2C) {
            readFrame();
         } else if (code == 0x21) {
            // The 0xF9 body is read as block size, flags, a delay in hundredths of a second (5
            // becomes 50 ms), the transparent index and the terminator; disposal sits in flag bits
            // 2 to 4.
            if (read() == 0xF9) {
               read();
               final int flags = read();
               dispose = (flags & 0x1C) >> 2;
               transparency = (flags & 1) != 0;
               delay = readShort() * 10;
               transIndex = read();
               read();
            } else {
               // Any other extension is consumed sub-block by sub-block up to its zero terminator.
               skipBlocks();
            }
         }
      }
      frameCount = frames.size();
      return frameCount == 0 ? 1 : 0;
   }

   public int getFrameCount() {
      return frameCount;
   }

   public Image getFrame(final int n) {
      // n must be below frameCount.
      return (Image)frames.elementAt(n);
   }

   public Image frame(final int n) {
      return getFrame(n);
   }

   /**
    * Milliseconds.
    */
   public int delay(final int n) {
      return ((Integer)delays.elementAt(n)).intValue();
   }

   private void readFrame() {
      final int ix = readShort(), iy = readShort(), iw = readShort(), ih = readShort();
      final int packed = read();
      final boolean interlace = (packed & 0x40) != 0;
      // A local palette applies to this frame only; later frames fall back to globalTable.
      final int[] table = (packed & 0x80) != 0 ? readColorTable(2 << (packed & 7)) : globalTable;
      final byte[] pixels = decodePixels(iw * ih);
      // undo the previous frame as its disposal method asks
      if (lastDispose == 2) {
         for (int y = ly; y < ly + lh && y < height; ++y) {
            for (int x = lx; x < lx + lw && x < width; ++x) {
               canvas[y * width + x] = lastColor;
            }
         }
      } else if (lastDispose == 3 && saved != null) {
         System.arraycopy(saved, 0, canvas, 0, canvas.length);
      }
      // The snapshot is taken before painting, so the next frame can roll back to the canvas as it
      // stood before this one.
      if (dispose == 3) {
         saved = new int[canvas.length];
         System.arraycopy(canvas, 0, saved, 0, canvas.length);
      }
      // interlaced rows come in four passes: every 8th from 0, every 8th from 4, every 4th from
      // 2, every 2nd from 1
      int pass = 1, step = 8, line = 0;
      for (int i = 0; i < ih; ++i) {
         int row = i;
         if (interlace) {
            // The loop also steps over passes that have no rows. With ih 5 the rows come as 0, 4,
            // 2, 1, 3; with ih 2 passes 2 and 3 are empty, giving 0, 1.
            while (line >= ih) {
               ++pass;
               line = pass == 2 ? 4 : pass == 3 ? 2 : 1;
               step = pass == 2 ? 8 : pass == 3 ? 4 : 2;
            }
            row = line;
            line += step;
         }
         row += iy;
         // Rows below the screen are dropped, and end clips columns at the right edge.
         if (row < height) {
            final int k = row * width;
            int dx = k + ix;
            final int end = Math.min(dx + iw, k + width);
            for (int sx = i * iw; dx < end; ++dx, ++sx) {
               final int index = pixels[sx] & 0xFF;
               // Transparent indexes leave the canvas pixel as it was, so earlier frames show
               // through.
               if (!transparency || index != transIndex) {
                  canvas[dx] = table[index];
               }
            }
         }
      }
      frames.addElement(Image.createRGBImage(canvas, width, height, true));
      delays.addElement(new Integer(delay));
      lastDispose = dispose;
      // 0 here has alpha 0.
      lastColor = transparency ? 0 : bgColor;
      lx = ix;
      ly = iy;
      lw = iw;
      lh = ih;
      // Resetting gives a frame without its own control extension no delay, no disposal and no
      // transparency.
      dispose = 0;
      transparency = false;
      delay = 0;
   }

   /**
    * LZW decoding with codes from 3 to 12 bits. Pixels missing from a short stream stay 0.
    */
   private byte[] decodePixels(final int count) {
      final int dataSize = read();
      // clear is the reset code, clear + 1 ends the data, and new table entries start at clear +
      // 2.
      final int clear = 1 << dataSize;
      final short[] prefix = new short[4096];
      final byte[] suffix = new byte[4096];
      // One more than the table size, for the longest string plus the extra first byte.
      final byte[] stack = new byte[4097];
      final byte[] pixels = new byte[count];
      for (int c = 0; c < clear; ++c) {
         suffix[c] = (byte)c;
      }
      // old is -1 right after a clear, when the next code must be a literal.
      int codeSize = dataSize + 1, mask = (1 << codeSize) - 1, avail = clear + 2, old = -1, first = 0;
      int datum = 0, bits = 0, left = 0, bi = 0, top = 0, pi = 0;
      while (pi < count) {
         if (top == 0) {
            // Bytes are added above the pending bits, so codes are taken least significant bit
            // first.
            if (bits < codeSize) {
               if (left == 0) {
                  if ((left = readBlock()) <= 0) {
                     break;
                  }
                  bi = 0;
               }
               datum |= (block[bi++] & 0xFF) << bits;
               bits += 8;
               --left;
               continue;
            }
            int code = datum & mask;
            datum >>= codeSize;
            bits -= codeSize;
            // A code past the next free slot, or the end code, ends decoding; the remaining pixels
            // stay 0.
            if (code > avail || code == clear + 1) {
               break;
            }
            if (code == clear) {
               codeSize = dataSize + 1;
               mask = (1 << codeSize) - 1;
               avail = clear + 2;
               old = -1;
               continue;
            }
            // The first code after a clear has no predecessor, so it adds no table entry.
            if (old == -1) {
               stack[top++] = suffix[code];
               old = first = code;
               continue;
            }
            final int in = code;
            // A code equal to avail is not in the table yet; it stands for the previous string
            // plus that string's first byte.
            if (code == avail) {
               stack[top++] = (byte)first;
               code = old;
            }
            // Walks the prefix chain, pushing suffixes so the stack pops them in order; codes up
            // to clear are roots.
            while (code > clear) {
               stack[top++] = suffix[code];
               code = prefix[code];
            }
            first = suffix[code] & 0xFF;
            stack[top++] = (byte)first;
            // Once 4096 entries exist, none are added until the next clear code.
            if (avail < 4096) {
               prefix[avail] = (short)old;
               suffix[avail] = (byte)first;
               ++avail;
               // avail reaching mask + 1 means the codes need one more bit: mask 7 with avail 8
               // becomes codeSize 4 and mask 15. Growth stops at 12 bits.
               if ((avail & mask) == 0 && avail < 4096) {
                  ++codeSize;
                  mask += avail;
               }
            }
            old = in;
         }
         pixels[pi++] = stack[--top];
      }
      // Any data left in this image, up to the zero terminator, is skipped so the block loop
      // resumes at the next block.
      skipBlocks();
      return pixels;
   }

   private int[] readColorTable(final int size) {
      // Always 256 slots, so any byte index lands inside the table; slots past size stay 0.
      final int[] table = new int[256];
      for (int i = 0; i < size; ++i) {
         table[i] = 0xFF000000 | read() << 16 | read() << 8 | read();
      }
      return table;
   }

   private int readBlock() {
      final int size = read();
      for (int i = 0; i < size; ++i) {
         block[i] = (byte)read();
      }
      return size;
   }

   private void skipBlocks() {
      while (readBlock() > 0) {
      }
   }

   private int read() {
      return pos < data.length ? data[pos++] & 0xFF : -1;
   }

   private int readShort() {
      // Little-endian, as GIF stores all 16-bit fields.
      return read() | read() << 8;
   }
}
