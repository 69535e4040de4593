package app.image;

import java.util.Random;

import javax.microedition.lcdui.Image;

/**
 * Effects on one picture, for the effects list, the filter brush and warp zoom. The pixels are
 * read once; each effect works on them afresh and returns new 0xAARRGGBB pixels, which int2img
 * turns into an image of the size the last effect produced (rotate can change it).
 */
public class ImageFilter {
	private Image img;
	private int[] pix;
	private int w, h;
	// size of the pixels the last effect returned
	private int rw, rh;

	// 3x3 kernels for initBox3x3 0..3: gaussian blur, sharpen, raise (emboss), edge (laplacian)
	private static final float[][] BOX = {
		{1, 2, 1, 2, 4, 2, 1, 2, 1},
		{0, -1, 0, -1, 5, -1, 0, -1, 0},
		{-2, -1, 0, -1, 1, 1, 0, 1, 2},
		{-1, -1, -1, -1, 8, -1, -1, -1, -1}
	};
	// motion blur kernels for initBox3x3 20..24: horizontal, vertical, both diagonals, cross
	private static final float[][] MOTION = {
		{0, 0, 0, 1, 1, 1, 0, 0, 0},
		{0, 1, 0, 0, 1, 0, 0, 1, 0},
		{1, 0, 0, 0, 1, 0, 0, 0, 1},
		{0, 0, 1, 0, 1, 0, 1, 0, 0},
		{0, 1, 0, 1, 1, 1, 0, 1, 0}
	};
	// 4x4 Bayer matrix for the ordered dither of initMatrix
	private static final int[] BAYER = {0, 8, 2, 10, 12, 4, 14, 6, 3, 11, 1, 9, 15, 7, 13, 5};

	public ImageFilter(Image image) {
		img = image;
		w = image.getWidth();
		h = image.getHeight();
		pix = new int[w * h];
		image.getRGB(pix, 0, w, 0, 0, w, h);
	}

	private static int clamp(int v) {
		return v < 0 ? 0 : v > 255 ? 255 : v;
	}

	// pixel at x, y with the coordinates clamped to the picture
	private int at(int x, int y) {
		// Edge pixels repeat outward, so neighbourhood effects need no bounds checks.
		return pix[(y < 0 ? 0 : y >= h ? h - 1 : y) * w + (x < 0 ? 0 : x >= w ? w - 1 : x)];
	}

	// new pixel array of the source size; int2img will use that size
	private int[] same() {
		rw = w;
		rh = h;
		return new int[w * h];
	}

	public Image int2img(int[] p) {
		return Image.createRGBImage(p, rw, rh, true);
	}

	public Image getImg() {
		return img;
	}

	/**
	 * Modes 0..9 are ImageUtils.effect. Mode 11 diffuses: each pixel takes a random one up to 2
	 * pixels away. Mode 12 solarises by inverting channels above 127. Other modes copy.
	 */
	public int[] effect(int mode) {
		int[] d = same();
		if (mode < 10) {
			// The ImageUtils result is read at the source size.
			ImageUtils.effect(img, mode).getRGB(d, 0, w, 0, 0, w, h);
			return d;
		}
		Random rand = new Random();
		for (int y = 0; y < h; y++) {
			for (int x = 0; x < w; x++) {
				int p = pix[y * w + x];
				// nextInt(5) - 2 gives offsets of -2..2 on each axis.
				if (mode == 11) p = at(x + rand.nextInt(5) - 2, y + rand.nextInt(5) - 2);
				if (mode == 12) {
					int r = (p >> 16) & 0xFF, g = (p >> 8) & 0xFF, b = p & 0xFF;
					p = (p & 0xFF000000) | (r > 127 ? 255 - r : r) << 16 | (g > 127 ? 255 - g : g) << 8 | (b > 127 ? 255 - b : b);
				}
				d[y * w + x] = p;
			}
		}
		return d;
	}

	/**
	 * level 0..256. Mode 0 moves each channel toward the grey mean by level/256 (less saturation),
	 * mode 3 away from it (more saturation); modes 1 and 2 XOR and OR the channels with level.
	 */
	public int[] effect(int mode, int level) {
		int[] d = same();
		for (int i = 0; i < d.length; i++) {
			int p = pix[i];
			int r = (p >> 16) & 0xFF, g = (p >> 8) & 0xFF, b = p & 0xFF;
			int grey = (r + g + b) / 3;
			if (mode == 0 || mode == 3) {
				// level 128 gives k = 128, so mode 0 moves each channel halfway to grey.
				int k = mode == 0 ? 256 - level : 256 + level;
				r = clamp(grey + (r - grey) * k / 256);
				g = clamp(grey + (g - grey) * k / 256);
				b = clamp(grey + (b - grey) * k / 256);
			}
			if (mode == 1) {
				r = (r ^ level) & 0xFF;
				g = (g ^ level) & 0xFF;
				b = (b ^ level) & 0xFF;
			}
			if (mode == 2) {
				r = (r | level) & 0xFF;
				g = (g | level) & 0xFF;
				b = (b | level) & 0xFF;
			}
			d[i] = (p & 0xFF000000) | r << 16 | g << 8 | b;
		}
		return d;
	}

