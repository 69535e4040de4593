/*
 * Runs a full-screen color picker in which a crosshair moves over a palette image, and the pixel
 * under it becomes the shared color in P.ac, P.rc, P.gc and P.bc. The constructor starts a thread
 * whose run loop moves the cursor while a key is held (actKey is set by keyRepeated and cleared by
 * keyReleased) and repaints. keyPressed and the pointer methods move the cursor directly. paint
 * samples the palette and prints the color as hex. apply stores the color in EditorCanvas.rgb1 and
 * returns to the editor; cancel returns without storing it, and both end the loop.
 */
package app.image;

import Main.L;
import Main.P;
import Main.PPM;
import Main.KeyCodes;

import app.cache.ResourceImageLoader;

import ui.DrawUtils;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class ColorPicker2 extends Canvas implements Runnable {
private static Thread thread;

private String hexAlpha;
private String hexRed;
private String hexGreen;
private String hexBlue;
private String hexColor;
private Image map;
private boolean picker;
private int actKey;
private Font font;
private int cx;
private int cy;
// where the color was last sampled; -1 samples on the first paint
private int sx = -1;
private int sy;
private int height;
private int width;
private int sbh;

/**
 * Resets the shared color to opaque black and restores the saved cursor; 0,0 counts as unsaved, so
 * on a 240x320 screen the cursor starts at 120,160.
 */
public ColorPicker2() {
setFullScreenMode(true);
width = getWidth();
height = getHeight();
picker = true;
actKey = 0;
P.ac = 255;
P.rc = 0;
P.gc = 0;
P.bc = 0;
cx = P.pcscx;
cy = P.pcscy;
	
	if (cx == 0 && cy == 0) {
	P.pcscx = width/2;
	cx = P.pcscx;
	P.pcscy = height/2;
	cy = P.pcscy;
	}

ResourceImageLoader loader = new ResourceImageLoader();
map = loader.loadImages(1, 1144);
sbh = DrawUtils.getSoftBarHeight();

// The palette is drawn at x 5, y sbh+2, so subtracting those offsets from screen coordinates gives
// palette pixels; the wrap limits below use the same offsets.
map = ImageUtils.Resize(map, width-10, height - 4 * sbh);
font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL);

thread = new Thread(this);
thread.start();
}

public void paint(Graphics g) {
g.setColor(P.backgrnd);
g.fillRect(0, 0, width, height);
g.setColor(P.obv);
g.drawRect(0, 0, width - 1, height - 1);
DrawUtils.drawTitle(g, L.str[L.chcol]+". " + L.str[L.palt] + ".");
g.setFont(font);
// wh is one text line plus 2 px; the swatch sits two lines above the bottom and the hex string one
// line above it.
int wh = font.getHeight() + 2;

g.drawImage(map, 5, sbh + 2, Graphics.TOP | Graphics.LEFT);
g.setColor(0);
g.drawLine(cx + 1, cy, cx + 4, cy);
g.drawLine(cx - 1, cy, cx - 4, cy);
g.drawLine(cx,     cy - 1, cx,     cy - 4);
g.drawLine(cx,     cy + 1, cx,     cy + 4);

// The outline uses the inverse of the current color so it contrasts with the swatch.
g.setColor(255 - P.rc, 255 - P.gc, 255 - P.bc);
g.drawRect(9, height - 1 - (wh << 1), width - 17, wh);

g.setColor(0);
g.fillRect(10, height - (wh << 1), (width / 2) - 9, wh - 1);
ImageUtils
        .drawRGBrect(g, P.ac, P.rc, P.gc, P.bc, 10, height - (wh << 1), width - 8 - 10, wh - 1);
// sample the color under the cursor from the palette image once the cursor has moved, so a
// color swapped in with 0 stays until then
if (cx != sx || cy != sy) {
sx = cx;
sy = cy;
// With sbh 20, a cursor at (125, 100) reads palette pixel (120, 78).
P.rc = ImageUtils.acolor(ImageUtils.get(map, cx - 5, cy - sbh - 2), 'r');
P.gc = ImageUtils.acolor(ImageUtils.get(map, cx - 5, cy - sbh - 2), 'g');
P.bc = ImageUtils.acolor(ImageUtils.get(map, cx - 5, cy - sbh - 2), 'b');
}
g.setColor(P.obv);
// Each channel is padded to two hex digits, so 255,0,10,200 gives ff000ac8.
hexAlpha = Integer.toHexString(P.ac);
	if (hexAlpha.length() < 2) {
		hexAlpha = "0" + hexAlpha;
	}
hexRed = Integer.toHexString(P.rc);
	if (hexRed.length() < 2) {
		hexRed = "0" + hexRed;
	}
hexGreen = Integer.toHexString(P.gc);
	if (hexGreen.length() < 2) {
		hexGreen = "0" + hexGreen;
	}
hexBlue = Integer.toHexString(P.bc);
	if (hexBlue.length() < 2) {
		hexBlue = "0" + hexBlue;
	}
hexColor = hexAlpha + hexRed + hexGreen + hexBlue;
g.drawString(hexColor,       10, height - (wh << 1) - wh, Graphics.TOP | Graphics.LEFT);
DrawUtils.drawSoftBar(g, L.str[L.Ok], L.str[L.Back]);
}

