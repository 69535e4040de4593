/*
 * Converts between Base64 text and strings whose chars each hold one byte. encode uses only the
 * low 8 bits of each char, packs three into a 24-bit number, writes four alphabet chars and pads
 * with '='; for example "M" (0x4D) gives indices 19 and 16, so "TQ==". decode shifts 6 bits per
 * alphabet char and emits a byte whenever 8 or more are pending, so "TQ" gives 19 << 6 | 16 =
 * 1232, and 1232 >> 4 is 77, 'M'. Leftover bits are dropped.
 */
package unnamed;

/**
 * Base64 for text whose chars are bytes (0..255), as FileSaveForm reads a file.
 */
public final class Base64 {

    private static final String ALPHABET = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/";

    public static String encode(String text) {
        int len = text.length();
        // Every started group of three input chars yields four output chars, so this is the exact
        // output length.
        StringBuffer sb = new StringBuffer((len + 2) / 3 * 4);
        for (int i = 0; i < len; i += 3) {
            int n = (text.charAt(i) & 0xFF) << 16;
            if (i + 1 < len) {
                n |= (text.charAt(i + 1) & 0xFF) << 8;
            }
            if (i + 2 < len) {
                n |= text.charAt(i + 2) & 0xFF;
            }
            sb.append(ALPHABET.charAt(n >> 18));
            sb.append(ALPHABET.charAt((n >> 12) & 0x3F));
            sb.append(i + 1 < len ? ALPHABET.charAt((n >> 6) & 0x3F) : '=');
            sb.append(i + 2 < len ? ALPHABET.charAt(n & 0x3F) : '=');
        }
        return sb.toString();
    }

    /**
     * Chars outside the alphabet (line breaks, '=') are skipped.
     */
    public static String decode(String text) {
        StringBuffer sb = new StringBuffer(text.length() * 3 / 4);
        int n = 0;
        int bits = 0;
        for (int i = 0; i < text.length(); i++) {
            int v = ALPHABET.indexOf(text.charAt(i));
            if (v < 0) {
                continue;
            }
            // Only the low `bits + 6` bits are ever read, so high bits lost to int overflow do not
            // matter.
            n = (n << 6) | v;
            bits += 6;
            if (bits >= 8) {
                bits -= 8;
                sb.append((char) ((n >> bits) & 0xFF));
            }
        }
        return sb.toString();
    }
}
