/*
 * Produces zlib-framed or raw deflate output from input given through setInput. Compression is
 * handed to DeflaterEngine, and bytes are staged in a shared PendingBuffer that deflate drains
 * into the caller's array. A mode word combines a state with flush and finish request bits. On the
 * first call of a wrapped stream, deflate writes the two-byte header, then loops between draining
 * and compressing until the output is full, more input is needed, or the stream has finished with
 * its Adler-32 trailer. Callers set input, call finish, then call deflate until finished returns
 * true.
 */
package unnamed;

public final class Deflater {

  private int level;

  private boolean noWrap;

  private PendingBuffer pending;

  private DeflaterEngine engine;

  /**
   * The low bits hold request flags (IS_SETDICT, IS_FLUSHING, IS_FINISHING), and bit 0x10 marks
   * that the header has been written. Each state constant therefore includes the flags it implies.
   */
  private int mode;

  public Deflater() {
    this(DEFAULT_COMPRESSION, false);
  }

  public Deflater(int level) {
    this(level, false);
  }

  public Deflater(int level, boolean noWrap) {
    if (level == DEFAULT_COMPRESSION) {
      level = 6;
    } else if (level < NO_COMPRESSION || level > BEST_COMPRESSION) {
      throw new IllegalArgumentException();
    }

    pending = new PendingBuffer();
    engine = new DeflaterEngine(pending);
    this.noWrap = noWrap;
    setStrategy(DEFAULT_STRATEGY);
    setLevel(level);
    reset();
  }

  public final void reset() {
    // Raw (noWrap) streams start in the busy state, so no header is ever written for them.
    mode = noWrap ? BUSY_STATE : INIT_STATE;
    pending.reset();
    engine.reset();
  }

  public final int getAdler() {
    return engine.getAdler();
  }

  public final int getBytesRead() {
    return (int) engine.totalIn;
  }

  public final void flush() {
    mode |= IS_FLUSHING;
  }

  public final void finish() {
    mode |= (IS_FLUSHING | IS_FINISHING);
  }

  public final boolean finished() {
    // Also waits for pending to empty, so the last output bytes have reached the caller.
    return (mode == FINISHED_STATE && pending.isEmpty());
  }

  public final boolean needsInput() {
    return engine.needsInput();
  }

  public final void setInput(byte[] buf, int off, int len) {
    if ((mode & IS_FINISHING) != 0) {
      throw new IllegalStateException("finish()/end() already called");
    }
    engine.setInput(buf, off, len);
  }

  public final void setLevel(int lvl) {
    if (lvl == DEFAULT_COMPRESSION) {
      lvl = 6;
    } else if (lvl < NO_COMPRESSION || lvl > BEST_COMPRESSION) {
      throw new IllegalArgumentException();
    }

    // The level is forwarded to the engine only when it actually changes.
    if (level != lvl) {
      level = lvl;
      engine.setLevel(lvl);
    }
  }

  private void setStrategy(int stgy) {
    if (stgy != DEFAULT_STRATEGY && stgy != FILTERED && stgy != HUFFMAN_ONLY) {
      throw new IllegalArgumentException();
    }
    engine.strategy = stgy;
  }

  public final int deflate(byte[] output, int offset, int length) {
    int origLength = length;

    if (mode == CLOSED_STATE) {
      throw new IllegalStateException("Deflater closed");
    }

    if (mode < BUSY_STATE) {
      // Output header: deflate method with a 32K window
      int header = 0x7800;
      // Maps level to the two-bit level field: level 6 gives 5 >> 1 = 2. Level 0 gives -1 and
      // level 9 gives 4, and both are clamped to 3.
      int level_flags = (level - 1) >> 1;
      if (level_flags < 0 || level_flags > 3) {
        level_flags = 3;
      }
      header = header | (level_flags << 6);
      if ((mode & IS_SETDICT) != 0) {
        header |= 0x20;
      }
      // Rounds the header up to a multiple of 31, as the zlib check requires. For level 6, 0x7880
      // = 30848 leaves remainder 3, and adding 28 gives 0x789C.
      header += 31 - (header % 31);

      pending.writeShortBE(header);
      if ((mode & IS_SETDICT) != 0) {
        int chksum = engine.getAdler();
        engine.resetAdler();
        pending.writeShortBE(chksum >> 16);
        pending.writeShortBE(chksum & 0xffff);
      }

      // Keeps any pending flush or finish request while marking the header as written.
      mode = (mode & (IS_FLUSHING | IS_FINISHING)) | BUSY_STATE;
    }

    for (;;) {
      int count = pending.readTo(output, offset, length);
      offset += count;
      length -= count;

      // Stops once the caller's array is full or the trailer has been drained.
      if (length == 0 || mode == FINISHED_STATE) {
        break;
      }

      if (!engine.deflate((mode & IS_FLUSHING) != 0,
                          (mode & IS_FINISHING) != 0)) {
        // A false result means the engine made no progress with its current input.
        if (mode == BUSY_STATE) {
          // We need more input now
          return origLength - length;
        } else if (mode == FLUSHING_STATE) {
          if (level != NO_COMPRESSION) {
            /* We have to supply some lookahead.  8 bit lookahead
             * are needed by the zlib inflater, and we must fill
             * the next byte, so that all bits are flushed.
             */
            int neededbits = 8 + ((-pending.bitCount) & 7);
            while (neededbits > 0) {
              /* write a static tree block consisting solely of
               * an EOF:
               */
              pending.writeBits(2, 10);
              neededbits -= 10;
            }
          }
          // Clears the flush request so later calls compress normally.
          mode = BUSY_STATE;
        } else if (mode == FINISHING_STATE) {
          pending.flushBits();
          // Compressed data is complete.  Write footer information if required.
          if (!noWrap) {
            int adler = engine.getAdler();
            pending.writeShortBE(adler >> 16);
            pending.writeShortBE(adler & 0xffff);
          }
          // finished() reports true only after the drain at the top of the loop has emptied
          // pending.
          mode = FINISHED_STATE;
        }
      }
    }
    return origLength - length;
  }

  public static final int DEFAULT_COMPRESSION = -1;

  public static final int NO_COMPRESSION = 0;

  public static final int BEST_COMPRESSION = 9;

  public static final int DEFAULT_STRATEGY = 0;

  public static final int FILTERED = 1;

  public static final int HUFFMAN_ONLY = 2;

  private static final int IS_SETDICT = 0x01;
  private static final int IS_FLUSHING = 0x04;
  private static final int IS_FINISHING = 0x08;

  private static final int INIT_STATE = 0x00;

  private static final int BUSY_STATE = 0x10;
  private static final int FLUSHING_STATE = 0x14;
  private static final int FINISHING_STATE = 0x1c;
  /**
   * FINISHING_STATE plus bit 0x02. It is reached at the end of the finishing branch in deflate.
   */
  private static final int FINISHED_STATE = 0x1e;
  private static final int CLOSED_STATE = 0x7f;

}
