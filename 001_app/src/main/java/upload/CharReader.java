package upload;

import java.io.UnsupportedEncodingException;

/**
 * Reads chars forward and backward from a ByteStream's read position in "UTF-8" or
 * "windows-1251". Both directions return '\uffff' at the end they reach.
 */
public class CharReader {

    private ByteStream stream;
    private boolean utf8;

    public CharReader(ByteStream stream, String enc) throws UnsupportedEncodingException {
        this.stream = stream;
        utf8 = Encoding.isUtf8(enc);
    }

    public char readChar() {
        if (utf8) {
            return stream.readChar();
        }
        if (stream.cursor >= stream.limit) {
            return '\uffff';
        }
        // windows-1251 has exactly one byte per char.
        return Encoding.cp1251Char(stream.data[stream.cursor++]);
    }

    /**
     * Steps back over one char and returns it; the read position is left at its first byte.
     */
    public char readCharBack() {
        if (stream.cursor <= 0) {
            return '\uffff';
        }
        // For UTF-8, the loop walks back over at most three continuation bytes and never past 0.
        // With a 3-byte char at 5..7 and the read position at 8, it stops at lead byte 5.
        int pos = stream.cursor - 1;
        if (!utf8) {
            stream.cursor = pos;
            return Encoding.cp1251Char(stream.data[pos]);
        }
        // UTF-8 continuation bytes are 10xxxxxx; a sequence has at most three of them
        while (pos > 0 && stream.cursor - pos < 4 && (stream.data[pos] & 0xC0) == 0x80) {
            pos--;
        }
        stream.cursor = pos;
        // readChar moves past the char, so the position is set back to its first byte.
        char c = stream.readChar();
        stream.cursor = pos;
        return c;
    }

    public int next() {
        // The char is widened to int, so the end gives 0xFFFF, not -1.
        return readChar();
    }

    public int prev() {
        return readCharBack();
    }
}
