package app.gif;

import java.io.IOException;
import java.io.OutputStream;

import javax.microedition.lcdui.Image;

/**
 * Animated GIF89a writer. Call start, then the setters, then addFrame for each frame and finish.
 * The first frame sets the screen size and the global palette; later frames carry their own.
 */
public class GifEncoder {
   private OutputStream out;
   private boolean firstFrame = true;
   private boolean hasTransparent = false;
   private int transparent;
   private int delay = 0;
   private int repeat = -1;
   private int sample = 10;

   /**
    * Writes only the header; the screen descriptor follows with the first frame.
    */
   public boolean start(final OutputStream os) {
      out = os;
      try {
         out.write("GIF89a".getBytes());
      } catch (IOException e) {
         return false;
      }
      return true;
   }

   /**
    * quality is a percentage; 100 learns from every pixel, lower values sample up to every 30th.
    */
   public void setQuality(final int quality) {
      // quality 50 gives 30 - 1450 / 100 = 16, so one pixel in 16 is learned from.
      sample = quality >= 100 ? 1 : quality <= 0 ? 30 : 30 - quality * 29 / 100;
   }

   /**
    * Milliseconds; GIF stores hundredths of a second.
    */
   public void setDelay(final int ms) {
      // Rounds to the nearest hundredth: 104 ms is stored as 10.
      delay = (ms + 5) / 10;
   }

   /**
    * 0 loops forever; -1, the default, writes no loop extension.
    */
   public void setRepeat(final int iter) {
      repeat = iter;
   }

   /**
    * Pixels of this colour (alpha ignored) are written as transparent.
    */
   public void setTransparent(final int argb) {
      transparent = argb & 0xFFFFFF;
      hasTransparent = true;
   }

   public boolean addFrame(final Image image) {
      final int w = image.getWidth();
      final int h = image.getHeight();
      final int[] argb = new int[w * h];
      image.getRGB(argb, 0, w, 0, 0, w, h);
      final byte[] rgb = new byte[argb.length * 3];
      for (int i = 0, k = 0; i < argb.length; ++i) {
         rgb[k++] = (byte)(argb[i] >> 16);
         rgb[k++] = (byte)(argb[i] >> 8);
         rgb[k++] = (byte)argb[i];
      }
      final ColorQuantizer nq = new ColorQuantizer(rgb, rgb.length, sample);
      nq.learn();
      nq.unbiasNetwork();
      nq.buildNetIndex();
      final byte[] indexed = new byte[argb.length];
      for (int i = 0, k = 0; i < indexed.length; ++i, k += 3) {
         indexed[i] = (byte)nq.map(rgb[k] & 0xFF, rgb[k + 1] & 0xFF, rgb[k + 2] & 0xFF);
      }
      // The palette index nearest to the transparent colour, or 0 when there is none.
      final int transIndex = hasTransparent ? nq.map(transparent >> 16, transparent >> 8 & 0xFF, transparent & 0xFF) : 0;
      try {
         if (firstFrame) {
            // logical screen descriptor with a 256-entry global palette
            new GifImageDescriptor((short)w, (short)h, 256).writeTo(out);
            out.write(nq.getColorTable());
            if (repeat >= 0) {
               // NETSCAPE2.0 application extension. The loop count follows in the sub-block.
               out.write(new byte[] { 0x21, (byte)0xFF, 11, 'N', 'E', 'T', 'S', 'C', 'A', 'P', 'E', '2', '.', '0', 3, 1 });
               BitPacker.writeShort(out, (short)repeat);
               out.write(0);
            }
         }
         // graphic control extension: disposal 2 (restore to background) when transparent
         out.write(0x21);
         out.write(0xF9);
         out.write(4);
         // 9 is disposal 2 (binary 010 in bits 2..4, so 8) plus the transparency flag 1.
         out.write(hasTransparent ? 9 : 0);
         BitPacker.writeShort(out, (short)delay);
         out.write(transIndex);
         out.write(0);
         // image descriptor; frames after the first carry a local palette
         out.write(0x2C);
         BitPacker.writeShort(out, (short)0);
         BitPacker.writeShort(out, (short)0);
         BitPacker.writeShort(out, (short)w);
         BitPacker.writeShort(out, (short)h);
         if (firstFrame) {
            // 0 means no local palette, so the first frame uses the global one.
            out.write(0);
         } else {
            // 0x87 is the local palette flag with size field 7, that is 256 entries.
            out.write(0x87);
            out.write(nq.getColorTable());
         }
         // The minimum code size is 8 because the indices cover the full 256 colours.
         new LzwEncoder(w, h, indexed, 8).encode(out);
         firstFrame = false;
      } catch (IOException e) {
         return false;
      }
      return true;
   }

   public boolean finish() {
      try {
         out.write(0x3B);
         out.flush();
      } catch (IOException e) {
         return false;
      }
      return true;
   }
}
