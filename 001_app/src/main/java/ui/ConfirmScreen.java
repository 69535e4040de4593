/*
 * Full-screen resize dialog: it holds the new width and height as keypad-typed digit strings, an
 * aspect lock and a choice of scaling algorithm, and on OK replaces the editor image with a
 * resized copy. keyPressed and pointerPressed change the selection and the texts, paint draws four
 * boxes from that state, and applyResize parses the strings only at the end. Sizes are read from
 * EditorCanvas.I only when mode is 0; for any other mode both start at 0 and nothing is applied.
 */
package ui;

import Main.L;
import Main.P;
import Main.PPM;
import Main.KeyCodes;

import app.image.EditorCanvas;
import app.image.ImageUtils;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * Dialog box for resizing an image.
 */
public class ConfirmScreen extends javax.microedition.lcdui.Canvas {
	/**
	 * System face, bold, medium size; every text width below is measured with this font.
	 */
	private Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
	private int canvasWidth;
	private int canvasHeight;
	/**
	 * Each text's pixel width plus 2, fixed in the constructor, so the boxes keep their opening
	 * size as digits change.
	 */
	private int widthTextW;
	private int heightTextW;
	private int methodTextW;
	private int newWidth;
	private int newHeight;
	/**
	 * Size at open time; the aspect lock scales from these, not from the last typed values.
	 */
	private int origWidth;
	private int origHeight;
	private int mode; // only 0 (resize) applies the result
	private String widthText;
	private String heightText;
	private byte selectedField = 0; // 0=width, 1=height, 2=aspect lock, 3=algorithm
	private byte methodIndex = 0; // 0=nearest neighbour, 1=bilinear
	/**
	 * True when the next digit starts a new number instead of appending; it is set again once the
	 * text is 3 digits long, so at most 3 digits are kept.
	 */
	private boolean freshWidth = true; // clear width on new input
	private boolean freshHeight = true;
	/**
	 * While true, the arrow keys cycle methodIndex instead of moving between fields.
	 */
	private boolean methodToggled = false;
	private boolean keepAspect = false;
	private Displayable returnScreen;
	private String title;
	private String[] methodNames = new String[] {"Nearest Neighbour", "Bilinear"};

	public ConfirmScreen(Displayable next, String title, int mode) {
		setFullScreenMode(true);
		if (mode==0) {
			this.origWidth = this.newWidth = EditorCanvas.I.getWidth();
			this.origHeight = this.newHeight = EditorCanvas.I.getHeight();
		}
		this.mode = mode;
		canvasWidth = getWidth();
		canvasHeight = getHeight();
		this.title = title;
		widthText = String.valueOf(this.newWidth);
		heightText = String.valueOf(this.newHeight);
		widthTextW = font.stringWidth(widthText)+2;
		heightTextW = font.stringWidth(heightText)+2;
		// Widest algorithm name plus 2, so one box fits whichever name is shown.
		methodTextW = font.stringWidth(methodNames[0])+2;
		for (int i=0; i < methodNames.length; i++) {
			int mw = font.stringWidth(methodNames[i])+2;
			if (mw > methodTextW) methodTextW = mw;
		}
		returnScreen = next;
	}

	protected void paint(Graphics g) {
		setFullScreenMode(true);
		g.setColor(P.backgrnd);
		g.fillRect(0, 0, canvasWidth, canvasHeight);
		DrawUtils.drawTitle(g, title);
		DrawUtils.drawSoftBar(g, L.str[L.Ok], L.str[L.Back]);

		// Boxes sit around the screen centre: width a quarter-screen left, height a quarter right,
		// the algorithm box three box heights above and the aspect box two below, reusing the
		// height box's width; the selected one is filled with colup before all are outlined in
		// coldn.
		int h = DrawUtils.getSoftBarHeight()-2; // Height of the input boxes
		g.setColor(P.colup);
		if (selectedField==0)
			g.fillRect(canvasWidth/2-canvasWidth/4-widthTextW/2-1, canvasHeight/2-h/2, widthTextW+1, h);
		if (selectedField==1)
			g.fillRect(canvasWidth/2+canvasWidth/4-heightTextW/2-1, canvasHeight/2-h/2, heightTextW+1, h);
		if (selectedField==2)
			g.fillRect(canvasWidth/2-heightTextW/2-1, canvasHeight/2+h*2, heightTextW+1, h);
		if (selectedField==3)
			g.fillRect(canvasWidth/2-methodTextW/2-1, canvasHeight/2-h*3, methodTextW+1, h);

		g.setColor(P.coldn);
		g.drawRect(canvasWidth/2-canvasWidth/4-widthTextW/2-1, canvasHeight/2-h/2, widthTextW+1, h);
		g.drawRect(canvasWidth/2+canvasWidth/4-heightTextW/2-1, canvasHeight/2-h/2, heightTextW+1, h);
		// The aspect and algorithm boxes are filled solid while their option is on.
		if (keepAspect) g.fillRect(canvasWidth/2-heightTextW/2-1, canvasHeight/2+h*2, heightTextW+1, h);
		else g.drawRect(canvasWidth/2-heightTextW/2-1, canvasHeight/2+h*2, heightTextW+1, h);
		if (methodToggled) g.fillRect(canvasWidth/2-methodTextW/2-1, canvasHeight/2-h*3, methodTextW+1, h);
		else g.drawRect(canvasWidth/2-methodTextW/2-1, canvasHeight/2-h*3, methodTextW+1, h);

		g.setFont(font);
		g.drawString(widthText, canvasWidth/2-canvasWidth/4-widthTextW/2+1, canvasHeight/2-h/2, Graphics.TOP | Graphics.LEFT);
		g.drawString(heightText, canvasWidth/2+canvasWidth/4-heightTextW/2+1, canvasHeight/2-h/2, Graphics.TOP | Graphics.LEFT);
		g.drawString(methodNames[methodIndex], canvasWidth/2-methodTextW/2+1, canvasHeight/2-h*3, Graphics.TOP | Graphics.LEFT);

		g.setColor(0x000000);
		g.drawString(L.str[L.wdh], canvasWidth/2-canvasWidth/4, canvasHeight/2-h*2, Graphics.TOP | Graphics.HCENTER);
		g.drawString(L.str[L.hgt], canvasWidth/2+canvasWidth/4, canvasHeight/2-h*2, Graphics.TOP | Graphics.HCENTER);
		g.drawString(L.str[L.svpr], canvasWidth/2, canvasHeight/2+h-4, Graphics.TOP | Graphics.HCENTER);
		g.drawString(L.str[L.intr], canvasWidth/2, canvasHeight/2-h*4-4, Graphics.TOP | Graphics.HCENTER);
	}

