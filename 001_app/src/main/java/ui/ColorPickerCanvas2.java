/*
 * Shows a settings screen with a multicolour-mode checkbox and a row of ten colour swatches, all
 * read from and written to the shared P settings. selectedIndex 0 is the checkbox and 1 to 10 are
 * the swatches, so swatch i is selected when selectedIndex is i + 1. Confirming a swatch opens
 * ColorPickerCanvas for that swatch, and either soft key or a tap in a bottom corner returns to
 * the editor.
 */
package ui;

import Main.L;
import Main.P;
import Main.PPM;
import Main.KeyCodes;

import app.image.EditorCanvas;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public class ColorPickerCanvas2 extends Canvas {

	private int canvasWidth;
	private int canvasHeight;
	private byte selectedIndex = 0;

	public ColorPickerCanvas2() {
		setFullScreenMode(true);
		canvasWidth = getWidth();
		canvasHeight = getHeight();
	}

	public void paint(Graphics g) {
		setFullScreenMode(true);
		g.setColor(P.backgrnd);
		g.fillRect(0, 0, canvasWidth, canvasHeight);
		int softBarHeight = DrawUtils.getSoftBarHeight();
		// Title bar
		DrawUtils.drawTitle(g, L.str[L.mcm]);
		// Soft bar
		DrawUtils.drawSoftBar(g, L.str[L.Ok], L.str[L.Back]);

		g.setColor(0x000000);
		if (P.multicolormode == true) {
			g.fillRect(5, softBarHeight + 5, 10, 10);
		} else {
			g.drawRect(5, softBarHeight + 5, 10, 10);
		}

		g.drawString(L.str[L.mcm], 20, softBarHeight + 5, Graphics.TOP | Graphics.LEFT);
		// Ten cells with 3-pixel gaps share the width less the margins; on a 240-wide screen
		// cellSize is (240 - 36) / 10 = 20, so cell i starts at x = 3 + 23i.
		int cellSize = (canvasWidth - 6 - 30) / 10;
		for (int i = 0; i < 10; i++) {
			g.setColor(0x000000);
			g.drawRect(3 + i * (cellSize + 3), softBarHeight + 25, cellSize, cellSize);
			g.setColor(P.multicolor[i]);
			g.fillRect(4 + i * (cellSize + 3), softBarHeight + 25 + 1, cellSize - 1, cellSize - 1);
			if (selectedIndex - 1 == i) {
				g.setColor(P.obv);
				g.drawRect(2 + i * (cellSize + 3), softBarHeight + 25 - 1, cellSize + 2, cellSize + 2);
			}
		}
		if (selectedIndex == 0) {
			g.setColor(P.obv);
			g.drawRect(4, softBarHeight + 4, 12, 12);
		}
	}

	protected void keyPressed(int keyCode) {
		int gameAction;
		if ((gameAction = getGameAction(keyCode)) == Canvas.RIGHT
				|| gameAction == Canvas.UP) {
			// Right and up step forward, left and down step back, wrapping over the 11 positions 0
			// to 10.
			selectedIndex++;
			if (selectedIndex > 10) {
				selectedIndex = 0;
			}
		}
		if (gameAction == Canvas.LEFT || gameAction == Canvas.DOWN) {
			selectedIndex--;
			if (selectedIndex < 0) {
				selectedIndex = 10;
			}
		}
		if (gameAction == Canvas.FIRE) {
			if (selectedIndex == 0) {
				P.multicolormode = !P.multicolormode;
			} else {
				// P.multicolors receives the 1-based position, while the picker gets the 0-based
				// swatch index.
				P.multicolors = selectedIndex;
				PPM.dsp.setCurrent(new ColorPickerCanvas(this, (byte) (selectedIndex - 1)));
			}
		}
		if (keyCode == KeyCodes.rightSoftKey || keyCode == KeyCodes.leftSoftKey) {
			EditorCanvas.bMenu = false;
			EditorCanvas.inst = 14;
			PPM.dsp.setCurrent(PPM.midlet.ed);
		}
		repaint();
	}

	protected void keyRepeated(int keyCode) {
		keyPressed(keyCode);
	}

	protected void keyReleased(int keyCode) {
	}

	protected void pointerPressed(int x, int y) {
		int softBarHeight = DrawUtils.getSoftBarHeight();
		if (x < softBarHeight * 2 && y > canvasHeight - softBarHeight) {
			PPM.dsp.setCurrent(PPM.midlet.ed);
		} else if (x > canvasWidth - softBarHeight * 2 && y > canvasHeight - softBarHeight) {
			PPM.dsp.setCurrent(PPM.midlet.ed);
		}
	}

}
