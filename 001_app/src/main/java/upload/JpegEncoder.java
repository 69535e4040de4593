/*
 * Encodes an LCDUI image as a baseline JPEG onto the given stream entirely inside the constructor.
 * It first derives the two quantization tables from quality, the DCT cosine table and the four
 * Huffman code tables, then writes the SOI, JFIF APP0, DQT, SOF0, DHT and SOS segments. Pixels are
 * read eight rows at a time; each 8x8 block becomes three YCbCr blocks passed to encodeBlock,
 * which shares the bit buffer with writeBits and returns the DC value that the next block of the
 * same component codes as a difference. The stream is not closed here.
 */
package upload;

import java.io.IOException;
import java.io.OutputStream;

import javax.microedition.lcdui.Image;

/**
 * Baseline JPEG (JFIF, YCbCr 4:4:4, the standard Huffman tables). quality is 1 to 100 and scales
 * the standard quantization tables as the IJG library does. The constructor writes the whole file.
 */
public class JpegEncoder {
	/**
	 * Natural row-major position of each zigzag index; encodeBlock and the DQT segment both read
	 * coefficients through it.
	 */
	private static final int[] ZIGZAG = {
		0, 1, 8, 16, 9, 2, 3, 10, 17, 24, 32, 25, 18, 11, 4, 5,
		12, 19, 26, 33, 40, 48, 41, 34, 27, 20, 13, 6, 7, 14, 21, 28,
		35, 42, 49, 56, 57, 50, 43, 36, 29, 22, 15, 23, 30, 37, 44, 51,
		58, 59, 52, 45, 38, 31, 39, 46, 53, 60, 61, 54, 47, 55, 62, 63 };
	/**
	 * Base tables for quality 50, where scale is 100 and (q * 100 + 50) / 100 leaves each entry
	 * unchanged.
	 */
	private static final int[] LUMA_Q = {
		16, 11, 10, 16, 24, 40, 51, 61, 12, 12, 14, 19, 26, 58, 60, 55,
		14, 13, 16, 24, 40, 57, 69, 56, 14, 17, 22, 29, 51, 87, 80, 62,
		18, 22, 37, 56, 68, 109, 103, 77, 24, 35, 55, 64, 81, 104, 113, 92,
		49, 64, 78, 87, 103, 121, 120, 101, 72, 92, 95, 98, 112, 100, 103, 99 };
	private static final int[] CHROMA_Q = {
		17, 18, 24, 47, 99, 99, 99, 99, 18, 21, 26, 66, 99, 99, 99, 99,
		24, 26, 56, 99, 99, 99, 99, 99, 47, 66, 99, 99, 99, 99, 99, 99,
		99, 99, 99, 99, 99, 99, 99, 99, 99, 99, 99, 99, 99, 99, 99, 99,
		99, 99, 99, 99, 99, 99, 99, 99, 99, 99, 99, 99, 99, 99, 99, 99 };
	// Huffman tables: code counts for lengths 1 to 16, then the symbols
	private static final int[] DC_LUMA_BITS = { 0, 1, 5, 1, 1, 1, 1, 1, 1, 0, 0, 0, 0, 0, 0, 0 };
	private static final int[] DC_CHROMA_BITS = { 0, 3, 1, 1, 1, 1, 1, 1, 1, 1, 1, 0, 0, 0, 0, 0 };
	private static final int[] DC_VALUES = { 0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11 };
	private static final int[] AC_LUMA_BITS = { 0, 2, 1, 3, 3, 2, 4, 3, 5, 5, 4, 4, 0, 0, 1, 0x7d };
	private static final int[] AC_LUMA_VALUES = {
		0x01, 0x02, 0x03, 0x00, 0x04, 0x11, 0x05, 0x12, 0x21, 0x31, 0x41, 0x06, 0x13, 0x51, 0x61, 0x07,
		0x22, 0x71, 0x14, 0x32, 0x81, 0x91, 0xa1, 0x08, 0x23, 0x42, 0xb1, 0xc1, 0x15, 0x52, 0xd1, 0xf0,
		0x24, 0x33, 0x62, 0x72, 0x82, 0x09, 0x0a, 0x16, 0x17, 0x18, 0x19, 0x1a, 0x25, 0x26, 0x27, 0x28,
		0x29, 0x2a, 0x34, 0x35, 0x36, 0x37, 0x38, 0x39, 0x3a, 0x43, 0x44, 0x45, 0x46, 0x47, 0x48, 0x49,
		0x4a, 0x53, 0x54, 0x55, 0x56, 0x57, 0x58, 0x59, 0x5a, 0x63, 0x64, 0x65, 0x66, 0x67, 0x68, 0x69,
		0x6a, 0x73, 0x74, 0x75, 0x76, 0x77, 0x78, 0x79, 0x7a, 0x83, 0x84, 0x85, 0x86, 0x87, 0x88, 0x89,
		0x8a, 0x92, 0x93, 0x94, 0x95, 0x96, 0x97, 0x98, 0x99, 0x9a, 0xa2, 0xa3, 0xa4, 0xa5, 0xa6, 0xa7,
		0xa8, 0xa9, 0xaa, 0xb2, 0xb3, 0xb4, 0xb5, 0xb6, 0xb7, 0xb8, 0xb9, 0xba, 0xc2, 0xc3, 0xc4, 0xc5,
		0xc6, 0xc7, 0xc8, 0xc9, 0xca, 0xd2, 0xd3, 0xd4, 0xd5, 0xd6, 0xd7, 0xd8, 0xd9, 0xda, 0xe1, 0xe2,
		0xe3, 0xe4, 0xe5, 0xe6, 0xe7, 0xe8, 0xe9, 0xea, 0xf1, 0xf2, 0xf3, 0xf4, 0xf5, 0xf6, 0xf7, 0xf8,
		0xf9, 0xfa };
	private static final int[] AC_CHROMA_BITS = { 0, 2, 1, 2, 4, 4, 3, 4, 7, 5, 4, 4, 0, 1, 2, 0x77 };
	private static final int[] AC_CHROMA_VALUES = {
		0x00, 0x01, 0x02, 0x03, 0x11, 0x04, 0x05, 0x21, 0x31, 0x06, 0x12, 0x41, 0x51, 0x07, 0x61, 0x71,
		0x13, 0x22, 0x32, 0x81, 0x08, 0x14, 0x42, 0x91, 0xa1, 0xb1, 0xc1, 0x09, 0x23, 0x33, 0x52, 0xf0,
		0x15, 0x62, 0x72, 0xd1, 0x0a, 0x16, 0x24, 0x34, 0xe1, 0x25, 0xf1, 0x17, 0x18, 0x19, 0x1a, 0x26,
		0x27, 0x28, 0x29, 0x2a, 0x35, 0x36, 0x37, 0x38, 0x39, 0x3a, 0x43, 0x44, 0x45, 0x46, 0x47, 0x48,
		0x49, 0x4a, 0x53, 0x54, 0x55, 0x56, 0x57, 0x58, 0x59, 0x5a, 0x63, 0x64, 0x65, 0x66, 0x67, 0x68,
		0x69, 0x6a, 0x73, 0x74, 0x75, 0x76, 0x77, 0x78, 0x79, 0x7a, 0x82, 0x83, 0x84, 0x85, 0x86, 0x87,
		0x88, 0x89, 0x8a, 0x92, 0x93, 0x94, 0x95, 0x96, 0x97, 0x98, 0x99, 0x9a, 0xa2, 0xa3, 0xa4, 0xa5,
		0xa6, 0xa7, 0xa8, 0xa9, 0xaa, 0xb2, 0xb3, 0xb4, 0xb5, 0xb6, 0xb7, 0xb8, 0xb9, 0xba, 0xc2, 0xc3,
		0xc4, 0xc5, 0xc6, 0xc7, 0xc8, 0xc9, 0xca, 0xd2, 0xd3, 0xd4, 0xd5, 0xd6, 0xd7, 0xd8, 0xd9, 0xda,
		0xe2, 0xe3, 0xe4, 0xe5, 0xe6, 0xe7, 0xe8, 0xe9, 0xea, 0xf2, 0xf3, 0xf4, 0xf5, 0xf6, 0xf7, 0xf8,
		0xf9, 0xfa };

