/*
 * Reorders a byte string for right-to-left display. Non-positive bytes and punctuation (space
 * included) are reversed one at a time, while each run of positive bytes keeps its own order.
 */
package app.font;

public class TextUtils
{
   private static final boolean isPunctuation(final byte c)
   {
      return c == 32 || c == '"' || c == ',' || c == '.' || c == ':'|| c == ';' || c == '?';
   }


   /**
    * Example: X, ',', 'a', 'b' with X negative becomes 'a', 'b', ',', X. The comma leading the
    * positive run is peeled off and emitted singly after it.
    */
   public static final byte[] ReverceR2L(final byte[] str, int offset, int length)
   {
      byte[] buf = new byte[length];
      int srcCounter = (offset + length - 1), counterDst = 0;

      while( srcCounter >= offset )
      {
         if( str[ srcCounter ] <= 0 || isPunctuation( str[ srcCounter ] ) )
         {
            buf[(counterDst++)] = str[(srcCounter--)];
            continue;
         }

         int counterWord, n;

         for( counterWord = 0; (srcCounter - counterWord) >= offset && str[ srcCounter - counterWord] > 0; )
            counterWord++;

         srcCounter -= counterWord;

         // leading punctuation of the word stays in place
         for( ; counterWord > 0 && isPunctuation( str[ srcCounter + 1] ); )
         {
            counterWord--;
            srcCounter++;
         }

         n = 1;

         while( n <= counterWord )
            buf[(counterDst++)] = str[(srcCounter + n++)];
      }

      return buf;
   }
}
