/*
 * Computes a running Adler-32 checksum over a byte range, continuing from the checksum passed in.
 */
package unnamed;

public final class Adler32Checksum {
	public static long update(long checksum, byte[] buffer, int offset, int length) {
		if (buffer == null) {
			// 1 is the Adler-32 starting value, so a null buffer resets the checksum rather than
			// continuing it.
			return 1L;
		}

		long s1 = checksum & 0xffff;
		long s2 = (checksum >> 16) & 0xffff;

		while (length > 0) {
			// Both sums are reduced modulo 65521, the Adler-32 prime, only once after each block
			// of at most 5552 bytes.
			int i = length >= 5552 ? 5552 : length;
			length -= i;
			while (i >= 16) {
				s1 += buffer[offset++] & 0xff;
				s2 += s1;
				s1 += buffer[offset++] & 0xff;
				s2 += s1;
				s1 += buffer[offset++] & 0xff;
				s2 += s1;
				s1 += buffer[offset++] & 0xff;
				s2 += s1;
				s1 += buffer[offset++] & 0xff;
				s2 += s1;
				s1 += buffer[offset++] & 0xff;
				s2 += s1;
				s1 += buffer[offset++] & 0xff;
				s2 += s1;
				s1 += buffer[offset++] & 0xff;
				s2 += s1;
				s1 += buffer[offset++] & 0xff;
				s2 += s1;
				s1 += buffer[offset++] & 0xff;
				s2 += s1;
				s1 += buffer[offset++] & 0xff;
				s2 += s1;
				s1 += buffer[offset++] & 0xff;
				s2 += s1;
				s1 += buffer[offset++] & 0xff;
				s2 += s1;
				s1 += buffer[offset++] & 0xff;
				s2 += s1;
				s1 += buffer[offset++] & 0xff;
				s2 += s1;
				s1 += buffer[offset++] & 0xff;
				s2 += s1;
				i -= 16;
			}
			if (i != 0) {
				do {
					s1 += buffer[offset++] & 0xff;
					s2 += s1;
				} while (--i != 0);
			}
			s1 %= 65521L;
			s2 %= 65521L;
		}
		// Example: starting from 1, the single byte 97 gives s1 = 98 and s2 = 98, so the result is
		// 0x00620062.
		return (s2 << 16) | s1;
	}
}