	// inverts the chosen channels
	public int[] invert(boolean a, boolean r, boolean g, boolean b) {
		int[] d = same();
		int mask = (a ? 0xFF000000 : 0) | (r ? 0xFF0000 : 0) | (g ? 0xFF00 : 0) | (b ? 0xFF : 0);
		for (int i = 0; i < d.length; i++) d[i] = pix[i] ^ mask;
		return d;
	}

	// channel = channel * (255 + k) / 255 for k = -255..255, so -255 removes the channel
	public int[] RGbCorrection(int r, int g, int b) {
		// r = -255 gives a factor of 0, and r = 255 doubles the channel.
		return channels(255 + r, 255 + g, 255 + b, 255, 0, 0, 0, 0);
	}

	// adds -255..255 to each channel
	public int[] brightness(int r, int g, int b) {
		return channels(1, 1, 1, 1, 0, r, g, b);
	}

	/**
	 * Stretches each channel around 128 by k/5, so 5 (the menu's default) keeps the picture, 0
	 * gives flat grey and negative values invert it.
	 */
	public int[] contrast(int r, int g, int b) {
		// k = 10 doubles the distance from 128, so 178 becomes 228.
		return channels(r, g, b, 5, 128, 0, 0, 0);
	}

	// channel = (channel - mid) * k / div + mid + add, clamped to 0..255
	private int[] channels(int kr, int kg, int kb, int div, int mid, int ar, int ag, int ab) {
		int[] d = same();
		for (int i = 0; i < d.length; i++) {
			int p = pix[i];
			d[i] = (p & 0xFF000000)
				| clamp((((p >> 16) & 0xFF) - mid) * kr / div + mid + ar) << 16
				| clamp((((p >> 8) & 0xFF) - mid) * kg / div + mid + ag) << 8
				| clamp(((p & 0xFF) - mid) * kb / div + mid + ab);
		}
		return d;
	}

	/**
	 * Turns the picture clockwise by deg degrees about its centre. The result is the bounding box
	 * of the turned picture, transparent outside it.
	 */
	public int[] rotate(int deg) {
		double o = deg * Math.PI / 180.0;
		double c = Math.cos(o), s = Math.sin(o);
		// The bounding box of the turned picture: 100x50 turned by 90 degrees gives 50x100.
		rw = (int) (Math.abs(w * c) + Math.abs(h * s) + 0.5);
		rh = (int) (Math.abs(w * s) + Math.abs(h * c) + 0.5);
		int[] d = new int[rw * rh];
		for (int y = 0; y < rh; y++) {
			for (int x = 0; x < rw; x++) {
				// Each target pixel is mapped back into the source at its centre, so the result
				// has no holes.
				double dx = x + 0.5 - rw / 2.0, dy = y + 0.5 - rh / 2.0;
				double sx = dx * c + dy * s + w / 2.0, sy = dy * c - dx * s + h / 2.0;
				// Points that fall outside the source stay 0, which is transparent.
				if (sx >= 0 && sy >= 0 && sx < w && sy < h) d[y * rw + x] = pix[(int) sy * w + (int) sx];
			}
		}
		return d;
	}

	// Sobel edge strength per channel
	public int[] EdgeDetection2() {
		int[] d = same();
		for (int y = 0; y < h; y++) {
			for (int x = 0; x < w; x++) {
				int p = pix[y * w + x] & 0xFF000000;
				// sh 0, 8 and 16 are blue, green and red. Alpha is copied from the source.
				for (int sh = 0; sh <= 16; sh += 8) {
					int a = (at(x - 1, y - 1) >> sh) & 0xFF, b = (at(x, y - 1) >> sh) & 0xFF, c = (at(x + 1, y - 1) >> sh) & 0xFF;
					int l = (at(x - 1, y) >> sh) & 0xFF, r = (at(x + 1, y) >> sh) & 0xFF;
					int e = (at(x - 1, y + 1) >> sh) & 0xFF, f = (at(x, y + 1) >> sh) & 0xFF, g = (at(x + 1, y + 1) >> sh) & 0xFF;
					int gx = c + 2 * r + g - a - 2 * l - e;
					int gy = e + 2 * f + g - a - 2 * b - c;
					p |= clamp(Math.abs(gx) + Math.abs(gy)) << sh;
				}
				d[y * w + x] = p;
			}
		}
		return d;
	}

