package unnamed;

/**
 * Compressing part of Deflater: the host's java.util.zip deflater makes the raw deflate blocks,
 * which are appended to the pending buffer; the Adler-32 of the input is kept here for the zlib
 * trailer.
 */
final class DeflaterEngine {

  int strategy;

  long totalIn;

  private final PendingBuffer pending;

  // Level 0 matches the level field of a new Deflater.
  private final java.util.zip.Deflater zip = new java.util.zip.Deflater(0, true);

  /**
   * Adler-32 starts at 1.
   */
  private long adler = 1L;

  DeflaterEngine(PendingBuffer pending) {
    this.pending = pending;
  }

  /**
   * strategy is passed to the host only here, so a change takes effect at the next reset.
   */
  void reset() {
    zip.reset();
    zip.setStrategy(strategy);
    totalIn = 0L;
    resetAdler();
  }

  int getAdler() {
    // The cast keeps the low 32 bits, which hold the whole checksum.
    return (int) adler;
  }

  void resetAdler() {
    adler = 1L;
  }

  boolean needsInput() {
    return zip.needsInput();
  }

  void setInput(byte[] buf, int off, int len) {
    // The checksum and count cover every byte handed to the host, in the order given.
    adler = Adler32Checksum.update(adler, buf, off, len);
    totalIn += len;
    zip.setInput(buf, off, len);
  }

  void setLevel(int level) {
    zip.setLevel(level);
  }

  /**
   * Returns false when no output was made: more input is needed, or the stream is complete.
   */
  boolean deflate(boolean flush, boolean finish) {
    if (finish) {
      zip.finish();
    }
    // The host writes whole bytes. Bits are left over only after Deflater's empty flush blocks,
    // so more empty static blocks (10 bits each) bring the stream back to a byte boundary.
    while ((pending.bitCount & 7) != 0) {
      pending.writeBits(2, 10);
    }
    pending.flushBits();
    // A call that only applies a new level gives no output, so calls repeat until there is
    // output, all input is taken or the stream is complete.
    int count;
    do {
      count = zip.deflate(pending.buffer, pending.writePos, pending.buffer.length - pending.writePos,
          flush ? java.util.zip.Deflater.SYNC_FLUSH : java.util.zip.Deflater.NO_FLUSH);
    } while (count == 0 && !(finish ? zip.finished() : zip.needsInput()));
    pending.writePos += count;
    return count > 0;
  }
}
