package unnamed;

import java.util.zip.DataFormatException;

/**
 * Decoding state of an InflateStream. The host's java.util.zip inflater decodes into window;
 * pending bytes from pendingPos on are then moved out by InflateStream.flushOutput. Results are
 * zlib codes: 0 progress, 1 stream end, 2 dictionary needed, -3 data error, -5 no progress.
 */
public final class InflateState {
    /**
     * 32 KB, the largest deflate window. Each decode step fills at most this much.
     */
    public byte[] window = new byte[0x8000];
    public int pending;
    public int pendingPos;
    /** 0 for raw deflate, 1 with the zlib header and trailer. */
    public int wrap;
    private byte[] input = new byte[4096];
    private java.util.zip.Inflater inflater;

    /**
     * A negative bits value asks for raw deflate.
     */
    public final int init(InflateStream z, int wbits, int bits) {
        wrap = bits < 0 ? 0 : 1;
        inflater = new java.util.zip.Inflater(wrap == 0);
        return 0;
    }

    public final int inflate(InflateStream z, int flush) {
        int ret = -5;
        try {
            while (z.outputAvail > 0) {
                if (pending == 0) {
                    if (inflater.finished()) {
                        return 1;
                    }
                    if (inflater.needsDictionary()) {
                        return 2;
                    }
                    if (inflater.needsInput()) {
                        int n = z.read(input, 0, input.length);
                        // With no input and nothing moved, the result stays -5.
                        if (n == 0) {
                            break;
                        }
                        inflater.setInput(input, 0, n);
                    }
                    // The window is reused from its start, so the read position goes back to 0
                    // before decoding.
                    pendingPos = 0;
                    pending = inflater.inflate(window, 0, window.length);
                }
                z.flushOutput();
                ret = 0;
            }
        } catch (DataFormatException e) {
            // Bytes already moved out stay with the caller.
            return -3;
        }
        // Stream end is reported only after every decoded byte has been moved out.
        return inflater.finished() && pending == 0 ? 1 : ret;
    }

    public final int end() {
        inflater.end();
        return 0;
    }
}
