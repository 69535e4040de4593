/*
 * Brush picker: left and right step EditorCanvas.brsmode through brushes stored as numbered
 * resources, loading each into EditorCanvas.brsmtx and drawing it scaled to fit the screen. Mode 0
 * means no brush and draws nothing. OK keeps the shown brush; cancel restores the mode saved at
 * construction and reloads it.
 */
package ui;

import Main.L;
import Main.P;
import Main.PPM;
import Main.KeyCodes;

import app.image.EditorCanvas;

import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * Brush selection screen
 */
public class MenuScreen extends Canvas { 
	private int canvasWidth;
	private int canvasHeight;
	private String brushName = "";
	private int originalMode;
	/**
	 * Class of Main.PPM, looked up once and then reused to resolve the brush resources.
	 */
	private static Class classRef; 


	public MenuScreen() {
		setFullScreenMode(true);
		originalMode = EditorCanvas.brsmode;
		canvasWidth = getWidth();
		canvasHeight = getHeight();
	}

	public void paint(Graphics g) {
		setFullScreenMode(true);
		g.setColor(P.backgrnd);
		g.fillRect(0, 0, canvasWidth, canvasHeight);

		DrawUtils.drawTitle(g, EditorCanvas.brsmode + ". " + brushName);
		DrawUtils.drawSoftBar(g, L.str[L.Ok], L.str[L.Canc]);

		g.setColor(0x000000);
		if (EditorCanvas.brsmode != 0) drawBrush(g);
	}

	public void keyPressed(int keyCode) {
		int action = getGameAction(keyCode);

		// RIGHT loads the next brush file.
		if (action == Canvas.RIGHT) {
			EditorCanvas.brsmode++;
			loadBrush();
			repaint();
		}

		// LEFT steps back; brsmode never drops below 0.
		if (action == Canvas.LEFT) {
			// From 3 this goes to 2; from 2 it loads brush 1 and then drops on to 0; from 1 it
			// goes straight to 0.
			if (EditorCanvas.brsmode > 1) {
				EditorCanvas.brsmode--;
				loadBrush();
			}
			if (EditorCanvas.brsmode == 1) {
				EditorCanvas.brsmode--;
			}
			repaint();
		}

		if (action == Canvas.FIRE || keyCode == Canvas.KEY_NUM5 || keyCode==KeyCodes.leftSoftKey) {
			PPM.dsp.setCurrent(PPM.midlet.ed);
		}

		if (keyCode ==KeyCodes.rightSoftKey) {
			// For an original mode of 0, loadBrush returns early and leaves the last loaded matrix
			// in place.
			EditorCanvas.brsmode = originalMode;
			loadBrush();
			PPM.dsp.setCurrent(PPM.midlet.ed);
		}
	}

	/**
	 * Held arrows repeat the same stepping as keyPressed.
	 */
	public void keyRepeated(int keyCode) {
		int action = getGameAction(keyCode);

		if (action == Canvas.RIGHT) {
			EditorCanvas.brsmode++;
			loadBrush();
			repaint();
		}

		if (action == Canvas.LEFT) {
			if (EditorCanvas.brsmode > 1) {
				EditorCanvas.brsmode--;
				loadBrush();
			}
			if (EditorCanvas.brsmode == 1) {
				EditorCanvas.brsmode--;
			}
			repaint();
		}
	}

	private void drawBrush(Graphics g) {
		int cellSize = P.lw;
		int h = canvasHeight - 2*DrawUtils.getSoftBarHeight();

		// Starting from P.lw, the cell shrinks by one while the matrix is too wide, or too tall
		// for the space between the bars; the first index is the column and the second the row.
		while (EditorCanvas.brsmtx.length*cellSize > canvasWidth || EditorCanvas.brsmtx[0].length*cellSize > h && cellSize>1) // Shrink cell size to fit screen
			cellSize--;

		int x = canvasWidth/2-(EditorCanvas.brsmtx.length*cellSize)/2;
		int y = h/2-(EditorCanvas.brsmtx[0].length*cellSize)/2;

		for (int i=0; i<EditorCanvas.brsmtx.length; i++) {
			for (int j=0; j<EditorCanvas.brsmtx[0].length; j++) {
				if (EditorCanvas.brsmtx[i][j]==1) g.fillRect(x+cellSize*i, y+cellSize*j, cellSize, cellSize);
			}
		}
	}

	/**
	 * Resource layout: a UTF name, two shorts for the first and second dimension, then one byte
	 * per cell in first-index order; only cells holding 1 are drawn. The two readShort calls run
	 * left to right, so their order matches the file.
	 */
	private void loadBrush() {
		try {
			if (EditorCanvas.brsmode == 0) return;
			InputStream s = (classRef == null ? classRef = classForName("Main.PPM") : classRef).getResourceAsStream("/brushes/" + String.valueOf(EditorCanvas.brsmode) + ".ppb");
			DataInputStream d = new DataInputStream(s);
			brushName = d.readUTF();
			EditorCanvas.brsmtx = new byte[d.readShort()][d.readShort()];

			for (int j = 0; j<EditorCanvas.brsmtx.length; j++) {
				for (int k = 0; k < EditorCanvas.brsmtx[0].length; k++) {
					EditorCanvas.brsmtx[j][k] = d.readByte();
				}
			}
			d.close();
		}catch (Exception e){
			brushName = P.brsname;
			EditorCanvas.brsmtx = P.brsmtx;
			EditorCanvas.brsmode--;
		}
	} 

	/**
	 * Turns ClassNotFoundException into NoClassDefFoundError, an Error that the catch in loadBrush
	 * does not take.
	 */
	private static Class classForName(String className) { 
		try { 
			return Class.forName(className); 
		} catch (ClassNotFoundException e) { 
			throw new NoClassDefFoundError(e.getMessage()); 
		}
	}

}