	/**
	 * Oil paint: each pixel takes the mean colour of the most common of 16 brightness levels
	 * within 2 pixels.
	 */
	public int[] Oil() {
		int[] d = same();
		int[] cnt = new int[16], sr = new int[16], sg = new int[16], sb = new int[16];
		for (int y = 0; y < h; y++) {
			for (int x = 0; x < w; x++) {
				for (int i = 0; i < 16; i++) cnt[i] = sr[i] = sg[i] = sb[i] = 0;
				int best = 0;
				for (int j = -2; j <= 2; j++) {
					for (int i = -2; i <= 2; i++) {
						int p = at(x + i, y + j);
						int r = (p >> 16) & 0xFF, g = (p >> 8) & 0xFF, b = p & 0xFF;
						// 765 / 48 is 15, so the level is always 0..15.
						int l = (r + g + b) / 48;
						cnt[l]++;
						sr[l] += r;
						sg[l] += g;
						sb[l] += b;
						// Only a strictly larger count takes over, so on a tie the level that
						// reached it first wins.
						if (cnt[l] > cnt[best]) best = l;
					}
				}
				// cnt[best] is at least 1, since all 25 samples were counted.
				d[y * w + x] = (pix[y * w + x] & 0xFF000000) | (sr[best] / cnt[best]) << 16 | (sg[best] / cnt[best]) << 8 | (sb[best] / cnt[best]);
			}
		}
		return d;
	}

	// ordered dither with a 4x4 matrix: 1 in colour (8 colours), 0 in black and white
	public int[] initMatrix(byte colour) {
		int[] d = same();
		for (int y = 0; y < h; y++) {
			for (int x = 0; x < w; x++) {
				int p = pix[y * w + x];
				// Thresholds run from 8 (matrix 0) to 248 (matrix 15).
				int t = BAYER[(y & 3) * 4 + (x & 3)] * 16 + 8;
				int r = (p >> 16) & 0xFF, g = (p >> 8) & 0xFF, b = p & 0xFF;
				if (colour == 0) r = g = b = (r + g + b) / 3;
				d[y * w + x] = (p & 0xFF000000) | (r > t ? 0xFF0000 : 0) | (g > t ? 0xFF00 : 0) | (b > t ? 0xFF : 0);
			}
		}
		return d;
	}

	// box blur over (2n+1) x (2n+1) pixels, done as a row pass and a column pass
	public int[] Smooth(int n) {
		rw = w;
		rh = h;
		// The column pass works on the result of the row pass. n = 1 blurs over 3x3.
		return smooth(smooth(pix, n, 1, 0), n, 0, 1);
	}

	private int[] smooth(int[] s, int n, int sx, int sy) {
		int[] d = new int[w * h];
		for (int y = 0; y < h; y++) {
			for (int x = 0; x < w; x++) {
				int a = 0, r = 0, g = 0, b = 0, c = 0;
				for (int k = -n; k <= n; k++) {
					int xx = x + k * sx, yy = y + k * sy;
					// Near the edges fewer pixels are averaged. c is never 0 because k = 0 is
					// always inside.
					if (xx < 0 || yy < 0 || xx >= w || yy >= h) continue;
					int p = s[yy * w + xx];
					a += p >>> 24;
					r += (p >> 16) & 0xFF;
					g += (p >> 8) & 0xFF;
					b += p & 0xFF;
					c++;
				}
				d[y * w + x] = (a / c) << 24 | (r / c) << 16 | (g / c) << 8 | (b / c);
			}
		}
		return d;
	}

	/**
	 * Convolves with a 3x3 kernel: 0..3 as BOX, 20..24 as MOTION. BoxFiltering leaves the outer
	 * frame empty, so it keeps the source pixels.
	 */
	public int[] initBox3x3(byte type) {
		// type must be 0..3 or 20..24, since other values fall outside BOX and MOTION.
		int[] d = ImageUtils.BoxFiltering(pix, w, h, type < 20 ? BOX[type] : MOTION[type - 20]);
		rw = w;
		rh = h;
		for (int y = 0; y < h; y++) {
			for (int x = 0; x < w; x++) {
				if (x == 0 || y == 0 || x == w - 1 || y == h - 1) d[y * w + x] = pix[y * w + x];
			}
		}
		return d;
	}

