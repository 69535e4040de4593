/*
 * Keeps an LZW string table of up to 4096 codes, each a prefix code plus a suffix byte, found
 * through an open-addressed hash of 9973 slots.
 */
package app.gif;

final class CodeTable {
   private short nextCode;
   byte[] pixelSuffix;
   short[] pixelPrefix;
   short[] hashTable;

   public CodeTable() {
      pixelSuffix = new byte[4096];
      pixelPrefix = new short[4096];
      hashTable = new short[9973];
   }

   /**
    * Collisions probe forward 2039 slots at a time modulo 9973. Once 4096 codes exist, 65535 is
    * returned and nothing is added.
    */
   public final int addEntry(final short prefix, final byte suffix) {
      if (nextCode >= 4096) {
         return 65535;
      }
      int hash = hash(prefix, suffix);
      while (hashTable[hash] != -1) {
         hash = (hash + 2039) % 9973;
      }
      hashTable[hash] = nextCode;
      pixelSuffix[nextCode] = suffix;
      pixelPrefix[nextCode] = ((prefix != -1) ? prefix : ((short)(-1)));
      return nextCode++;
   }

   /**
    * Clears the hash and adds (1 << size) + 2 root codes with prefix -1. Size 8 gives codes 0 to
    * 257, so the next code is 258.
    */
   public final void reset(final int size) {
      nextCode = 0;
      for (int i = 0; i < 9973; ++i) {
         hashTable[i] = -1;
      }
      for(int count = (1 << size) + 2, code = 0; code < count; ++code) {
         this.addEntry(((short)(-1)), ((byte)code));
      }
   }

   public static int hash(final short s, final byte b) {
      return (((short)(b << 8) ^ s) & 0xFFFF) % 9973;
   }
}