	private OutputStream out;
	/**
	 * Bits not yet written: only the low bitCount bits of bitBuffer matter, and bitCount is below
	 * 8 between calls.
	 */
	private int bitBuffer, bitCount;
	// cos[u * 8 + x] = C(u) / 2 * cos((2x + 1) u pi / 16)
	private double[] cos = new double[64];
	/**
	 * Index 0 is luma and 1 chroma; entries are clamped to 1..255 so they fit the 8-bit DQT
	 * entries and are never a zero divisor.
	 */
	private int[][] quant = new int[2][64];
	// Huffman code and length per symbol: DC luma, AC luma, DC chroma, AC chroma
	private int[][] codes = new int[4][256], sizes = new int[4][256];

	public JpegEncoder(Image image, int quality, OutputStream os) throws IOException {
		out = os;
		int w = image.getWidth();
		int h = image.getHeight();
		if (quality < 1) quality = 1;
		if (quality > 100) quality = 100;
		// For example, quality 75 gives scale 50, so luma entry 16 becomes (800 + 50) / 100 = 8;
		// quality 10 gives scale 500 and 80; quality 1 gives 5000 and clamps to 255.
		int scale = quality < 50 ? 5000 / quality : 200 - quality * 2;
		for (int i = 0; i < 64; i++) {
			quant[0][i] = Math.min(255, Math.max(1, (LUMA_Q[i] * scale + 50) / 100));
			quant[1][i] = Math.min(255, Math.max(1, (CHROMA_Q[i] * scale + 50) / 100));
			int u = i >> 3, x = i & 7;
			// Row u = 0 uses sqrt(1/8), which is C(0) / 2 with C(0) = 1 / sqrt(2).
			cos[i] = (u == 0 ? Math.sqrt(0.125) : 0.5) * Math.cos((2 * x + 1) * u * Math.PI / 16);
		}
		buildHuffman(0, DC_LUMA_BITS, DC_VALUES);
		buildHuffman(1, AC_LUMA_BITS, AC_LUMA_VALUES);
		buildHuffman(2, DC_CHROMA_BITS, DC_VALUES);
		buildHuffman(3, AC_CHROMA_BITS, AC_CHROMA_VALUES);

		// SOI, then APP0: JFIF version 1.1, no density units, 1:1 aspect, no thumbnail.
		writeBytes(new int[] { 0xFF, 0xD8, 0xFF, 0xE0, 0, 16, 'J', 'F', 'I', 'F', 0, 1, 1, 0, 0, 1, 0, 1, 0, 0 });
		// DQT length 132 = 2 + 2 * (1 + 64); each table is led by its id byte t at 8-bit
		// precision.
		writeBytes(new int[] { 0xFF, 0xDB, 0, 132 });
		for (int t = 0; t < 2; t++) {
			out.write(t);
			for (int i = 0; i < 64; i++) out.write(quant[t][ZIGZAG[i]]);
		}
		// SOF0 length 17 = 8 + 3 * 3: height and width as big-endian 16-bit values, three
		// components with ids 1 to 3, sampling 0x11 (no subsampling), quant table 0 for Y and 1
		// for Cb and Cr.
		writeBytes(new int[] { 0xFF, 0xC0, 0, 17, 8, h >> 8, h & 0xFF, w >> 8, w & 0xFF, 3, 1, 0x11, 0, 2, 0x11, 1, 3, 0x11, 1 });
		// DHT length 418 = 2 + 4 * (1 + 16) + 12 + 162 + 12 + 162.
		writeBytes(new int[] { 0xFF, 0xC4, 418 >> 8, 418 & 0xFF });
		// The id's high nibble is the class (0 DC, 1 AC) and its low nibble the table number,
		// matching the tables SOS assigns.
		writeHuffman(0x00, DC_LUMA_BITS, DC_VALUES);
		writeHuffman(0x10, AC_LUMA_BITS, AC_LUMA_VALUES);
		writeHuffman(0x01, DC_CHROMA_BITS, DC_VALUES);
		writeHuffman(0x11, AC_CHROMA_BITS, AC_CHROMA_VALUES);
		// SOS length 12 = 6 + 2 * 3; each component's DC/AC table pair, then spectral range 0..63
		// and approximation 0 as baseline requires.
		writeBytes(new int[] { 0xFF, 0xDA, 0, 12, 3, 1, 0x00, 2, 0x11, 3, 0x11, 0, 63, 0 });

		// eight rows at a time; blocks past the right or bottom edge repeat the edge pixels
		int[] strip = new int[w * 8];
		double[][] block = new double[3][64];
		int[] dc = new int[3];
		for (int by = 0; by < h; by += 8) {
			// The last strip may be short, e.g. h = 10 gives 8 rows, then 2.
			int rows = Math.min(8, h - by);
			image.getRGB(strip, 0, w, 0, by, w, rows);
			for (int bx = 0; bx < w; bx += 8) {
				for (int i = 0; i < 64; i++) {
					// Edge repeat example: w = 10, bx = 8 reads column min(15, 9) = 9 for the
					// three columns past the edge.
					int p = strip[Math.min(i >> 3, rows - 1) * w + Math.min(bx + (i & 7), w - 1)];
					int r = (p >> 16) & 0xFF, g = (p >> 8) & 0xFF, b = p & 0xFF;
					// Only Y is shifted by 128; Cb and Cr are already centred on 0.
					block[0][i] = 0.299 * r + 0.587 * g + 0.114 * b - 128;
					block[1][i] = -0.168736 * r - 0.331264 * g + 0.5 * b;
					block[2][i] = 0.5 * r - 0.418688 * g - 0.081312 * b;
				}
				for (int c = 0; c < 3; c++) {
					// Component 0 uses luma quantization and tables 0/1, the others chroma and
					// 2/3; dc starts at 0 per component as the decoder's predictor does.
					dc[c] = encodeBlock(block[c], quant[c == 0 ? 0 : 1], dc[c], c == 0 ? 0 : 2);
				}
			}
		}
		// pad the last byte with ones
		writeBits(0x7F, 7);
		writeBytes(new int[] { 0xFF, 0xD9 });
	}

