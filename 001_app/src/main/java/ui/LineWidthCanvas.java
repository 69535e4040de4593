/*
 * Lets the user pick a stroke width from 1 to 49, starting at P.lw and previewing it as a line
 * across the middle of the screen drawn with ImageUtils.drawStrokeLine. Only mode 1, set by the
 * int constructor, acts on confirm, which stores the width in P.lw, and on cancel, which leaves
 * P.lw as it was; both return to the editor.
 */
package ui;

import Main.L;
import Main.P;
import Main.PPM;
import Main.KeyCodes;

import app.image.EditorCanvas;
import app.image.ImageUtils;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class LineWidthCanvas extends Canvas {

	private int canvasWidth;
	private int canvasHeight;
	private Image[] images;
	/**
	 * Read once at construction, so each new screen starts from the last confirmed width.
	 */
	private int lineWidth = P.lw;
	private int mode;

	public LineWidthCanvas() {
		setFullScreenMode(true);
		canvasWidth = getWidth();
		canvasHeight = getHeight();
		images = PPM.midlet.ins;
	}

	public LineWidthCanvas(int mode) {
		setFullScreenMode(true);
		canvasWidth = getWidth();
		canvasHeight = getHeight();
		images = new Image[EditorCanvas.ist];
		this.mode = mode;
		System.arraycopy(images, 0, images, 0, EditorCanvas.ist);
	}

	public void paint(Graphics g) {
		setFullScreenMode(true);
		g.setColor(P.backgrnd);
		g.fillRect(0, 0, canvasWidth, canvasHeight);
		// Title bar
		DrawUtils.drawTitle(g, L.str[L.linw] + " " + lineWidth);
		// Soft bar
		DrawUtils.drawSoftBar(g, L.str[L.Ok], L.str[L.Canc]);
		g.setColor(0x000000);
		ImageUtils.drawStrokeLine(g, 0, canvasHeight / 2, canvasWidth, canvasHeight / 2, lineWidth);
	}

	public void keyPressed(int keyCode) {
		int gameAction;
		if ((gameAction = getGameAction(keyCode)) == Canvas.RIGHT) {
			// Right past 49 wraps to 1 and left below 1 wraps to 49, the same in keyPressed and
			// keyRepeated.
			lineWidth++;
			if (lineWidth >= 50) {
				lineWidth = 1;
			}
			repaint();
		}
		if (gameAction == Canvas.LEFT) {
			lineWidth--;
			if (lineWidth <= 0) {
				lineWidth = 49;
			}
			repaint();
		}

		if ((gameAction == Canvas.FIRE || keyCode == Canvas.KEY_NUM5 || keyCode == KeyCodes.leftSoftKey)
				&& mode == 1) {
			P.lw = lineWidth;
			PPM.dsp.setCurrent(PPM.midlet.ed);
		}
		if (keyCode == KeyCodes.rightSoftKey && mode == 1) {
			PPM.dsp.setCurrent(PPM.midlet.ed);
		}
	}

	/**
	 * Repeats only change the width, so holding confirm stores it once.
	 */
	public void keyRepeated(int keyCode) {
		int gameAction;
		if ((gameAction = getGameAction(keyCode)) == Canvas.RIGHT) {
			lineWidth++;
			if (lineWidth >= 50) {
				lineWidth = 1;
			}
			repaint();
		}
		if (gameAction == Canvas.LEFT) {
			lineWidth--;
			if (lineWidth <= 0) {
				lineWidth = 49;
			}
			repaint();
		}
	}

}
