package unnamed;

import ftpmid.FtpMid;

import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Command menu drawn over a snapshot of the calling screen. It lists the commands for the kind of
 * entry under the browser's cursor, or in mode 256 every command a key can carry, each labelled
 * with its string table entry. FIRE hands the chosen id to returnListener; Back returns to screen.
 */
public final class CommandMenu extends BaseScreen {
    public FileCommandHandler handler;
    /** Receives the chosen id: the handler, or KeyConfigScreen while a key is being set */
    public KeyMapListener returnListener;
    /** The screen the menu and its commands return to */
    public Displayable screen;
    /**
     * Drawn first, so the menu appears over the screen it was opened from; null skips it.
     */
    public Image snapshot;
    /** Entry type of FileBrowser.showMenu (0 roots, 1 file, 2 folder, 3 "..", 4 favourites,
     * 5 inside an archive, 6 buffer), or 256 for key setup */
    public int listMode;

    private static final int[][] entryItems = {
        { 10, 1, 81, 36, 35, 148, 150, 38, 39, 111, 153, 3 },
        { 10, 27, 88, 90, 31, 32, 89, 11, 33, 35, 155, 120, 156, 152, 154, 30, 29, 81, 1, 34, 135, 148, 150, 38, 39, 111, 153, 3 },
        { 10, 27, 88, 90, 31, 32, 89, 11, 33, 35, 152, 154, 30, 29, 81, 1, 34, 135, 148, 150, 38, 39, 111, 153, 3 },
        { 13, 89, 30, 29, 35, 36, 88, 152, 154, 81, 1, 34, 135, 148, 150, 38, 39, 111, 153, 3 },
        { 10, 11, 27, 88, 90, 13, 135, 148, 150, 38, 39, 111, 153, 3 },
        { 10, 95, 96, 27, 88, 90, 33, 13, 135, 148, 150, 38, 39, 111, 153, 3 },
        { 10, 11, 28, 27, 88, 90, 13, 135, 148, 150, 38, 39, 111, 153, 3 }
    };

    /** Every command a key can carry; 149 is "none" */
    private static final int[] keyItems = {
        149, 1, 2, 3, 10, 11, 13, 27, 28, 29, 30, 31, 32, 33, 34, 35, 36, 38, 39, 81, 88, 89, 90, 95, 96,
        111, 120, 131, 132, 133, 134, 135, 138, 139, 140, 141, 142, 143, 144, 145, 146, 147, 148, 150,
        152, 153, 154, 155, 156
    };

    /**
     * Starts as the roots list, so paint works before show is first called.
     */
    private int[] items = entryItems[0];
    private int cursor;
    private int top;
    private Font font;
    private int rowHeight;
    private int visibleRows;

    public CommandMenu() {
        setFullScreenMode(true);
        font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        rowHeight = font.getHeight() + 2;
        // The list sits between the title and soft key bars (19 pixels each) with a 4 pixel frame.
        visibleRows = (getHeight() - 46) / rowHeight;
    }

    /**
     * The mode must be 256 or 0 to 6, since any other value is outside entryItems. The cursor and
     * the window go back to the first item.
     */
    public final void show(int mode) {
        listMode = mode;
        items = mode == 256 ? keyItems : entryItems[mode];
        cursor = 0;
        top = 0;
        repaint();
    }

    public final void setMode(int mode) {
        show(mode);
    }

    /**
     * Leaves the menu for the screen it was opened from.
     */
    public final void refresh() {
        FtpMid.dsp.setCurrent(screen);
    }

    public final void paint(Graphics g) {
        int width = getWidth();
        int height = getHeight();
        if (snapshot != null) {
            g.drawImage(snapshot, 0, 0, Graphics.TOP | Graphics.LEFT);
        }
        // A short list gets a smaller box. A longer one shows visibleRows rows and scrolls.
        int rows = items.length < visibleRows ? items.length : visibleRows;
        int boxHeight = rows * rowHeight + 4;
        // The box grows upward from the soft key bar. For example, 5 rows of 14 pixels make
        // boxHeight 74, so on a 320 pixel screen boxTop is 320 - 19 - 74 = 227.
        int boxTop = height - 19 - boxHeight;
        g.setColor(Colors.themeBackColor);
        g.fillRect(8, boxTop, width - 16, boxHeight);
        g.setColor(Colors.themeForeColor);
        // drawRect covers w + 1 pixels, so width - 17 frames the width - 16 fill exactly.
        g.drawRect(8, boxTop, width - 17, boxHeight - 1);
        g.setFont(font);
        for (int row = 0; row < rows; row++) {
            int y = boxTop + 2 + row * rowHeight;
            if (top + row == cursor) {
                Colors.setFillColor(g, Colors.themeHighlightColor);
                Colors.setStrokeColor(g, Colors.themeTitleColor);
                Sprites.fillSelection(g, Colors.fillRed, Colors.strokeRed, Colors.fillGreen, Colors.strokeGreen,
                        Colors.fillBlue, Colors.strokeBlue, 10, y, width - 20, rowHeight);
                g.setColor(Colors.themeLightColor);
            } else {
                g.setColor(Colors.themeForeColor);
            }
            // A command id is its own string table index.
            g.drawString(Strings.text[items[top + row]], 12, y + 1, Graphics.TOP | Graphics.LEFT);
        }
        // Soft key bar
        g.setColor(Colors.themeBackColor);
        g.fillRect(0, height - 18, width, 18);
        g.setColor(Colors.themeForeColor);
        g.drawLine(0, height - 19, width, height - 19);
        // The labels match keyPressed: the left one selects like FIRE, the right one leaves.
        g.drawString(Strings.text[40], 4, height - 1, Graphics.BOTTOM | Graphics.LEFT);
        g.drawString(Strings.text[13], width - 4, height - 1, Graphics.BOTTOM | Graphics.RIGHT);
    }

    public final void keyPressed(int keyCode) {
        if (keyCode == keyUp || keyCode == keyDown) {
            // Up and down wrap around the ends of the list; the window follows the cursor.
            cursor = (cursor + (keyCode == keyDown ? 1 : items.length - 1)) % items.length;
            // After a wrap from the last item to 0, top is 0 again. From 0 to the last item, top
            // becomes length - visibleRows.
            if (cursor < top) {
                top = cursor;
            } else if (cursor >= top + visibleRows) {
                top = cursor - visibleRows + 1;
            }
            repaint();
        } else if (keyCode == keyFire || keyCode == -6) {
            // The screen comes back first, so a command that opens its own screen replaces it.
            refresh();
            // returnListener must be set before the menu is shown, or FIRE fails here.
            returnListener.dispatch(items[cursor]);
        } else if (keyCode == -7 || keyCode == -11) {
            refresh();
        }
    }

    /**
     * Only Up and Down repeat, so holding FIRE dispatches once.
     */
    public final void keyRepeated(int keyCode) {
        if (keyCode == keyUp || keyCode == keyDown) {
            keyPressed(keyCode);
        }
    }
}