	/**
	 * Turns the hue by angle degrees; 'H' is the only component. Grey pixels have no hue and stay
	 * as they are.
	 */
	public int[] hsb(int angle, char component) {
		int[] d = same();
		float[] hsv = new float[3];
		for (int i = 0; i < d.length; i++) {
			int p = pix[i];
			d[i] = p;
			if (component != 'H') continue;
			ImageUtils.RGBtoHSV((p >> 16) & 0xFF, (p >> 8) & 0xFF, p & 0xFF, hsv);
			// HSVtoRGB is handed hue + angle unwrapped, so a result past 360 is left to it.
			if (hsv[1] != 0) d[i] = (p & 0xFF000000) | ImageUtils.HSVtoRGB(hsv[0] + angle, hsv[1], hsv[2]);
		}
		return d;
	}

	// mirrors image left to right (mode 2) or top to bottom (mode 1)
	public Image int2imgMirror(Image image, int mode) {
		int iw = image.getWidth(), ih = image.getHeight();
		int[] s = new int[iw * ih], d = new int[iw * ih];
		image.getRGB(s, 0, iw, 0, 0, iw, ih);
		for (int y = 0; y < ih; y++) {
			for (int x = 0; x < iw; x++) {
				// Any mode other than 2 flips top to bottom.
				d[y * iw + x] = mode == 2 ? s[y * iw + iw - 1 - x] : s[(ih - 1 - y) * iw + x];
			}
		}
		return Image.createRGBImage(d, iw, ih, true);
	}

	// bulges (amount > 0) or pinches (amount < 0) the circle inscribed in the picture; -200..200
	public int[] BulgeEffect(int amount) {
		// amount / 200 gives k in -1..1.
		return lens(w / 2, h / 2, Math.min(w, h) / 2, amount / 200.0);
	}

	/**
	 * Magnifies (strength > 0) or shrinks (strength < 0) the circle centred on x0, y0 that passes
	 * through x1, y1; getImg then gives the result.
	 */
	public void warpZoom(int x0, int y0, int x1, int y1, int strength) {
		// A radius of 0 leaves the picture unchanged, since no pixel is inside the circle.
		int rad = (int) Math.sqrt((x1 - x0) * (x1 - x0) + (y1 - y0) * (y1 - y0));
		// pix is not updated, so each call starts again from the pixels read in the constructor.
		img = int2img(lens(x0, y0, rad, strength / 4.0));
	}

	/**
	 * Inside the circle a pixel at distance r from the centre is taken from distance
	 * r * (1 - k * (1 - r / rad)): k > 0 magnifies the middle, k < 0 shrinks it, and the rim stays
	 * in place. Pixels outside the circle are kept.
	 */
	private int[] lens(int cx, int cy, int rad, double k) {
		int[] d = same();
		System.arraycopy(pix, 0, d, 0, d.length);
		for (int y = 0; y < h; y++) {
			for (int x = 0; x < w; x++) {
				double dx = x - cx, dy = y - cy;
				double r = Math.sqrt(dx * dx + dy * dy);
				if (r >= rad) continue;
				// With k = 0.5 the centre samples at half its distance, which magnifies it 2x. At
				// the rim f is 1.
				double f = 1 - k * (1 - r / rad);
				d[y * w + x] = at((int) (cx + dx * f + 0.5), (int) (cy + dy * f + 0.5));
			}
		}
		return d;
	}

	/**
	 * Julia set for c = -0.7 + 0.27015i across the picture: points that escape are coloured by
	 * how fast they do, points inside the set keep the picture.
	 */
	public int[] fractaljulia() {
		int[] d = same();
		// The same scale on both axes. The picture spans -1.6..1.6 across its width.
		double s = 3.2 / w;
		for (int y = 0; y < h; y++) {
			for (int x = 0; x < w; x++) {
				double zx = (x - w / 2.0) * s, zy = (y - h / 2.0) * s;
				int i = 0;
				// An escape radius of 2, with at most 32 steps.
				while (i < 32 && zx * zx + zy * zy < 4) {
					double t = zx * zx - zy * zy - 0.7;
					zy = 2 * zx * zy + 0.27015;
					zx = t;
					i++;
				}
				// 32 steps of 11.25 degrees cover the whole hue circle.
				d[y * w + x] = i == 32 ? pix[y * w + x] : 0xFF000000 | ImageUtils.HSVtoRGB(i * 11.25F, 1, 1);
			}
		}
		return d;
	}
}
