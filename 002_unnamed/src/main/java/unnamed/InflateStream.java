/*
 * Decompression stream shared with InflateState. The caller sets the input fields inputBuffer,
 * inputPos and inputAvail and the output fields outputBuffer, outputPos and outputAvail. It calls
 * init, then inflate repeatedly, then end. init makes a fresh InflateState; inflate and end return
 * -2 when no state exists, and end drops the state, so a new init is needed. read and flushOutput
 * move bytes between these buffers and the state, advancing positions and totals.
 */
package unnamed;

public final class InflateStream {
    public byte[] inputBuffer;
    public int inputPos;
    public int inputAvail;
    public long totalIn;
    public byte[] outputBuffer;
    public int outputPos;
    public int outputAvail;
    public long totalOut;
    public InflateState state;
    public long checksum;
    public Adler32Checksum adler = new Adler32Checksum();

    public final int init(int wbits) {
        // The 15 is passed on with nowrap false, so state.init receives it unnegated.
        return initWithBits(wbits, 15);
    }

    private int initWithBits(int wbits, int bits) {
        return initWithFlags(wbits, bits, false);
    }

    private int initWithFlags(int wbits, int bits, boolean nowrap) {
        this.state = new InflateState();
        // Tells InflateState about nowrap by negating the bit count.
        int bits2 = nowrap ? -bits : bits;
        return this.state.init(this, wbits, bits2);
    }

    public final int inflate(int flush) {
        if (this.state == null) {
            return -2;
        }
        return this.state.inflate(this, flush);
    }

    public final int end() {
        if (this.state == null) {
            return -2;
        }
        int ret = this.state.end();
        this.state = null;
        return ret;
    }

    public final void flushOutput() {
        // Copies min(pending, outputAvail) bytes; for example, 300 pending with 100 free copies
        // 100 and leaves 200 pending, with pendingPos moved on by 100.
        int len = this.state.pending;
        if (len > this.outputAvail) {
            len = this.outputAvail;
        }
        if (len == 0) {
            return;
        }
        // Prints the offsets when the copy would fall outside either array; the arraycopy below
        // still runs and throws in that case.
        if (this.state.window.length <= this.state.pendingPos || this.outputBuffer.length <= this.outputPos || this.state.window.length < this.state.pendingPos + len || this.outputBuffer.length < this.outputPos + len) {
            System.out.println(new StringBuffer().append(this.state.window.length).append(", ").append(this.state.pendingPos).append(", ").append(this.outputBuffer.length).append(", ").append(this.outputPos).append(", ").append(len).toString());
            System.out.println(new StringBuffer().append("avail_out=").append(this.outputAvail).toString());
        }
        System.arraycopy(this.state.window, this.state.pendingPos, this.outputBuffer, this.outputPos, len);
        this.outputPos += len;
        this.state.pendingPos += len;
        this.totalOut += len;
        this.outputAvail -= len;
        this.state.pending -= len;
        // Once the pending bytes are drained, copying starts again from the window start.
        if (this.state.pending == 0) {
            this.state.pendingPos = 0;
        }
    }

    public final int read(byte[] buffer, int start, int size) {
        int len = this.inputAvail;
        // Takes at most size bytes and returns 0 when there is no input or size is 0, without
        // touching the state.
        if (len > size) {
            len = size;
        }
        if (len == 0) {
            return 0;
        }
        this.inputAvail -= len;
        if (this.state.wrap == 0) {
            // The checksum covers the bytes only when state.wrap is 0, and it is updated before
            // inputPos moves past them.
            this.checksum = Adler32Checksum.update(this.checksum, this.inputBuffer, this.inputPos, len);
        }
        System.arraycopy(this.inputBuffer, this.inputPos, buffer, start, len);
        this.inputPos += len;
        this.totalIn += len;
        return len;
    }
}
