/*
 * Keeps a running 32-bit CRC of bytes passed to update, using a 256-entry table built once at
 * class load; getValue gives it unsigned, reset clears it.
 */
package unnamed;

public final class Crc32 {

    private int crc = 0;

    private static int [] crcTable = buildCrcTable();

    private static int[] buildCrcTable() {
	final int [] crcTable = new int[256]; 
	for(int n = 0; n < 256; n++) {
	    int c = n;
	    for(int k = 8; --k >= 0;) {
		if ((c & 1) != 0) {
		    c = 0xedb88320 ^ (c >>> 1);
		} else {
		    c = c >>> 1;
		}
	    }
	    crcTable[n] = c;
	}
	return crcTable;
    }

    public final long getValue() {
	return ((long)(crc)) & 0xffffffffL;
    }

    public final void reset() {
	crc = 0;
    }

    public final void update(final int b) {
	// The stored value is complemented on entry and exit, so a reset zero starts the table steps
	// from all ones.
	int c = ~crc;
	c = crcTable[(c ^ b) & 0xff] ^ (c >>> 8);
	crc = ~c;
    }

    public final void update(final byte[] buf) {
	update(buf, 0, buf.length);
    }

    public final void update(final byte[] buf, int off, int len) {
	int c = ~crc;
	while (--len >= 0) {
	    c = crcTable[(c ^ buf[off++]) & 0xff] ^ (c >>> 8);
	}
	crc = ~c;
    }
    
}
