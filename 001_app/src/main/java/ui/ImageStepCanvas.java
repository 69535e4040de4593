/*
 * Shows the editor's saved image steps one at a time, with left and right cycling through the
 * first EditorCanvas.ist of them and wrapping at both ends. Only in mode 1, set by the
 * two-argument constructor, do the confirm and cancel inputs act: confirm replaces the editor
 * image with a copy of the chosen step and pops one step off the count, cancel just returns to the
 * editor. The no-argument constructor uses PPM.midlet.ins and leaves mode 0, so that screen only
 * browses.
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

public class ImageStepCanvas extends Canvas {

	private int canvasWidth;
	private int canvasHeight;
	private Image[] images;
	private boolean showImage = true;
	private int imageIndex = 0;
	private int mode;

	public ImageStepCanvas() {
		setFullScreenMode(true);
		canvasWidth = getWidth();
		canvasHeight = getHeight();
		images = PPM.midlet.ins;
	}

	public ImageStepCanvas(Image[] isteps, int mode) {
		setFullScreenMode(true);
		canvasWidth = getWidth();
		canvasHeight = getHeight();
		images = new Image[EditorCanvas.ist];
		this.mode = mode;
		System.arraycopy(isteps, 0, images, 0, EditorCanvas.ist);
	}

	public void paint(Graphics g) {
		setFullScreenMode(true);

		g.setColor(P.backgrnd);
		g.fillRect(0, 0, canvasWidth, canvasHeight);
		// Title bar
		DrawUtils.drawTitle(g,
				L.str[L.Canc] + " " + (imageIndex + 1) + " "
						+ L.str[L.of] + " " + EditorCanvas.ist);
		// Soft bar
		DrawUtils.drawSoftBar(g, L.str[L.Ok], L.str[L.Canc]);
		if (showImage) {
			int softBarHeight = DrawUtils.getSoftBarHeight();
			Image view;
			// Portrait images are scaled to the height between title and soft bars less 5; others
			// to the height that makes their width fill the canvas, e.g. a 320 by 240 image on a
			// 240-wide canvas gives 180.
			if (images[imageIndex].getHeight() > images[imageIndex].getWidth()) {
				view = ImageUtils.ResizeImg(images[imageIndex], 0, canvasHeight - 2 * softBarHeight - 5);
			} else {
				int height = images[imageIndex].getHeight() * canvasWidth / images[imageIndex].getWidth();
				view = ImageUtils.ResizeImg(images[imageIndex], 0, height);
			}
			g.drawImage(view, (canvasWidth / 2), (canvasHeight / 2), Graphics.HCENTER | Graphics.VCENTER);
		}
	}

	public void keyPressed(int keyCode) {
		int gameAction;
		if ((gameAction = getGameAction(keyCode)) == Canvas.RIGHT) {
			imageIndex++;
			if (imageIndex >= EditorCanvas.ist) {
				imageIndex = 0;
			}
			repaint();
		}
		if (gameAction == Canvas.LEFT) {
			imageIndex--;
			if (imageIndex < 0) {
				imageIndex = EditorCanvas.ist - 1;
			}
			repaint();
		}
		if ((gameAction == Canvas.FIRE || keyCode == Canvas.KEY_NUM5 || keyCode == KeyCodes.leftSoftKey)
				&& mode == 1) {
			applyStep();
		}
		if (keyCode == KeyCodes.rightSoftKey && mode == 1) {
			PPM.dsp.setCurrent(PPM.midlet.ed);
		}
	}

	protected void pointerPressed(int x, int y) {
		int softBarHeight = DrawUtils.getSoftBarHeight();
		if (x < softBarHeight * 2 && y > canvasHeight - softBarHeight) {
			if (mode == 1) {
				applyStep();
			}
		} else if (x > canvasWidth - softBarHeight * 2 && y > canvasHeight - softBarHeight) {
			if (mode == 1) {
				PPM.dsp.setCurrent(PPM.midlet.ed);
			}
		}
	}

	/**
	 * Repeats handle only navigation, so holding the confirm key applies a step once.
	 */
	public void keyRepeated(int keyCode) {
		int gameAction;
		if ((gameAction = getGameAction(keyCode)) == Canvas.RIGHT) {
			imageIndex++;
			if (imageIndex >= EditorCanvas.ist) {
				imageIndex = 0;
			}
			repaint();
		}
		if (gameAction == Canvas.LEFT) {
			imageIndex--;
			if (imageIndex < 0) {
				imageIndex = EditorCanvas.ist - 1;
			}
			repaint();
		}
	}

	private void applyStep() {
		// The copy is taken from EditorCanvas.isteps, not this screen's array, and drawn into a
		// fresh mutable image so that EditorCanvas.G draws onto it rather than onto the stored
		// step.
		if (EditorCanvas.ist > 0) {
			EditorCanvas.ist--;
			EditorCanvas.srcX = EditorCanvas.isteps[imageIndex].getWidth();
			EditorCanvas.srcY = EditorCanvas.isteps[imageIndex].getHeight();
			Image image = Image.createImage(EditorCanvas.srcX, EditorCanvas.srcY);
			EditorCanvas.G = image.getGraphics();
			EditorCanvas.G.drawImage(EditorCanvas.isteps[imageIndex], 0, 0, Graphics.LEFT | Graphics.TOP);
			EditorCanvas.I = image;
		}
		PPM.dsp.setCurrent(PPM.midlet.ed);
	}
}