	/**
	 * DCT (in place), quantization and Huffman coding of one block. Returns its DC value for the
	 * next block's difference.
	 */
	private int encodeBlock(double[] f, int[] q, int lastDc, int table) throws IOException {
		// Row-column DCT: one 1-D pass along each row, then one down each column.
		double[] tmp = new double[64];
		int[] zz = new int[64];
		// tmp[row * 8 + u] holds horizontal frequency u of each row of f.
		for (int u = 0; u < 8; u++) {
			for (int x = 0; x < 8; x++) {
				double s = 0;
				for (int y = 0; y < 8; y++) s += cos[u * 8 + y] * f[x * 8 + y];
				tmp[x * 8 + u] = s;
			}
		}
		for (int v = 0; v < 8; v++) {
			for (int u = 0; u < 8; u++) {
				double s = 0;
				for (int x = 0; x < 8; x++) s += cos[v * 8 + x] * tmp[x * 8 + u];
				// Dividing by q at the same row-major position before zigzag reordering keeps each
				// coefficient with its table entry.
				f[v * 8 + u] = s / q[v * 8 + u];
			}
		}
		for (int i = 0; i < 64; i++) {
			double s = f[ZIGZAG[i]];
			// Rounds half away from zero, e.g. -2.5 gives -3 and 2.5 gives 3.
			zz[i] = (int) (s < 0 ? s - 0.5 : s + 0.5);
		}
		// DC is coded as its size category n and then n bits; a negative value sends the low n
		// bits of value - 1, e.g. diff -5 gives n = 3 and bits 010.
		int diff = zz[0] - lastDc;
		int n = bitLength(diff);
		writeBits(codes[table][n], sizes[table][n]);
		writeBits(diff < 0 ? diff - 1 : diff, n);
		int run = 0;
		for (int i = 1; i < 64; i++) {
			if (zz[i] == 0) {
				run++;
				continue;
			}
			// A run longer than 15 zeros is broken into ZRL (0xF0) symbols of 16 zeros each.
			for (; run > 15; run -= 16) writeBits(codes[table + 1][0xF0], sizes[table + 1][0xF0]);
			n = bitLength(zz[i]);
			// The AC symbol packs run and size, e.g. two zeros before 5 give 0x23.
			writeBits(codes[table + 1][run << 4 | n], sizes[table + 1][run << 4 | n]);
			writeBits(zz[i] < 0 ? zz[i] - 1 : zz[i], n);
			run = 0;
		}
		// EOB is sent only when zeros trail; a block whose coefficient 63 is nonzero ends without
		// one.
		if (run > 0) writeBits(codes[table + 1][0], sizes[table + 1][0]);
		return zz[0];
	}

