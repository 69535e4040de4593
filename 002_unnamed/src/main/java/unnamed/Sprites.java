package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The program's pictures and its gradient fills. The pictures are blank (transparent)
 * placeholders of the sizes the screens draw from.
 */
public final class Sprites {
    /** Wait animation: four 32x32 frames side by side */
    public static Image spinner;
    /** Player buttons: three 22x22 icons side by side */
    public static Image icons;
    /** 32x32 "no image" picture at 0,0 */
    public static Image iconSheet;
    /** 16x16 icons side by side, by id: file types 0-6 and 36-39, folder 7, hidden folder 8,
     * drive 9, memory card 10, favourites 11, up 12, buffer 13, drives 14, marked 26, volume 29,
     * mute 30, move mark 32 */
    private static Image smallIcons;

    public static void load() {
        spinner = blank(128, 32);
        icons = blank(66, 22);
        iconSheet = blank(32, 32);
        // 40 icons side by side, so ids 0 to 39.
        smallIcons = blank(40 * 16, 16);
    }

    private static Image blank(int w, int h) {
        // A zero-filled array with alpha gives a fully transparent image.
        return Image.createRGBImage(new int[w * h], w, h, true);
    }

    public static void drawIcon(Graphics g, int id, int x, int y) {
        // The id picks a 16 pixel column and must be 0 to 39.
        g.drawRegion(smallIcons, id * 16, 0, 16, 16, 0, x, y, Graphics.TOP | Graphics.LEFT);
    }

    public static void draw(Graphics g, int id, int x, int y) {
        drawIcon(g, id, x, y);
    }

    public static Image getSprite(int id) {
        return Image.createImage(smallIcons, id * 16, 0, 16, 16, 0);
    }

    /**
     * Fills the rectangle line by line, from the colour (r1, g1, b1) at the top to (r2, g2, b2)
     * at the bottom.
     */
    public static void fillGradient(Graphics g, int r1, int r2, int g1, int g2, int b1, int b2, int x, int y, int w, int h) {
        for (int i = 0; i < h; i++) {
            // i / h never reaches 1, so the last line stops one step short of the second colour.
            // With red 0 to 255 and h = 4, the lines are 0, 63, 127 and 191. An h of 0 draws
            // nothing.
            g.setColor(r1 + (r2 - r1) * i / h, g1 + (g2 - g1) * i / h, b1 + (b2 - b1) * i / h);
            g.drawLine(x, y + i, x + w - 1, y + i);
        }
    }

    /**
     * Cursor bar: the first colour at the top and bottom edges, the second in the middle.
     */
    public static void fillSelection(Graphics g, int r1, int r2, int g1, int g2, int b1, int b2, int x, int y, int w, int h) {
        // The top half runs from the first colour to the second, and the bottom half runs back. An
        // odd h gives the extra line to the bottom: 15 splits into 7 and 8.
        fillGradient(g, r1, r2, g1, g2, b1, b2, x, y, w, h / 2);
        fillGradient(g, r2, r1, g2, g1, b2, b1, x, y + h / 2, w, h - h / 2);
    }

    /**
     * Progress bar: a gradient fill framed in the second colour.
     */
    public static void drawBar(Graphics g, int r1, int r2, int g1, int g2, int b1, int b2, int x, int y, int w, int h) {
        fillGradient(g, r1, r2, g1, g2, b1, b2, x, y, w, h);
        g.setColor(r2, g2, b2);
        g.drawRect(x, y, w - 1, h - 1);
    }
}
