/*
 * Fixed-size byte buffer that encoders fill with little-endian or big-endian shorts, raw bytes and
 * packed bit fields, and that callers then drain with readTo. Bits gather least-significant first
 * in bitBuf and go out two bytes at a time, and flushBits writes out whatever remains. No bounds
 * checks are made, so writing past the capacity given to the constructor throws.
 */
package unnamed;

public class BitBuffer {

    public byte[] buffer;
    public int bitCount;
    public int bitBuf;
    public int writePos;
    public int readPos;

    public BitBuffer() { this(4096); }
    public BitBuffer(int maxSize) { buffer = new byte[maxSize]; }

    public final void reset() {
        bitBuf = 0;
        bitCount = 0;
        writePos = 0;
        readPos = 0;
    }

    public final void writeShort(int value) {
        buffer[writePos++] = (byte) value;
        buffer[writePos++] = (byte) (value >> 8);
    }

    public final void writeBytes(byte[] data, int offset, int length) {
        System.arraycopy(data, offset, buffer, writePos, length);
        writePos += length;
    }

    public final void flushBits() {
        if (bitCount > 0) {
            buffer[writePos++] = (byte) bitBuf;
            if (bitCount > 8) {
                buffer[writePos++] = (byte) (bitBuf >>> 8);
            }
        }
        bitBuf = 0;
        bitCount = 0;
    }

    public final void writeBits(int value, int numBits) {
        // value is not masked, so it must fit in numBits. Example: with 10 bits pending, writing 9
        // more gives 19, so two bytes go out and 3 bits remain.
        bitBuf |= value << bitCount;
        bitCount += numBits;
        if (bitCount >= 16) {
            buffer[writePos++] = (byte) bitBuf;
            buffer[writePos++] = (byte) (bitBuf >>> 8);
            bitBuf >>>= 16;
            bitCount -= 16;
        }
    }

    public final void writeShortBE(int value) {
        buffer[writePos++] = (byte) (value >> 8);
        buffer[writePos++] = (byte) (value);
    }

    public final boolean isEmpty() {
        if (writePos == 0) return true;
        return false;
    }

    public final int readTo(byte[] data, int offset, int length) {
        if (bitCount >= 8) {
            buffer[writePos++] = (byte) bitBuf;
            bitBuf >>>= 8;
            bitCount -= 8;
        }
        // Draining everything resets both positions to 0 so the array is reused; a request exactly
        // equal to the remainder takes the else branch and leaves them unreset.
        if (length > writePos - readPos) {
            length = (writePos - readPos);
            System.arraycopy(buffer, readPos, data, offset, length);
            readPos = 0;
            writePos = 0;
        } else {
            System.arraycopy(buffer, readPos, data, offset, length);
            readPos += length;
        }
        return length;
    }
}