	/**
	 * Size category: 0 gives 0, 5 gives 3, -255 gives 8.
	 */
	private static int bitLength(int v) {
		if (v < 0) v = -v;
		int n = 0;
		for (; v != 0; v >>= 1) n++;
		return n;
	}

	/**
	 * Canonical codes: counts per length assign consecutive codes, shifted left at each new
	 * length; for DC luma symbol 0 gets 00 and symbols 1 to 5 get 010 to 110.
	 */
	private void buildHuffman(int t, int[] bits, int[] values) {
		int code = 0, k = 0;
		for (int len = 1; len <= 16; len++) {
			for (int i = 0; i < bits[len - 1]; i++, k++, code++) {
				codes[t][values[k]] = code;
				sizes[t][values[k]] = len;
			}
			code <<= 1;
		}
	}

	/**
	 * The same counts and symbols that built codes are written, so a decoder rebuilds identical
	 * codes.
	 */
	private void writeHuffman(int id, int[] bits, int[] values) throws IOException {
		out.write(id);
		for (int i = 0; i < 16; i++) out.write(bits[i]);
		for (int i = 0; i < values.length; i++) out.write(values[i]);
	}

	/**
	 * Most significant bit first; a 0xFF data byte is followed by a stuffed 0.
	 */
	private void writeBits(int value, int n) throws IOException {
		// Masking keeps only n bits of value, needed because negative amplitudes from encodeBlock
		// carry high ones.
		bitBuffer = (bitBuffer << n) | (value & ((1 << n) - 1));
		bitCount += n;
		while (bitCount >= 8) {
			int b = (bitBuffer >> (bitCount - 8)) & 0xFF;
			out.write(b);
			// A stuffed 0 after 0xFF keeps decoders from reading the data byte as a marker.
			if (b == 0xFF) out.write(0);
			bitCount -= 8;
		}
	}

	private void writeBytes(int[] bytes) throws IOException {
		for (int i = 0; i < bytes.length; i++) out.write(bytes[i]);
	}
}
