/*
 * Loads a bitmap font from a stream, then draws and measures text with it. Each constructor reads
 * a little-endian header with the glyph height and two colours, then one advance width per
 * character code from 32 to 255, then a length-prefixed image holding every glyph. Codes are laid
 * out left to right in rows no wider than 200 pixels, and each cell origin is stored in xOffsets
 * and yOffsets. Drawing clips the Graphics to one cell at a time and draws the whole image shifted
 * so that cell lands at the pen. SetColor and ChangeColor recolour glyphs by rebuilding the image.
 */
package app.font;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class BitmapFont
{
   private Image image = null;
   /**
    * Origin of each code's cell in the image, indexed by code 0 to 255; codes below 32 stay at 0.
    */
   private short[] xOffsets = null;
   private short[] yOffsets = null;
   /**
    * Advance width in pixels per code; 0 means the code is neither drawn nor counted.
    */
   private byte[] Advances = null;
   private InputStream  input;
   private byte fontHeight;
   /**
    * Colour the glyph pixels currently have, handed to ChangeColor as the colour to look for.
    */
   private int foreColor;
   private int backColor;

   /**
    * Reads two bytes little-endian, low byte first: bytes 01 34 give 0x3401.
    */
   private int readUnsignedShort() throws IOException
   {
      return ((input.read() & 0xFF) | ((input.read() & 0xFF) << 8 ));
   }

   /**
    * Reads two 16-bit halves, low half first: bytes 01 02 03 04 give 0x04030201.
    */
   private int readInt() throws IOException
   {
      return ((input.read() & 0xFF) | ((input.read() & 0xFF) << 8 )) | (((input.read() & 0xFF) | ((input.read() & 0xFF) << 8 )) << 16);
   }

   private byte readByte() throws IOException
   {
      return (byte)input.read();
   }


   public BitmapFont(String fileName, byte flag, boolean frameImage, byte fontSpace, boolean special) {
      try {
         try {
            xOffsets = new short[0x100];
            yOffsets = new short[0x100];
            Advances = new byte[0x100];

            short x = 0, y = 0;

            this.input = this.getClass().getResourceAsStream(fileName);
            // A header other than 0x3401 closes the stream and fails the load.
            if (readUnsignedShort() != 0x3401)
            {
               input.close();
               throw new Exception();
            }
            // Read only to move past its four bytes; the byte after the height is skipped the same
            // way.
            readInt();
            fontHeight = readByte();
            readByte();
            foreColor = readInt();
            backColor = readInt();

            // zero out the first 32 characters
            for (int i = 0; i < 32; i++)
            {
               xOffsets[i] = 0;
               yOffsets[i] = 0;
               Advances[i] = 0;
            }

            for (int i = 32; i < 256; i++) {
               byte n = readByte();
               // Wrap example: with every advance 8, codes 32 to 56 sit at x 0 to 192, and the
               // last one ends exactly at 200, which is allowed. Code 57 then starts a new row at
               // x 0, y fontHeight.
               if (x + n > 200){
                  x = 0;
                  y += fontHeight;
               }
               xOffsets[i] = x;
               yOffsets[i] = y;
               Advances[i] = n;
               x += n;
            }
            // The image bytes are length-prefixed, and readFully throws if the stream ends before
            // len bytes arrive.
            int len = readInt();
            byte[] image_data = new byte[len];
            new DataInputStream(input).readFully(image_data);
            input.close();
            image = Image.createImage(image_data, 0, image_data.length);
            // Background-coloured pixels become 0, which is fully transparent because ChangeColor
            // rebuilds the image with alpha.
            backColor = ChangeColor(0,backColor);
            return;
         }
         catch (final Exception ex)
         {
            // Every Exception and OutOfMemoryError becomes a bare Exception, passed out through
            // sneakyThrow so the constructor declares no checked exception.
            throw new Exception();
         }
         catch (final OutOfMemoryError e)
         {
            throw new Exception();
         }
      } catch (final Throwable thrown) {
         throw sneakyThrow(thrown);
      }
   }

   /**
    * Follows the same format and steps as the resource constructor, but reads from the caller's
    * stream and closes it once the image is read.
    */
   public BitmapFont(InputStream fileStream) {
      try {
         try {
            xOffsets = new short[256];
            yOffsets = new short[256];
            Advances = new byte[256];
            this.input = fileStream;
            if (readUnsignedShort() != 0x3401) {
               input.close();
               throw new Exception();
            }
            readInt();
            fontHeight = readByte();
            readByte();
            foreColor = readInt();
            backColor = readInt();

            // zero out the first 32 characters
            for (int i = 0; i < 32; i++) {
               xOffsets[i] = 0;
               yOffsets[i] = 0;
               Advances[i] = 0;
            }

            short x = 0, y = 0;
            for (int i = 32; i < 256; i++) {
               byte n = readByte();
               if (x + n > 200){
                  x = 0;
                  y += fontHeight;
               }
               xOffsets[i] = x;
               yOffsets[i] = y;
               Advances[i] = n;
               x += n;
            }
            int len = readInt();
            byte[] image_data = new byte[len];
            new DataInputStream(this.input).readFully(image_data);
            this.input.close();
            image = Image.createImage(image_data, 0, len);
            backColor = ChangeColor(0, backColor);
            return;
         } catch (final Exception ex) {
            throw new Exception();
         } catch (final OutOfMemoryError e) {
            throw new Exception();
         }
      } catch (final Throwable thrown) {
         throw sneakyThrow(thrown);
      }
   }

   public void SetColor(final int color)
   {
      // Glyphs take the colour's RGB fully opaque, as ChangeColor finds them by their low 24 bits.
      foreColor = ChangeColor(color | 0xFF000000, foreColor);
   }

   /**
    * Reads the image as one ARGB int per pixel. Each pixel exactly equal to oldcolor with alpha
    * forced opaque gets color, and the image is rebuilt with alpha processed. A pixel differing
    * from it in any bit is left alone. Each call allocates width times height ints.
    */
   public int ChangeColor(final int color, final int oldcolor)
   {
      int n = 0;
      final int target = oldcolor | 0xFF000000;
      final int width = image.getWidth();
      final int height = image.getHeight();
      final int[] rgbData = new int[width * height];
      image.getRGB(rgbData, 0, width, 0, 0, width, height);
      while (n < rgbData.length)
      {
         if (rgbData[n] == target)
         {
            rgbData[n] = color;
         }
         ++n;
      }
      image = Image.createRGBImage(rgbData, width, height, true);
      return color - -16777216;
   }

   /**
    * Each glyph is clipped to its cell, and the caller's clip is restored at the end. A char that
    * maps to 256 or above draws nothing, as in TextWidth.
    */
   public void DrawText(final Graphics graphics, int x, final int y, final String s)
   {
      final int[] clip = { graphics.getClipX(), graphics.getClipY(), graphics.getClipWidth(), graphics.getClipHeight() };
      for (int i = 0; i < s.length(); ++i)
      {
         final char original = s.charAt(i);
         char mapped;
         if (original == 'Ё')
         {
            mapped = '¨';
         }
         else
         {
            mapped = ((original == 'ё') ? '¸' : original);
         }
         // Codes above U+0400 move down by 0x350 to fit the 0..255 table, so U+0410 becomes U+00C0
         // (192).
         final char c = (mapped > '\u0400') ? ((char)(mapped - '\u0350')) : mapped;
         if (c < 256 && this.Advances[c] != 0)
         {
            // A glyph lying wholly left of 0 is not drawn, but the pen still advances so later
            // glyphs keep their places.
            if (x + this.Advances[c] >= 0)
            {
               graphics.setClip(x, y, this.Advances[c], fontHeight);
               // Offsetting the image by the cell position puts the glyph
               // at x, y.
               graphics.drawImage(this.image, x - this.xOffsets[c], y - this.yOffsets[c], Graphics.TOP | Graphics.LEFT);
            }
            x += this.Advances[c];
         }
      }
      graphics.setClip(clip[0], clip[1], clip[2], clip[3]);
   }

   /**
    * Draws size bytes starting at offset, each used directly as a code 0 to 255 with no remapping.
    * With reverseType the slice is first reordered by ReverceR2L into a new array starting at 0,
    * so the caller's array is left unchanged. With reverse2 the bytes are walked from last to
    * first.
    */
   public void DrawText(final Graphics graphics, int x, final int y, byte[] bArray, final int offset, final int size, final boolean reverse2, final boolean reverseType)
   {
      final int[] clip = { graphics.getClipX(), graphics.getClipY(), graphics.getClipWidth(), graphics.getClipHeight() };
      final int startOffset;
      final int byteStep;
      if (reverseType)
      {
         bArray = TextUtils.ReverceR2L(bArray, offset, size);
         startOffset = 0;
      }
      else
      {
         startOffset = offset;
      }
      int first, end;
      if (reverse2)
      {
         first = startOffset + size - 1;
         end = startOffset - 1;
         byteStep = -1;
      }
      else
      {
         first = startOffset;
         end = startOffset + size;
         byteStep = 1;
      }
      // Example: offset 2, size 3, reverse2 set and reverseType clear visits positions 4, 3, 2 and
      // stops at 1.
      for (int pos = first; pos != end; pos += byteStep)
      {
         int converted;
         if ((converted=bArray[pos]) < 0)
         {
            // Bytes are signed, so -1 becomes 255 before it indexes the table.
            converted += 256;
         }
         if (Advances[converted] != 0)
         {
            if (x + this.Advances[converted] >= 0)
            {
               graphics.setClip(x, y, this.Advances[converted], fontHeight);
               graphics.drawImage(this.image, x - this.xOffsets[converted], y - this.yOffsets[converted], Graphics.TOP | Graphics.LEFT);
            }
            x += this.Advances[converted];
         }
      }
      graphics.setClip(clip[0], clip[1], clip[2], clip[3]);
   }

   /**
    * Sums the advances of the first nn bytes from index 0, with no offset.
    */
   public int TextWidth(final byte[] bArray, final int nn)
   {
      int i = 0, val, width = 0;
      while (i < nn)
      {
         if ((val = bArray[i]) < 0)
            val += 256;
         width += Advances[val];
         ++i;
      }
      return width;
   }

   public int TextWidth(final String s)
   {
      int i = 0, val = 0;
      while (i < s.length())
      {
         char n = s.charAt(i);
         // Chars are mapped as in DrawText; those still above 255 count as char 0, whose advance is 0.
         if (n == 'Ё')
            n = '¨';
         else if (n == 'ё')
            n = '¸';
         if (n > '\u0400')
            n -= '\u0350';
         if (n > 255)
            n=0;
         val += Advances[n];
         ++i;
      }
      return val;
   }

   /**
    * Looks up the byte read as unsigned, so (byte)-56 reads as code 200.
    */
   public int CharWidth(final byte b)
   {
      int n;
      if ((n=b) < 0)
         n += 256;
      return Advances[n];
   }

   // rethrows a checked exception without declaring it
   @SuppressWarnings("unchecked")
   private static <T extends Throwable> RuntimeException sneakyThrow(final Throwable thrown) throws T
   {
      // The cast to T is unchecked, so the throwable leaves as it is. The RuntimeException return
      // type only lets callers write throw sneakyThrow(...).
      throw (T) thrown;
   }

}
