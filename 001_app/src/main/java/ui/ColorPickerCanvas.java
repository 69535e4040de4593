/*
 * A full-screen color picker in which the user moves a cross-hair over a resized palette image
 * with keys or the pointer. Every paint samples the pixel under the cursor into P.rc, P.gc and
 * P.bc, with alpha fixed at 0xFF, and shows it as a swatch and a hex string. The Ok soft key
 * stores that color in P.multicolor[slot]. A thread started in the constructor repeats the held
 * key's movement and requests repaints until running is false. Both soft keys save the cursor in
 * P.pcscx and P.pcscy for the next opening and return to the parent displayable.
 */
package ui;

import Main.L;
import Main.P;
import Main.PPM;
import Main.KeyCodes;

import app.image.ImageUtils;

import app.cache.ResourceImageLoader;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Show color picker canvas
 */
public class ColorPickerCanvas extends Canvas implements Runnable {
	private boolean running;
	private Thread thread;
	private int cursorX, cursorY;
	private int heldKey;
	private Image previewImage;
	private Displayable returnTo;
	private int softBarHeight;
	private Font font;
	private byte slot;
	private String hexColor;
	private String hexA, hexR, hexG, hexB;
	private int width, height;

	public ColorPickerCanvas(Displayable parent, byte slot) {
		setFullScreenMode(true);
		running = true;
		width = getWidth();
		height = getHeight();
		this.returnTo = parent;
		this.slot = slot;
		this.heldKey = 0;
		P.ac = 0xFF;
		P.bc = P.gc = P.rc = 0;
		this.cursorX = P.pcscx;
		this.cursorY = P.pcscy;
		// A saved position of (0,0) is treated as none saved, so the cursor starts at the screen
		// center.
		if (cursorX == 0 && cursorY == 0) {
			cursorX = width / 2;
			cursorY = height / 2;
			P.pcscx = cursorX;
			P.pcscy = cursorY;
		}
		ResourceImageLoader ril = new ResourceImageLoader();
		previewImage = ril.loadImages(1, 1144);
		softBarHeight = DrawUtils.getSoftBarHeight();
		// The image fills the width less 5 pixels on each side, so a 240-pixel screen gives 230
		// pixels, and the height less four soft-bar heights.
		previewImage = ImageUtils.Resize(previewImage, width - 10, height - 4
				* softBarHeight);
		font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL);
		thread = new Thread(this);
		thread.start();
	}

	public void paint(Graphics g) {
		g.setColor(P.backgrnd);
		g.fillRect(0, 0, width, height);
		g.setColor(P.obv);
		g.drawRect(0, 0, width - 1, height - 1);
		DrawUtils.drawTitle(g, L.str[L.chcol] + ". " + L.str[L.palt] + ".");
		g.setFont(font);
		int fh = font.getHeight() + 2;
		g.drawImage(previewImage, 5, softBarHeight + 2, Graphics.TOP
				| Graphics.LEFT);
		g.setColor(0x00);
		g.drawLine(cursorX + 1, cursorY, cursorX + 4, cursorY);
		g.drawLine(cursorX - 4, cursorY, cursorX - 1, cursorY);
		g.drawLine(cursorX, cursorY - 4, cursorX, cursorY - 1);
		g.drawLine(cursorX, cursorY + 1, cursorX, cursorY + 4);
		g.setColor(255 - P.rc, 255 - P.gc, 255 - P.bc);
		g.drawRect(9, height - 1 - (fh << 1), width - 17, fh);
		g.setColor(0);
		g.fillRect(10, height - (fh << 1), width / 2 - 9, fh - 1);
		ImageUtils.drawRGBrect(g, P.ac, P.rc, P.gc, P.bc, 10,
				height - (fh << 1), width - 8 - 10, fh - 1);
		// The cursor is in screen coordinates and the image is drawn at (5, softBarHeight + 2), so
		// that offset is subtracted. For example, cursor (5, softBarHeight + 2) samples image
		// pixel (0,0).
		int pixel = ImageUtils.get(previewImage, cursorX - 5, cursorY - 2
				- softBarHeight);
		P.rc = ImageUtils.acolor(pixel, 'r');
		P.gc = ImageUtils.acolor(pixel, 'g');
		P.bc = ImageUtils.acolor(pixel, 'b');
		g.setColor(P.obv);
		// Each channel becomes two lowercase hex digits, zero-padded. Alpha 255, red 10, green 0
		// and blue 200 give "ff0a00c8".
		hexA = Integer.toHexString(P.ac);
		if (hexA.length() < 2) {
			hexA = "0" + hexA;
		}
		hexR = Integer.toHexString(P.rc);
		if (hexR.length() < 2) {
			hexR = "0" + hexR;
		}
		hexG = Integer.toHexString(P.gc);
		if (hexG.length() < 2) {
			hexG = "0" + hexG;
		}
		hexB = Integer.toHexString(P.bc);
		if (hexB.length() < 2) {
			hexB = "0" + hexB;
		}
		hexColor = hexA + hexR + hexG + hexB;
		g.drawString(hexColor, 10, height - fh * 3, Graphics.TOP
				| Graphics.LEFT);
		DrawUtils.drawSoftBar(g, L.str[L.Ok], L.str[L.Back]);
	}

	/**
	 * Auto-repeat: keyRepeated records the held key, and each pass of about 5 ms moves the cursor
	 * one step in that key's direction. The cursor wraps vertically between softBarHeight+2 and
	 * softBarHeight+1 plus the image height, and horizontally between 5 and width-6.
	 */
	public void run() {
		do {
			int act = 0;
			if (this.heldKey != 0) {
				act = getGameAction(this.heldKey);
			}
			if (act == Canvas.UP) {
				cursorY--;
				if (cursorY < softBarHeight + 2) {
					cursorY = softBarHeight + 1 + previewImage.getHeight();
				}
			}
			if (act == Canvas.DOWN) {
				cursorY++;
				if (cursorY > softBarHeight + 1 + previewImage.getHeight()) {
					cursorY = softBarHeight + 2;
				}
			}
			if (act == Canvas.LEFT) {
				cursorX--;
				if (cursorX < 5) {
					cursorX = width - 6;
				}
			}
			if (act == Canvas.RIGHT) {
				cursorX++;
				if (cursorX > width - 6) {
					cursorX = 5;
				}
			}
			repaint();
			try {
				Thread.sleep(5);
			} catch (Exception e) {
			}
		} while (running);
	}

	public void keyPressed(int keyCode) {
		int gameAction = getGameAction(keyCode);
		if (keyCode == KeyCodes.leftSoftKey) {
			heldKey = 0;
			P.pcscx = cursorX;
			P.pcscy = cursorY;
			// The color saved is the one sampled during the last paint, not sampled again here.
			P.multicolor[slot] = ImageUtils.color(P.ac, P.rc,
					P.gc, P.bc);
			// Clearing running lets run finish its current pass and leave its loop.
			running = false;
			PPM.dsp.setCurrent(returnTo);
		}
		if (keyCode == KeyCodes.rightSoftKey) {
			heldKey = 0;
			P.pcscx = cursorX;
			P.pcscy = cursorY;
			running = false;
			PPM.dsp.setCurrent(returnTo);
		}
		if (gameAction == Canvas.UP) {
			cursorY--;
			if (cursorY < softBarHeight + 2) {
				cursorY = softBarHeight + 1 + previewImage.getHeight();
			}
		}
		if (gameAction == Canvas.DOWN) {
			cursorY++;
			if (cursorY > softBarHeight + 1 + previewImage.getHeight()) {
				cursorY = softBarHeight + 2;
			}
		}
		if (gameAction == Canvas.LEFT) {
			cursorX--;
			if (cursorX < 5) {
				cursorX = width - 6;
			}
		}
		if (gameAction == Canvas.RIGHT) {
			cursorX++;
			if (cursorX > width - 6) {
				cursorX = 5;
			}
		}
	}

	protected void pointerDragged(int x, int y) {
		cursorX = x;
		cursorY = y;
	}

	protected void pointerPressed(int x, int y) {
		int barHeight = DrawUtils.getSoftBarHeight();
		// A tap in the bottom bar within two bar heights of the right edge acts as Back, and one
		// within two bar heights of the left edge acts as Ok. Any other tap moves the cursor.
		if (x > width - barHeight * 2 && y > height - barHeight) {
			heldKey = 0;
			P.pcscx = cursorX;
			P.pcscy = cursorY;
			running = false;
			PPM.dsp.setCurrent(returnTo);
		} else if (x < barHeight * 2 && y > height - barHeight) {
			heldKey = 0;
			P.pcscx = cursorX;
			P.pcscy = cursorY;
			P.multicolor[slot] = ImageUtils.color(P.ac, P.rc,
					P.gc, P.bc);
			running = false;
			PPM.dsp.setCurrent(returnTo);
		} else {
			cursorX = x;
			cursorY = y;
		}
	}

	protected void pointerReleased(int x, int y) {
		cursorX = x;
		cursorY = y;
	}

	/**
	 * Only the key is recorded here; the movement itself happens in run until keyReleased clears
	 * it.
	 */
	public void keyRepeated(int keyCode) {
		heldKey = keyCode;
	}

	public void keyReleased(int keyCode) {
		heldKey = 0;
	}
}