	public void keyPressed(int keyCode) {
		// repaint only queues a paint, so the state changes made below are what get drawn.
		repaint();
		int action = getGameAction(keyCode);

		// Digit keys that double as arrows (2, 4, 6, 8) are excluded so they stay free for number
		// entry; LEFT and DOWN step back through fields 3, 2, 1, 0 and wrap, or through the
		// algorithms while that box is toggled.
		if ((action==Canvas.LEFT && keyCode!=Canvas.KEY_NUM4) || (action==Canvas.DOWN && keyCode!=Canvas.KEY_NUM8)) {
			if (methodToggled) {
				methodIndex--;
				if (methodIndex<0) methodIndex = (byte)(methodNames.length-1);
			} else {
				selectedField--;
				if (selectedField<0) selectedField = 3;
			}
		}

		if ((action==Canvas.UP && keyCode!=Canvas.KEY_NUM2) || (action==Canvas.RIGHT && keyCode!=Canvas.KEY_NUM6)) {
			if (methodToggled) {
				methodIndex++;
				if (methodIndex>=methodNames.length) methodIndex = 0;
			} else {
				selectedField++;
				if (selectedField>3) selectedField = 0;
			}
		}

		// Back leaves without applying anything.
		if (keyCode==KeyCodes.rightSoftKey) {
			PPM.dsp.setCurrent(returnScreen);
		}

		if (keyCode==KeyCodes.leftSoftKey) {
			applyResize();
		}

		// FIRE on the aspect or algorithm field only toggles it and returns; on a size field, or
		// in any other mode, it applies the resize.
		if (action==Canvas.FIRE && keyCode!=Canvas.KEY_NUM5) {
			if (selectedField==2 && mode==0) {
				keepAspect = !keepAspect;
				return;
			} else if (selectedField==3 && mode==0) {
				methodToggled = !methodToggled;
				return;
			} else {
				applyResize();
			}
		}

		// Number entry
		if (keyCode>=Canvas.KEY_NUM0 && keyCode<=Canvas.KEY_NUM9) {
			// The first digit after a reset replaces the text; later digits append.
			if (selectedField==0) {
				if (freshWidth) {
					widthText = String.valueOf(keyCode-Canvas.KEY_NUM0);
					freshWidth = false;
				} else widthText += String.valueOf(keyCode-Canvas.KEY_NUM0);
				// With the lock on, the other side follows by integer division: for a 200 by 100
				// image, typing 5 then 0 gives height 5*100/200 = 2, then 50*100/200 = 25.
				if (keepAspect) {
					newHeight = Integer.parseInt(widthText)*origHeight/origWidth;
					heightText = String.valueOf(newHeight);
				}

			} else if (selectedField==1) {
				if (freshHeight) {
					heightText = String.valueOf(keyCode-Canvas.KEY_NUM0);
					freshHeight = false;
				} else heightText += String.valueOf(keyCode-Canvas.KEY_NUM0);
				if (keepAspect) {
					newWidth = Integer.parseInt(heightText)*origWidth/origHeight;
					widthText = String.valueOf(newWidth);
				}
			}

			// Reaching 3 digits, including through the aspect lock, makes the next digit start
			// over.
			if (widthText.length()==3) freshWidth=true;
			if (heightText.length()==3) freshHeight=true;
		}
	}

	protected void pointerPressed(int x, int y) {
		int h = DrawUtils.getSoftBarHeight();
		// Touch areas are the soft-bar corners, twice the bar height wide: left applies, right
		// goes back.
		if (x<h*2 && y>canvasHeight-h) {
			applyResize();
			return;
		}
		if (x>canvasWidth-h*2 && y>canvasHeight-h) {
			PPM.dsp.setCurrent(returnScreen);
			return;
		}
	}

	/**
	 * Parses both texts only now; a non-positive size or a mode other than 0 leaves the dialog
	 * open with no change, and methodIndex is passed on as the algorithm number.
	 */
	private void applyResize() {
		newWidth = Integer.parseInt(widthText);
		newHeight = Integer.parseInt(heightText);
		if (newWidth>0 && newHeight>0 && mode==0) {
			EditorCanvas.openImage(ImageUtils.Resize(EditorCanvas.I, newWidth, newHeight, methodIndex));
			PPM.dsp.setCurrent(PPM.midlet.ed);
		}
	}
}
