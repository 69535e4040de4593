/*
 * Converts between strings and bytes in UTF-8 or windows-1251; every public method passes the name
 * through isUtf8, so any other name throws UnsupportedEncodingException. decode, ByteStream and
 * CharReader share the helpers utf8Length, utf8Char and cp1251Char, which decode one char at a
 * time and report no malformed input.
 */
package upload;

import java.io.UnsupportedEncodingException;

/**
 * Text to bytes and back in "UTF-8" and "windows-1251".
 */
public class Encoding {

    // windows-1251 bytes 0x80..0xBF; 0xC0..0xFF are U+0410..U+044F; 0x98 is unassigned and
    // kept as U+0098
    private static final String CP1251 =
            "\u0402\u0403\u201A\u0453\u201E\u2026\u2020\u2021\u20AC\u2030\u0409\u2039\u040A\u040C\u040B\u040F"
          + "\u0452\u2018\u2019\u201C\u201D\u2022\u2013\u2014\u0098\u2122\u0459\u203A\u045A\u045C\u045B\u045F"
          + "\u00A0\u040E\u045E\u0408\u00A4\u0490\u00A6\u00A7\u0401\u00A9\u0404\u00AB\u00AC\u00AD\u00AE\u0407"
          + "\u00B0\u00B1\u0406\u0456\u0491\u00B5\u00B6\u00B7\u0451\u2116\u0454\u00BB\u0458\u0405\u0455\u0457";

    /**
     * @return true for "UTF-8", false for "windows-1251"
     */
    static boolean isUtf8(String enc) throws UnsupportedEncodingException {
        // Names are compared exactly, so "utf-8" is rejected.
        if (enc.equals("UTF-8")) {
            return true;
        }
        if (enc.equals("windows-1251")) {
            return false;
        }
        throw new UnsupportedEncodingException(enc);
    }

    // Length of the UTF-8 sequence that starts with byte b
    static int utf8Length(byte b) {
        // Any byte below 0xC0, a stray continuation byte included, counts as a one-byte sequence;
        // 0xD0 gives 2, 0xE2 gives 3.
        int c = b & 0xFF;
        return c < 0xC0 ? 1 : c < 0xE0 ? 2 : c < 0xF0 ? 3 : 4;
    }

    // Decodes the n-byte UTF-8 sequence at pos; a char beyond U+FFFF gives U+FFFD
    static char utf8Char(byte[] b, int pos, int n) {
        // The lead byte keeps only its payload bits; for a two-byte lead the mask is 0xFF >> 3 =
        // 0x1F, so D0 9F gives (0x10 << 6) | 0x1F = 0x41F. A shorter n, as callers pass at the end
        // of data, yields a partial value.
        int c = b[pos] & 0xFF;
        if (c >= 0xC0) {
            c &= 0xFF >> (utf8Length(b[pos]) + 1);
        }
        for (int i = 1; i < n; i++) {
            c = (c << 6) | (b[pos + i] & 0x3F);
        }
        return c > 0xFFFF ? '\ufffd' : (char) c;
    }

    static char cp1251Char(byte b) {
        int c = b & 0xFF;
        if (c < 0x80) {
            return (char) c;
        }
        // 0x80..0xBF come from the table; 0xC0..0xFF are computed, e.g. 0xC1 gives U+0411.
        if (c < 0xC0) {
            return CP1251.charAt(c - 0x80);
        }
        return (char) (c - 0xC0 + 0x410);
    }

    /**
     * Chars windows-1251 lacks become '?'.
     */
    public static byte[] encodeString(String s, String enc) throws UnsupportedEncodingException {
        int len = s.length();
        // One byte per char, so res has the exact size; the contiguous block is tested before the
        // slower indexOf search.
        if (!isUtf8(enc)) {
            byte[] res = new byte[len];
            for (int i = 0; i < len; i++) {
                char c = s.charAt(i);
                int k;
                if (c < 0x80) {
                    res[i] = (byte) c;
                } else if (c >= 0x410 && c <= 0x44F) {
                    res[i] = (byte) (c - 0x410 + 0xC0);
                } else if ((k = CP1251.indexOf(c)) >= 0) {
                    res[i] = (byte) (k + 0x80);
                } else {
                    res[i] = '?';
                }
            }
            return res;
        }
        // A char needs at most three bytes, surrogate halves each encoded alone, so len * 3
        // suffices; U+044F gives 0xD1 0x8F.
        byte[] res = new byte[len * 3];
        int n = 0;
        for (int i = 0; i < len; i++) {
            char c = s.charAt(i);
            if (c < 0x80) {
                res[n++] = (byte) c;
            } else if (c < 0x800) {
                res[n++] = (byte) (0xC0 | (c >> 6));
                res[n++] = (byte) (0x80 | (c & 0x3F));
            } else {
                res[n++] = (byte) (0xE0 | (c >> 12));
                res[n++] = (byte) (0x80 | ((c >> 6) & 0x3F));
                res[n++] = (byte) (0x80 | (c & 0x3F));
            }
        }
        byte[] exact = new byte[n];
        System.arraycopy(res, 0, exact, 0, n);
        return exact;
    }

    public static byte[] encode(String s, String enc) throws UnsupportedEncodingException {
        return encodeString(s, enc);
    }

    public static int byteLength(String s, String enc) throws UnsupportedEncodingException {
        return encodeString(s, enc).length;
    }

    public static String decode(byte[] b, int off, int len, String enc) throws UnsupportedEncodingException {
        StringBuffer sb = new StringBuffer(len);
        int end = off + len;
        if (!isUtf8(enc)) {
            for (int i = off; i < end; i++) {
                sb.append(cp1251Char(b[i]));
            }
            return sb.toString();
        }
        for (int i = off; i < end; ) {
            // A sequence cut short by end is decoded from the bytes left instead of reading past
            // off + len.
            int n = Math.min(utf8Length(b[i]), end - i);
            sb.append(utf8Char(b, i, n));
            i += n;
        }
        return sb.toString();
    }
}