/**
 * Each pass moves at most one pixel, so a held key steps about every 5 ms; it repaints even when
 * no key is held.
 */
public void run() {
	do {
		int action = 0;
		if (actKey != 0) {
		action = getGameAction(actKey);
		}
		
		if (action == Canvas.UP) {
		cy--;
			// Rows run from sbh+2 to sbh+1+map height and wrap at either end; with sbh 20 and a
			// 240-row map, that is 22 to 261.
			if (cy < sbh + 2) {
			cy = sbh + 1 + map.getHeight();
			}
		}
		if (action == Canvas.DOWN) {
		cy++;
			if (cy > sbh + 1 + map.getHeight()) {
			cy = sbh + 2;
			}
		}
		if (action == Canvas.LEFT) {
		cx--;
			// Columns 5 to width-6 match the palette's width-10 pixels drawn from x 5.
			if (cx < 5) {
			cx = width - 6;
			}
		}
		if (action == Canvas.RIGHT) {
		cx++;
			if (cx > width - 6) {
			cx = 5;
			}
		}

	repaint();
		try {
		Thread.sleep(5);
		} catch (Exception ex) { }
	} while (picker);
}

public void keyPressed(int keyCode) {
int action = 0;
action = getGameAction(keyCode);
	
	if (keyCode == KeyCodes.leftSoftKey) {
	apply();
	}
	if (keyCode == KeyCodes.rightSoftKey) {
	cancel();
	}
	
	if (action == Canvas.UP) {
	cy--;
		if (cy < sbh + 2) {
		cy = sbh + 1 + map.getHeight();
		}
	}
	if (action == Canvas.DOWN) {
	cy++;
		if (cy > sbh + 1 + map.getHeight()) {
		cy = sbh + 2;
		}
	}
	if (action == Canvas.LEFT) {
	cx--;
		if (cx < 5) {
		cx = width - 6;
		}
	}
	if (action == Canvas.RIGHT) {
	cx++;
		if (cx > width - 6) {
		cx = 5;
		}
	}
 // swap the current color with the secondary one
 if (keyCode == Canvas.KEY_NUM0) {
int tempRGB = EditorCanvas.rgb2;
// The current channels are packed before they are overwritten by the unpacked secondary color.
EditorCanvas.rgb2 = ImageUtils.color(P.ac, P.rc, P.gc, P.bc);
P.ac = ImageUtils.acolor(tempRGB, 'a');
P.rc = ImageUtils.acolor(tempRGB, 'r');
P.gc = ImageUtils.acolor(tempRGB, 'g');
P.bc = ImageUtils.acolor(tempRGB, 'b');
	
	}
}

protected void pointerDragged(int x, int y) {
cx = x;
cy = y;
}

protected void pointerPressed(int x, int y) {
int softBarHeight = DrawUtils.getSoftBarHeight();

	// The bottom corners, 2*sbh wide and sbh high, act as soft keys: right cancels, left applies,
	// and any other press moves the cursor.
	if (x > (width - (softBarHeight + softBarHeight)) && y > (height - softBarHeight)) {
	cancel();
	} else if (x < (softBarHeight + softBarHeight) && y > (height - softBarHeight)) {
	apply();
	} else {
	cx = x;
	cy = y;
	}
}

protected void pointerReleased(int x, int y) {
cx = x;
cy = y;
}

public void keyRepeated(int keyCode) {
// Only records the key; the run loop does the repeated moving.
actKey = keyCode;
}

public void keyReleased(int keyCode) {
actKey = 0;
}

private void apply() {
// Clearing actKey stops the run loop from moving the cursor during its final pass.
actKey = 0;
P.pcscx = cx;
P.pcscy = cy;
EditorCanvas.rgb1 = ImageUtils.color(P.ac, P.rc, P.gc, P.bc);
EditorCanvas.G.setColor(EditorCanvas.rgb1);
// picker false ends the run loop after its current pass.
picker = false;
PPM.dsp.setCurrent(PPM.midlet.ed);
}

private void cancel() {
// Saves the cursor for next time, but EditorCanvas.rgb1 keeps its old value.
actKey = 0;
P.pcscx = cx;
P.pcscy = cy;
picker = false;
PPM.dsp.setCurrent(PPM.midlet.ed);
}
}
