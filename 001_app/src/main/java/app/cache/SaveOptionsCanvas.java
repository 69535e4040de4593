/*
 * Lets the user pick an export format and, for the formats that take one, a quality or a bit
 * depth, then stores the choice in P.saveformat and P.savequality and starts a worker thread.
 * While the static BAR flag is set, the same canvas draws a progress bar from BARCUR, BARALL and
 * BARSTR instead of the menu. startExport chooses the conversion routine from the psd flag and the
 * platform name, and getReturnScreen hands back the screen that Back returns to.
 */
package app.cache;

import Main.KeyCodes;
import Main.L;
import Main.P;
import Main.PPM;

import ui.DrawUtils;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public class SaveOptionsCanvas extends Canvas {

	/**
	 * qw is the pixel width of the quality number, used to size its highlight box; hCe is one menu
	 * row height, two pixels less than the soft bar.
	 */
	private int width, height, qw, hCe;
	private Font f = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
	/**
	 * sf indexes fmts: 0 JPG, 1 BMP, 2 PNG, 3 GIF89, 4 GIF87. Quality can only be changed for 0
	 * and 3, and bit depth only for 1. The save dialog's PPM (5) has no entry here and starts on 0.
	 */
	private int sf = P.saveformat > 4 ? 0 : P.saveformat;
	private String folder, fileName;
	/**
	 * q starts from P.savequality, which after a BMP save holds 24 or 8 rather than a quality.
	 */
	private int q = P.savequality;
	private boolean psd;
	/**
	 * The bit depth always starts at 24, whatever was saved last.
	 */
	private boolean a24 = true;
	private Displayable ret;
	/**
	 * The progress fields are static, so every instance shares them; the constructor clears the
	 * counters and text but leaves BAR as it is.
	 */
	public static boolean BAR = false;
	public static String BARSTR;
	public static int BARCUR, BARALL;
	private String fmts[] = { "JPG", "BMP", "PNG", "GIF89", "GIF87" };

	public SaveOptionsCanvas(Displayable ret, String folder, String fileName, boolean psd) {
		setFullScreenMode(true);
		width = getWidth();
		height = getHeight();
		BARALL = 0;
		BARCUR = 0;
		BARSTR = "";
		this.folder = folder;
		this.fileName = fileName;
		this.psd = psd;
		this.ret = ret;
		qw = f.stringWidth(String.valueOf(q));
		hCe = DrawUtils.getSoftBarHeight() - 2;

	}

	public void paint(Graphics g) {
		setFullScreenMode(true);
		g.setColor(P.backgrnd);
		g.fillRect(0, 0, width, height);
		if (BAR) {
			DrawUtils.drawProgressBar(g, BARCUR, BARALL, BARSTR);
		} else {
			g.setFont(f);
			int m = f.stringWidth(fmts[sf]) + 2;
			DrawUtils.drawSoftBar(g, L.str[L.Ok], L.str[L.Back]);
			DrawUtils.drawTitle(g, L.str[L.frfm]);
			g.setColor(0);
			for (int i = 0; i < fmts.length; i++) {
				if (i != sf) {
					// Rows start at height/2 - height/4 and are hCe apart: with height 320 and hCe
					// 20, JPG sits at 80 and GIF87 at 160, the quality label at row 5 (180) and
					// the number or bit depth at row 6 (200).
					g.drawString(fmts[i], width / 2, height / 2 - height / 4
							+ i * hCe, Graphics.TOP | Graphics.HCENTER);
				}
			}
			g.setColor(P.colup);
			g.fillRect(width / 2 - m / 2 - 1, height / 2 - height / 4 + sf
					* hCe, m + 1, hCe);
			g.setColor(P.coldn);
			g.drawRect(width / 2 - m / 2 - 1, height / 2 - height / 4 + sf
					* hCe, m + 1, hCe);
			g.setColor(0xffffff);
			g.drawString(fmts[sf], width / 2, height / 2 - height / 4 + sf
					* hCe, Graphics.TOP | Graphics.HCENTER);
			if (sf == 1) {
				g.setColor(P.colup);
				int r = f.stringWidth(String.valueOf(24) + " bits");
				g.fillRect(width / 2 - r / 2 - 1, height / 2 - height / 4 + 6
						* hCe, r + 1, hCe);
				g.setColor(0xffffff);
				if (a24)
					g.drawString(String.valueOf(24) + " bits", width / 2,
							height / 2 - height / 4 + 6 * hCe, Graphics.TOP
									| Graphics.HCENTER);
				else
					g.drawString(String.valueOf(8) + " bits", width / 2, height
							/ 2 - height / 4 + 6 * hCe, Graphics.TOP
							| Graphics.HCENTER);
			}
			if (sf == 0 || sf == 3) {
				g.setColor(P.colup);
				g.fillRect(width / 2 - qw / 2 - 1, height / 2 - height / 4 + 6
						* hCe, qw + 1, hCe);
				g.setColor(P.coldn);
				g.drawRect(width / 2 - qw / 2 - 1, height / 2 - height / 4 + 6
						* hCe, qw + 1, hCe);
				g.drawString(L.str[L.qual] + ":", width / 2, height / 2 - height
						/ 4 + 5 * hCe, Graphics.TOP | Graphics.HCENTER);
				g.setColor(0xffffff);
				g.drawString(String.valueOf(q), width / 2, height / 2 - height
						/ 4 + 6 * hCe, Graphics.TOP | Graphics.HCENTER);
			}
		}
		// Asking for another repaint from inside paint keeps the canvas redrawing continuously.
		repaint();
	}

	public void keyPressed(int keyCode) {
		int gameAction = getGameAction(keyCode);
		// Back does not return from the method, so the checks below still run on that key.
		if (keyCode == KeyCodes.rightSoftKey) {
			PPM.dsp.setCurrent(ret);
		}
		if (keyCode == KeyCodes.leftSoftKey || gameAction == Canvas.FIRE) {
			P.savequality = q;
			P.saveformat = sf;
			if (sf == 1)
				P.savequality = a24 ? 24 : 8;
			new Thread(new DisplayResetTask(this)).start();
		}
		if (gameAction == Canvas.UP) {
			sf--;
			if (sf < 0) {
				sf = fmts.length - 1;
			}
		}
		if (gameAction == Canvas.DOWN) {
			sf++;
			if (sf > fmts.length - 1) {
				sf = 0;
			}
		}
		if (gameAction == Canvas.LEFT && (sf == 0 || sf == 3)) {
			q--;
			// Quality wraps within 1 to 100: LEFT below 1 gives 100, and RIGHT past 100 gives 1.
			if (q <= 0)
				q = 100;
			qw = f.stringWidth(String.valueOf(q));
		}
		if (gameAction == Canvas.RIGHT && (sf == 0 || sf == 3)) {
			q++;
			if (q > 100)
				q = 1;
			qw = f.stringWidth(String.valueOf(q));
		}
		if ((gameAction == Canvas.LEFT || gameAction == Canvas.RIGHT) && sf == 1) {
			a24 = !a24;
		}
	}

	protected void pointerPressed(int x, int y) {
		int barHeight = DrawUtils.getSoftBarHeight();
		// Taps count only in the bottom soft-bar strip: the left 2*barHeight pixels confirm like
		// OK, the right 2*barHeight pixels go back. Confirming by tap starts a DisplaySwitchTask
		// rather than the DisplayResetTask the keys use.
		if (x < barHeight * 2 && y > (height - barHeight)) {
			P.savequality = q;
			P.saveformat = sf;
			if (sf == 1)
				P.savequality = a24 ? 24 : 8;
			new Thread(new DisplaySwitchTask(this)).start();
			System.gc();
		} else if (x > (width - (barHeight * 2)) && y > (height - barHeight)) {
			PPM.dsp.setCurrent(ret);
		}
	}

	/**
	 * Held keys repeat format and quality stepping only; the bit-depth toggle and OK are not
	 * repeated.
	 */
	public void keyRepeated(int keyCode) {
		int gameAction = getGameAction(keyCode);
		if (gameAction == Canvas.UP) {
			sf--;
			if (sf < 0) {
				sf = fmts.length - 1;
			}
		}
		if (gameAction == Canvas.DOWN) {
			sf++;
			if (sf > fmts.length - 1) {
				sf = 0;
			}
		}
		if (gameAction == Canvas.LEFT && (sf == 0 || sf == 3)) {
			q--;
			if (q <= 0)
				q = 100;
			qw = f.stringWidth(String.valueOf(q));
		}
		if (gameAction == Canvas.RIGHT && (sf == 0 || sf == 3)) {
			q++;
			if (q > 100)
				q = 1;
			qw = f.stringWidth(String.valueOf(q));
		}
	}

	static void startExport(SaveOptionsCanvas soc) {
		// PSD sources go to psd2frames and others to gif2frames; a platform name equal to
		// "Siemens" picks FileImageHelper, any other picks FileUtil.
		if (soc.psd)
			if (KeyCodes.Platform.equals("Siemens"))
				FileImageHelper.psd2frames(soc, soc.folder, soc.fileName);
			else
				FileUtil.psd2frames(soc, soc.folder, soc.fileName);
		else if (KeyCodes.Platform.equals("Siemens"))
			FileImageHelper.gif2frames(soc, soc.folder, soc.fileName);
		else
			FileUtil.gif2frames(soc, soc.folder, soc.fileName);
	}

	static Displayable getReturnScreen(SaveOptionsCanvas soc) {
		return soc.ret;
	}
}
