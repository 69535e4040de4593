package upload;

import java.io.IOException;
import java.io.InputStream;

/**
 * The whole content of an input stream held in memory, with a read position.
 * Used by the paint editor (Main.L, app.image.TextViewer) and by the file manager
 * (unnamed.FileViewer, ByteFileReader, Colors, FileOps), which name some members differently;
 * such members carry both names.
 */
public class ByteStream {

    // The bytes read; data.length == size
    public byte[] data;
    // Read position, a byte offset into data
    public int cursor;
    // Number of bytes held
    public int size;
    // Reads stop here
    public int limit;

    private InputStream in;

    /**
     * Reads the stream to its end. bufSize is the first size of the buffer, which grows as
     * needed. The flag is not used: the whole stream is always read.
     *
     * @throws IOException if in is null (a missing resource) or cannot be read
     */
    public ByteStream(int bufSize, InputStream in, boolean flag) throws IOException {
        if (in == null) {
            throw new IOException("no stream");
        }
        this.in = in;
        // bufSize must be at least 1, because doubling a length of 0 leaves it 0.
        data = new byte[bufSize];
        int n;
        // Reads into the free tail of data. The buffer grows as soon as it is full, so read never
        // gets a zero length and the loop always ends at -1.
        while ((n = in.read(data, size, data.length - size)) != -1) {
            size += n;
            if (size == data.length) {
                // With bufSize 4096, the 4097th byte goes into an 8192-byte array.
                byte[] grown = new byte[size * 2];
                System.arraycopy(data, 0, grown, 0, size);
                data = grown;
            }
        }
        // Trimmed so that data.length == size and no unused tail is kept.
        byte[] exact = new byte[size];
        System.arraycopy(data, 0, exact, 0, size);
        data = exact;
        // limit is set only here and in replace, and always to the end of the data.
        limit = size;
    }

    /**
     * Skips a UTF-8 byte order mark (EF BB BF) at the start.
     *
     * @return true if the stream starts with one
     */
    public boolean checkBOM() {
        if (size >= 3 && data[0] == (byte) 0xEF && data[1] == (byte) 0xBB && data[2] == (byte) 0xBF) {
            // This sets the read position to 3 from wherever it was, so it is meant for the start
            // of the data.
            cursor = 3;
            return true;
        }
        return false;
    }

    public boolean checkBom() {
        return checkBOM();
    }

    public boolean hasBom() {
        return checkBOM();
    }

    public int available() {
        return limit - cursor;
    }

    /**
     * Reads one UTF-8 encoded char, or '\uffff' at the end.
     */
    public char readChar() {
        if (cursor >= limit) {
            return '\uffff';
        }
        int n = Encoding.utf8Length(data[cursor]);
        // A sequence cut off by limit is decoded from the bytes that remain.
        if (cursor + n > limit) {
            n = limit - cursor;
        }
        char c = Encoding.utf8Char(data, cursor, n);
        cursor += n;
        return c;
    }

    public char readCharUTF() {
        return readChar();
    }

    /**
     * Copies bytes from the read position into b and moves past them.
     *
     * @return the number of bytes copied
     */
    public int read(byte[] b) {
        int n = Math.min(b.length, limit - cursor);
        System.arraycopy(data, cursor, b, 0, n);
        cursor += n;
        return n;
    }

    public void seek(int pos) {
        cursor = pos;
    }

    public int tell() throws IOException {
        return cursor;
    }

    public int position() throws IOException {
        return cursor;
    }

    public int getCapacity() {
        return size;
    }

    public int length() {
        return size;
    }

    /**
     * Searches for pattern from the byte after the read position, so a repeated search moves on
     * to the next match.
     *
     * @return true if found; the read position is then the start of the match
     */
    public boolean poisk(byte[] pattern) {
        // The scan starts one byte past the read position, so a match at the read position itself,
        // for example at 0 on a fresh stream, is not found.
        for (int i = cursor + 1; i + pattern.length <= limit; i++) {
            int j = 0;
            while (j < pattern.length && data[i + j] == pattern[j]) {
                j++;
            }
            if (j == pattern.length) {
                cursor = i;
                return true;
            }
        }
        return false;
    }

    public boolean find(byte[] pattern) {
        return poisk(pattern);
    }

    /**
     * Replaces len bytes at start with bytes, which may have another length.
     */
    public void replace(int start, int len, byte[] bytes) {
        // With size 10, replace(2, 3, four bytes) makes 11 bytes: bytes 5..9 move to 6..10.
        byte[] res = new byte[size - len + bytes.length];
        System.arraycopy(data, 0, res, 0, start);
        System.arraycopy(bytes, 0, res, start, bytes.length);
        System.arraycopy(data, start + len, res, start + bytes.length, size - start - len);
        data = res;
        // The read position is left where it was, even if it now lies past the new end.
        limit = size = res.length;
    }

    public void close() throws IOException {
        // Closes the stream given to the constructor, which was already read to its end.
        in.close();
    }
}
