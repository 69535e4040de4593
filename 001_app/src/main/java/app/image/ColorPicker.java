/*
 * Lets the user edit an ARGB colour held in the static fields P.ac, P.rc, P.gc and P.bc, each from
 * 0 to 255. Keys 1–9, * and # step a component up or down with wraparound, or clear it to 0. A
 * background thread keeps stepping while a key is held. Each paint draws four proportional bars, a
 * preview over a half-black strip and the AARRGGBB hex string. The left soft key or a tap on the
 * bottom-left stores the colour in EditorCanvas.rgb1. The right soft key or a tap on the
 * bottom-right leaves rgb1 unchanged. Both return to PPM.midlet.ed.
 */
package app.image;

import Main.L;
import Main.P;
import Main.PPM;
import Main.KeyCodes;

import ui.DrawUtils;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public class ColorPicker extends Canvas implements Runnable {
    private Thread thread;

    /**
     * Holds the key being repeated, or 0 for none. keyRepeated sets it. keyReleased, applyAndClose
     * and cancelAndClose clear it. The polling thread reads it.
     */
    private int lastKey;
    private int width;
    private int height;

    private Font font;

    /**
     * These strings are rebuilt on every paint and only hold the text last drawn.
     */
    private String hexAlpha;
    private String hexRed;
    private String hexGreen;
    private String hexBlue;
    private String hexColor;

    public ColorPicker() {
        setFullScreenMode(true);

        width = getWidth();
        height = getHeight();

        lastKey = 0;
        font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL);

        thread = new Thread(this);
        thread.start();
    }

    public void paint(Graphics g) {
        g.setColor(P.backgrnd);
        g.fillRect(0, 0, width, height);
        g.setColor(P.obv);
        g.drawRect(0, 0, width - 1, height - 1);

        DrawUtils.drawTitle(g, L.str[L.chcol]+". ARGB");

        g.setFont(font);

        // Rows sit at y = barHeight*n + 10 + 3*(n-1) for n = 1..4, which leaves a 3-pixel gap
        // between bars.
        int barHeight = font.getHeight() + 2;

        // Colors...
        // Red
        g.setColor(255,0,0);
        g.drawString(P.rc+"", 10, barHeight + 10 + 1, Graphics.LEFT | Graphics.TOP);
        g.setColor(0x0094FF);
        g.drawRect(39, barHeight + 10, width - 8 - 39, barHeight);
        // The fill length scales the component to the bar's inner width: with width 240 and P.rc
        // 128, 128*192/255 gives 96 pixels.
        ImageUtils.drawHGradient(g, P.rc, 255, 0, 0, 0, 0, 40, barHeight + 10 + 1, P.rc * (width - 8 - 40) / 255, barHeight - 1);

        // Green
        g.setColor(0,255,0);
        g.drawString(P.gc+"", 10, barHeight * 2 + 13 + 1, Graphics.LEFT | Graphics.TOP);
        g.setColor(0x0094FF);
        g.drawRect(39, barHeight * 2 + 13, width - 8 - 39, barHeight);
        ImageUtils.drawHGradient(g, 0, 0, P.gc, 255, 0, 0, 40, barHeight * 2 + 13 + 1, P.gc * (width - 8 - 40) / 255, barHeight - 1);

        // Blue
        g.setColor(0,0,255);
        g.drawString(P.bc+"", 10, barHeight*3 + 16 + 1, Graphics.LEFT | Graphics.TOP);
        g.setColor(0x0094FF);
        g.drawRect(39, barHeight*3 + 16, width - 8 - 39, barHeight);
        ImageUtils.drawHGradient(g, 0, 0, 0, 0, P.bc, 255, 40, barHeight*3 + 16 + 1, P.bc * (width - 8 - 40) / 255, barHeight - 1);

        // Alpha
        g.setColor(0,0,0);
        g.drawString(P.ac+"", 10, barHeight * 4 + 19 + 1, Graphics.LEFT | Graphics.TOP);
        g.setColor(0x0094FF);
        g.drawRect(39, barHeight * 4 + 19, width - 8 - 39, barHeight);
        // Below full opacity, a translucent black bar is drawn, over a grid when P.isLight is set.
        // At 255 the bar is plain black for the full inner width.
        if(P.ac != 255){
            if(P.isLight)
                ImageUtils.drawGrid(g, 40, barHeight * 4 + 19, width - 8, barHeight);
            ImageUtils.drawRGBrect(g, P.ac, 0, 0, 0, 40, barHeight * 4 + 19 + 1, P.ac * (width - 8 - 40) / 255, barHeight - 1);

        }else{
            g.setColor(0);
            g.fillRect(40, barHeight * 4 + 19, width - 8 - 40, barHeight);
        }

        // Example...
        g.setColor(255 - P.rc, 255 - P.gc, 255 - P.bc);
        g.drawRect(9, barHeight*5 + 24, width - 17, barHeight);
        g.setColor(0x000000);
        // Only the left half is painted black before the translucent preview covers the whole
        // strip. The difference between the two halves shows the alpha.
        g.fillRect(10, barHeight*5 + 25, width / 2 - 9, barHeight - 1);
        ImageUtils.drawRGBrect(g, P.ac, P.rc, P.gc, P.bc, 10, barHeight*5 + 25, width - 8 - 10, barHeight - 1);

        // Hexadecimal view of color...
        g.setColor(P.obv);

        // Each component is padded to two hex digits, so ac 255, rc 0, gc 128, bc 15 gives
        // "ff00800f".
        hexAlpha = Integer.toHexString(P.ac);
        if(hexAlpha.length()<2)hexAlpha="0"+hexAlpha;

        hexRed = Integer.toHexString(P.rc);
        if(hexRed.length()<2)hexRed="0"+hexRed;

        hexGreen = Integer.toHexString(P.gc);
        if(hexGreen.length()<2)hexGreen="0"+hexGreen;

        hexBlue = Integer.toHexString(P.bc);
        if(hexBlue.length()<2)hexBlue="0"+hexBlue;

        hexColor = hexAlpha+hexRed+hexGreen+hexBlue;

        g.drawString(hexColor, 10, height - barHeight * 3, Graphics.LEFT | Graphics.TOP);

        // Soft buttons...
        DrawUtils.drawSoftBar(g, L.str[L.Ok], L.str[L.Back]);
    }

    /**
     * Polls every 5 ms with no exit. A held key steps its component once per pass, for example key
     * 1 at P.rc 0 wraps it to 255. Here key 0 clears alpha, unlike keyPressed.
     */
    public void run() {
        while (true) {
            // Because of short-circuit evaluation, the decrement only happens when the key
            // matches.
            if (lastKey == Canvas.KEY_NUM1 && --P.rc < 0) P.rc = 255;
            if (lastKey == Canvas.KEY_NUM2) P.rc = 0;
            if (lastKey == Canvas.KEY_NUM3 && ++P.rc > 255) P.rc = 0;
            if (lastKey == Canvas.KEY_NUM4 && --P.gc < 0) P.gc = 255;
            if (lastKey == Canvas.KEY_NUM5) P.gc = 0;
            if (lastKey == Canvas.KEY_NUM6 && ++P.gc > 255) P.gc = 0;
            if (lastKey == Canvas.KEY_NUM7 && --P.bc < 0) P.bc = 255;
            if (lastKey == Canvas.KEY_NUM8) P.bc = 0;
            if (lastKey == Canvas.KEY_NUM9 && ++P.bc > 255) P.bc = 0;
            if (lastKey == Canvas.KEY_STAR && --P.ac < 0) P.ac = 255;
            if (lastKey == Canvas.KEY_NUM0) P.ac = 0;
            if (lastKey == Canvas.KEY_POUND && ++P.ac > 255) P.ac = 0;


            // Repaints only while a key is held, so an idle picker does not redraw.
            if (lastKey != 0) repaint();
            try { Thread.sleep(5); } catch (Exception e) {}
        }
    }

    public void keyPressed(int keyCode) {
        if (keyCode == KeyCodes.leftSoftKey) applyAndClose();
        if (keyCode == KeyCodes.rightSoftKey) cancelAndClose();
        if (keyCode == Canvas.KEY_NUM1 && --P.rc < 0) P.rc = 255;
        if (keyCode == Canvas.KEY_NUM2) P.rc = 0;
        if (keyCode == Canvas.KEY_NUM3 && ++P.rc > 255) P.rc = 0;
        if (keyCode == Canvas.KEY_NUM4 && --P.gc < 0) P.gc = 255;
        if (keyCode == Canvas.KEY_NUM5) P.gc = 0;
        if (keyCode == Canvas.KEY_NUM6 && ++P.gc > 255) P.gc = 0;
        if (keyCode == Canvas.KEY_NUM7 && --P.bc < 0) P.bc = 255;
        if (keyCode == Canvas.KEY_NUM8) P.bc = 0;
        if (keyCode == Canvas.KEY_NUM9 && ++P.bc > 255) P.bc = 0;
        if (keyCode == Canvas.KEY_STAR && --P.ac < 0) P.ac = 255;
        // Key 0 swaps the edited colour with EditorCanvas.rgb2 instead of clearing alpha.
        if (keyCode == Canvas.KEY_NUM0) {
            // swap the edited colour with the second colour
            int tempRGB = EditorCanvas.rgb2;
            EditorCanvas.rgb2 = ImageUtils.color(P.ac,P.rc,P.gc,P.bc);
            P.ac = ImageUtils.acolor(tempRGB, 'a');
            P.rc = ImageUtils.acolor(tempRGB, 'r');
            P.gc = ImageUtils.acolor(tempRGB, 'g');
            P.bc = ImageUtils.acolor(tempRGB, 'b');
        }
        if (keyCode == Canvas.KEY_POUND && ++P.ac > 255) P.ac = 0;
        repaint();
    }

    /**
     * Only records the key. The stepping happens in run(), so holding a key changes values at the
     * loop's pace on top of the single step from keyPressed.
     */
    public void keyRepeated(int keyCode) { lastKey = keyCode; }

    public void keyReleased(int keyCode) { lastKey = 0; }

    protected void pointerPressed(int x, int y) {
        int softBarHeight = DrawUtils.getSoftBarHeight();
        // The right soft key's hit area is the bottom-right corner, 2*softBarHeight wide and
        // softBarHeight tall. The left one mirrors it, and taps elsewhere are ignored.
        if (x > width - softBarHeight * 2 && y > height - softBarHeight) {
            cancelAndClose();
            return;
        }
        if (x < softBarHeight * 2 && y > height - softBarHeight) {
            applyAndClose();
            return;
        }
    }

    private void applyAndClose () {
        // Clearing the key stops run() from changing P after the picker is left.
        lastKey = 0;
        // The colour is packed in a, r, g, b order and also becomes the current drawing colour of
        // EditorCanvas.G.
        EditorCanvas.rgb1 = ImageUtils.color(P.ac,P.rc,P.gc,P.bc);
        EditorCanvas.G.setColor(EditorCanvas.rgb1);
        PPM.dsp.setCurrent(PPM.midlet.ed);
    }

    private void cancelAndClose () {
        lastKey = 0;
        // P keeps the edited values. Only rgb1 and the drawing colour stay as they were.
        PPM.dsp.setCurrent(PPM.midlet.ed);
    }
}
