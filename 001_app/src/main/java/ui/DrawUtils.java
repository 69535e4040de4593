/*
 * Draws the shared chrome of the app's full-screen canvases: title bar, soft-key bar, text badges,
 * status and progress bars, and vertical colour gradients. Bar heights derive from
 * getSoftBarHeight, and most positions come from the Graphics clip width and height measured from
 * 0, so drawing lands at the screen edges only when the clip covers the whole canvas. P.isLight
 * chooses flat fills; otherwise drawRect builds banded gradients from P.colup and P.coldn, and in
 * the title and soft bars P.skinid 0 adds an ImageUtils horizontal gradient over the same area.
 */
package ui;

import Main.P;
import Main.PPM;

import app.image.EditorCanvas;
import app.image.ImageUtils;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public class DrawUtils {

	private static Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);

	static {
		Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_LARGE);
	}

	public static void drawSoftBar(Graphics g, String left, String right) {
		int clipHeight = g.getClipHeight();
		// The bar occupies the last getSoftBarHeight rows: with a 14-pixel font and a 320-high
		// clip, barTop is 305, the fill runs from row 304 for 16 rows, and leftoff is 305 + (16 -
		// 14) / 2 = 306.
		int barTop = clipHeight - DrawUtils.getSoftBarHeight() + 1;
		int clipWidth = g.getClipWidth();

		int leftx = 0;

		int leftoff = barTop + (clipHeight - barTop + 1 - font.getHeight()) / 2;
		int rightoff = leftoff;

		if (P.isLight == true) {
			g.setColor(P.colup);
			g.fillRect(0, barTop - 1, clipWidth, clipHeight - barTop + 1);
		} else if (P.isLight == false && P.skinid == 0) {
			DrawUtils.drawRect(g, P.coldn, P.colup, 0, barTop - 1, clipWidth,
					clipHeight - barTop + 1);
			int[] colors = { P.colup, P.coldn };
			ImageUtils.drawHGradient(g, colors, 0, barTop - 1, clipWidth,
					clipHeight - barTop + 1);
		} else {
			DrawUtils.drawRect(g, P.colup, P.coldn, 0, barTop - 1, clipWidth,
					clipHeight - barTop + 1);
		}
		g.setColor(0xffffff);
		g.setFont(font);
		if (left != null) {
			g.drawString(left, leftx + 2, leftoff, Graphics.TOP | Graphics.LEFT);
		}
		if (right != null) {
			g.drawString(right, clipWidth - 2, rightoff, Graphics.TOP | Graphics.RIGHT);
		}
	}

	public static void drawTitle(Graphics g, String text) {
		int clipWidth = g.getClipWidth();
		// One row taller than the soft bar; the text sits 2 pixels below the top.
		int titleHeight = DrawUtils.getSoftBarHeight() + 1;

		if (P.isLight == true) {
			g.setColor(P.coldn);
			g.fillRect(0, 0, clipWidth, titleHeight);
		} else if (P.isLight == false && P.skinid == 0) {
			DrawUtils.drawRect(g, P.coldn, P.colup, 0, 0, clipWidth, titleHeight);
			int[] colors = { P.coldn, P.colup };
			ImageUtils.drawHGradient(g, colors, 0, 0, clipWidth, titleHeight);
		} else {
			DrawUtils.drawRect(g, P.coldn, P.colup, 0, 0, clipWidth, titleHeight);
		}
		g.setColor(0xffffff);
		g.setFont(font);
		if (text != null) {
			g.drawString(text, clipWidth / 2, 2, Graphics.HCENTER | Graphics.TOP);
		}
	}

	public static void drawMenuInterface(Graphics g, String left, String right) {
		DrawUtils.drawTitle(g, left);
		// The left argument becomes the title, and the soft bar gets an empty left label.
		DrawUtils.drawSoftBar(g, "", right);
	}

	public static void drawSTRBar(Graphics g, String str, int cur, int len) {
		int comp = font.getHeight();
		// The extra "H" pads each box by one character; the str box sits flush right and the
		// cur:len box directly to its left.
		int compl = font.stringWidth(str + "H");
		int compr = font.stringWidth(cur + ":" + len + "H");
		int clipWidth = g.getClipWidth();
		int cr = EditorCanvas.rgb2;
		if (P.isLight == true) {
			g.setColor(cr);
			g.fillRect(clipWidth - compl, 1, compl, comp);
		} else {
			drawRGB(g, cr, cr, clipWidth - compl, 1, compl, comp);
		}

		cr = EditorCanvas.rgb1;
		if (P.isLight == true) {
			g.setColor(cr);
			g.fillRect(clipWidth - compl - compr, 1, compr, comp);
		} else {
			drawRGB(g, cr, cr, clipWidth - compl - compr, 1, compr, comp);
		}

		g.setFont(font);
		if (str != null) {
			int x = clipWidth - 2;
			int y = 0;
			g.setColor(0x000000);
			// Each string is drawn black and then white one pixel down-right, giving a shadowed
			// label.
			g.drawString(str, x, y, Graphics.TOP | Graphics.RIGHT);
			g.setColor(0xffffff);
			g.drawString(str, x + 1, y + 1, Graphics.TOP | Graphics.RIGHT);
		}
		int x = clipWidth - 2 - compl;
		int y = 0;
		g.setColor(0x000000);
		g.drawString(cur + ":" + len, x, y, Graphics.TOP | Graphics.RIGHT);
		g.setColor(0xffffff);
		g.drawString(cur + ":" + len, x + 1, y + 1, Graphics.TOP | Graphics.RIGHT);
	}

	public static void drawStatusBar(Graphics g, int cur, int len) {
		int clipWidth = g.getClipWidth();
		int clipHeight = g.getClipHeight();
		int softBarHeight = DrawUtils.getSoftBarHeight();
		// Example: a 240 by 320 clip with a 16-pixel soft bar gives w = 12 and h = 320 - 32 - 16 =
		// 272; cur 1 of len 2 fills 136 rows, growing upward from the bottom of a frame whose top
		// is at 320 / 40 + 16 - 1 = 23.
		int w = clipWidth / 20;
		int h = clipHeight - 2 * softBarHeight - clipHeight / 20;
		g.setColor(0x000000);
		g.drawRect(clipWidth - 2 * w - 1, clipHeight / 40 + softBarHeight - 1, w + 1, h + 1);
		int filled = cur * h / len;
		DrawUtils.drawRect(g, P.colup, P.coldn, clipWidth - 2 * w,
				clipHeight / 40 + softBarHeight + (h - filled), w, h - (h - filled));
	}

	public static void drawSTR(Graphics g, String left, String center, String right, int x, int y) {
		int comp = font.getHeight();
		int compl = font.stringWidth(left + "H");
		int compr = font.stringWidth(center + ":" + right + "H");
		if (P.isLight == true) {
			// In the light branch Graphics.setColor drops the alpha byte, so the box is opaque;
			// the other branch keeps alpha by going through drawRGB, fading toward the colour
			// shifted by transformARGBColorLight.
			int cr = 0x90626c68;
			g.setColor(cr);
			g.fillRect(x - 5, y, compl, comp);
		} else {
			int cr = 0x90626c68;
			DrawUtils.drawRGB(g, cr, DrawUtils.transformARGBColorLight(cr, 0xffffffc0), x - 5, y, compl, comp);
		}
		if (P.isLight == true) {
			int cr = 0x90335e9e;
			g.setColor(cr);
			g.fillRect(x - 5 + compl, y, compr, comp);
		} else {
			int cr = 0x90335e9e;
			DrawUtils.drawRGB(g, cr, DrawUtils.transformARGBColorLight(cr, 0xffffffc0), x - 5 + compl, y, compr,
					comp);
		}
		g.setColor(0x000000);
		g.setFont(font);
		if (left != null) {
			g.drawString(left, x, y, Graphics.TOP | Graphics.LEFT);
		}
		if (!center.equals("") || !center.equals(null)) {
			x = x + compl;
			g.drawString(center, x, y, Graphics.TOP | Graphics.LEFT);
		}
		if (!right.equals("") || !right.equals(null)) {
			x = x + font.stringWidth(center + "H");
			g.drawString(right, x, y, Graphics.TOP | Graphics.LEFT);
		}
	}

	/**
	 * Centres the non-empty parts two soft-bar heights above the bottom; left, center and right
	 * must all be non-null because equals is called on each, and "" omits a part.
	 */
	public static void drawSTR(Graphics g, String left, String center, String right) {
		int comp = font.getHeight();
		int compl = font.stringWidth(left + "H");
		int compc = font.stringWidth(center + "H");
		// empty parts do not count towards the centred width
		int total = (left.equals("") ? 0 : compl) + (center.equals("") ? 0 : compc)
				+ (right.equals("") ? 0 : font.stringWidth(right + "H"));
		// Example: a 240-wide clip with total 100 gives x = 70, and the backing box starts 5
		// pixels left of the text at 65.
		int x = g.getClipWidth() / 2 - total / 2;
		int y = g.getClipHeight() - 2 * DrawUtils.getSoftBarHeight();
		if (P.isLight == true) {
			g.setColor(P.colup);
			g.fillRect(x - 5, y, total, comp);
		} else {
			DrawUtils.drawRect(g, P.colup, 0x4eafda, x - 5, y, total, comp);
		}
		g.setColor(0x000000);
		g.setFont(font);
		if (left != null) {
			g.drawString(left, x, y, Graphics.TOP | Graphics.LEFT);
		}
		if (!center.equals("")) {
			x = x + compl;
			g.drawString(center, x, y, Graphics.TOP | Graphics.LEFT);
		}
		if (!right.equals("")) {
			x = x + compc;
			g.drawString(right, x, y, Graphics.TOP | Graphics.LEFT);
		}
	}

	public static void drawProgressBar(Graphics g, int cur, int len, String text) {
		int clipWidth = g.getClipWidth();
		int clipHeight = g.getClipHeight();

		if (len != 0) {
			// Example: cur 30 of len 120 on a 240-wide clip fills 60 pixels and prints 25%; with
			// len 0 the bar and percentage are skipped.
			int width = cur * clipWidth / len;
			// The bar starts one sixteenth of the height below the middle and is that tall,
			// leaving room for the caption whose bottom sits on the middle line.
			int progresstop = clipHeight / 2 + clipHeight / 16;

			if (P.isLight == true) {
				g.setColor(P.coldn);
				g.fillRect(0, progresstop, width, clipHeight / 16);
			} else {
				DrawUtils.drawRect(g, P.colup, P.coldn, 0, progresstop, width, clipHeight / 16);
			}

			g.setColor(P.fmtextnc);
			g.drawString(String.valueOf(cur * 100 / len) + "%", clipWidth / 2, progresstop,
					Graphics.HCENTER | Graphics.TOP);
			g.setColor(P.fmtextcur);
			g.drawString(String.valueOf(cur * 100 / len) + "%", clipWidth / 2 + 1, progresstop + 1,
					Graphics.HCENTER | Graphics.TOP);
		}
		if (!text.equals("") || text != null) {
			g.setColor(P.fmtextnc);
			g.drawString(text, clipWidth / 2, clipHeight / 2, Graphics.HCENTER | Graphics.BOTTOM);
			g.setColor(P.fmtextcur);
			g.drawString(text, clipWidth / 2 + 1, clipHeight / 2 + 1, Graphics.HCENTER | Graphics.BOTTOM);
		}
	}

	public static int getWidth() {
		return PPM.midlet.sm.getWidth();
	}

	/**
	 * light is added to each of the four channels and each sum is clamped to 0-255, so a positive
	 * value lightens and raises alpha and a negative one darkens; for example a channel of 200
	 * with light 100 clamps to 255.
	 */
	public static int transformARGBColorLight(int rgb, int light) {
		int blue = (rgb & 0xff) + light;
		int green = ((rgb >> 8) & 0xff) + light;
		int red = ((rgb >> 16) & 0xff) + light;
		int alpha = (rgb >>> 24) + light;

		if (alpha < 0) {
			alpha = 0;
		} else if (alpha > 255) {
			alpha = 255;
		}
		if (red < 0) {
			red = 0;
		} else if (red > 255) {
			red = 255;
		}
		if (blue < 0) {
			blue = 0;
		} else if (blue > 255) {
			blue = 255;
		}
		if (green < 0) {
			green = 0;
		} else if (green > 255) {
			green = 255;
		}
		return (alpha << 24) | (red << 16) | (green << 8) | blue;
	}

	public static void drawRect(Graphics g, int rgb1, int rgb2, int x, int y, int w, int h) {
		int r1 = 0xff & (rgb1 >> 16);
		int g1 = 0xff & (rgb1 >> 8);
		int b1 = 0xff & rgb1;
		int r2 = 0xff & (rgb2 >> 16);
		int g2 = 0xff & (rgb2 >> 8);
		int b2 = 0xff & rgb2;
		// Bands are about 3 pixels tall but there are at least 8; band i spans y + i*h/n to y +
		// (i+1)*h/n and takes the colour i/(n-1) of the way from rgb1 to rgb2, so rgb1 is at the
		// top and rgb2 at the bottom.
		int n = h / 3;

		if (n < 0) {
			n = -n;
		}

		if (n < 8) {
			n = 8;
		}

		for (int i = n - 1; i >= 0; i--) {
			int yTop = y + i * h / n;
			int yBot = y + (i + 1) * h / n;
			// When h is smaller than n some bands round to zero height and are skipped; h = 4
			// gives n = 8 and tops 0,0,1,1,2,2,3,3, so only every other band is drawn.
			if (yTop != yBot) {
				g.setColor(r1 + i * (r2 - r1) / (n - 1), g1 + i * (g2 - g1) / (n - 1), b1 + i * (b2 - b1) / (n - 1));
				g.fillRect(x, yTop, w, yBot - yTop);
			}
		}
	}

	/**
	 * This works like drawRect but blends alpha per band and draws each band through
	 * ImageUtils.drawRGBrect.
	 */
	public static void drawRGB(Graphics g, int argb1, int argb2, int x, int y, int w, int h) {
		int a1 = 0xff & (argb1 >>> 24);
		int r1 = 0xff & (argb1 >> 16);
		int g1 = 0xff & (argb1 >> 8);
		int b1 = 0xff & argb1;
		int a2 = 0xff & (argb2 >>> 24);
		int r2 = 0xff & (argb2 >> 16);
		int g2 = 0xff & (argb2 >> 8);
		int b2 = 0xff & argb2;

		int n = h / 3;
		if (n < 0) {
			n = -n;
		}
		if (n < 8) {
			n = 8;
		}

		for (int i = n - 1; i >= 0; i--) {
			int yTop = y + i * h / n;
			int yBot = y + (i + 1) * h / n;
			if (yTop != yBot) {
				// Alpha is interpolated like the colour channels, and the band colour is repacked
				// as ARGB.
				int a = a1 + i * (a2 - a1) / (n - 1);
				int r = r1 + i * (r2 - r1) / (n - 1);
				int gr = g1 + i * (g2 - g1) / (n - 1);
				int b = b1 + i * (b2 - b1) / (n - 1);

				int color = (a << 24) | (r << 16) | (gr << 8) | b;
				// one band of a single colour, cut to the clip
				ImageUtils.drawRGBrect(g, color, x, yTop, w, yBot - yTop);
			}
		}
	}

	public static int getSoftBarHeight() {
		// Two pixels taller than the font; the title bar, canvas layouts and tap zones in these
		// screens all size from this.
		return font.getHeight() + 2;
	}
}
