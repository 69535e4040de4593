/*
 * Full-screen list of 21 key slots, each showing the text of the action assigned to it in keyMap.
 * Up and down move a wrapping selection and scroll it toward the middle. Fire or -6 paints the
 * screen into an offscreen image and opens the shared menu in mode 256 with this screen as
 * listener; the menu then calls dispatch with the chosen action's text index. Codes -11 and -7
 * restore the menu's earlier listener and return to the screen saved by show.
 */
package unnamed;

import ftpmid.FtpMid;

import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class KeyConfigScreen extends BaseScreen implements KeyMapListener
{
    public Font font;
    public int width,       // screen width
                height,      // screen height
                selected,    // key selected
                rowHeight,   // the height of a text row
                firstVisible,// first visible item
                visibleRows, // number of full visible rows
                topMargin,   // size of top margin (in pixels)
                bottomMargin;// size of bottom margin
    public Image buffer;
    public String[] labels;
    
    // text index of the action assigned to each key, -1 for none
    public static int keyMap[] = { 2, 13, 88, 13, 133, 134, 131, 132, 10, -1, 148, -1, 138, 139, -1, -1, -1, -1, -1, -1, -1
    };
    
    public static final int labelIndices[] =
    {       
        126, 127, 129, 130, 124, 125, 122, 123, 128
    };
    
    public KeyMapListener returnListener;
    public Displayable returnScreen = null;

    public KeyConfigScreen()
    {
        setFullScreenMode(true);
        width = getWidth();
        height = getHeight();
        font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        app.cache.FontWidthCache.getCache(font);
        // Slots 0 to 8 take their labels from labelIndices, slot 9 is "*", slot 10 is "#", and
        // slots 11 to 20 are the digits 0 to 9.
        labels = new String[keyMap.length];
        for (int i = 0; i < labelIndices.length; i++)
        {
            labels[i] = Strings.text[labelIndices[i]];
        }
        labels[10] = "#";
        labels[9] = "*";
        for (int i = 0; i < 10; i++)
        {
            labels[11 + i] = String.valueOf(i);
        }
        selected = 0;
        rowHeight = 17;
        firstVisible = 0;
        topMargin = 20;
        bottomMargin = 20;
        // Example: a 320-pixel-high screen gives (320 - 20 - 20) / 17 = 16 full rows.
        visibleRows = (height - topMargin - bottomMargin) / rowHeight;
        buffer = Image.createImage(width, height);
    }

    public final void paint(Graphics graphics)
    {
        graphics.setColor(Colors.themeBackColor);
        graphics.fillRect(0, 0, width, height);
        /* Line separators */
        graphics.setColor(Colors.themeForeColor);
        graphics.drawLine(0, topMargin - 1, width, topMargin - 1);
        graphics.drawLine(0, height - bottomMargin, width, height - bottomMargin);
        /* Left button bar */
        graphics.drawString(Strings.text[10], 30, height - 1, Graphics.BOTTOM | Graphics.HCENTER);
        /* Right button bar */
        graphics.drawString(Strings.text[13], width - 31, height - 1, Graphics.BOTTOM | Graphics.HCENTER);
        Sprites.draw(graphics, 34, 2, 2);
        /* Title bar text */
        graphics.drawString(Strings.text[150], 20, 10 - (graphics.getFont().getHeight() / 2), Graphics.LEFT | Graphics.TOP);
        /* Key list text */
        graphics.setFont(font);
        // Text is placed 9 - step pixels below its row's top, which centres the font on a point 9
        // pixels into the 17-pixel row.
        final int step = (font.getHeight() / 2);
        graphics.setClip(0, topMargin, width - 3, height - topMargin - bottomMargin);
        for (int i = firstVisible; i < keyMap.length && i < firstVisible + visibleRows; i++)
        {
            if (i != selected)
            {
                graphics.setColor(Colors.themeForeColor);
            }
            else
            {
                graphics.setColor(Colors.themeHighlightColor);
                graphics.fillRect(0, topMargin + (i - firstVisible) * rowHeight, width, 1 + rowHeight);
                graphics.setColor(Colors.themeLightColor);
            }
            int textId = keyMap[i];
            // Unassigned slots show text 149, the same index that dispatch maps back to -1.
            if (textId < 0)
                textId = 149;
            graphics.drawString(labels[i] + ": " + Strings.text[textId], 1, topMargin + (i - firstVisible) * rowHeight + 9 - step, Graphics.LEFT | Graphics.TOP);
        }
        graphics.setClip(0, 0, width, height);
        graphics.setColor(Colors.themeForeColor);
        graphics.drawLine(width - 2, topMargin, width - 2, height - bottomMargin);
        // The scroll bar thumb's top and length are scaled from the row area: with a 280-pixel
        // area, firstVisible 5 and 16 of 21 rows visible, it starts at 20 + 1400 / 21 = 86 and
        // spans 4480 / 21 = 213 pixels.
        int startY = topMargin + ((height - topMargin - bottomMargin) * firstVisible / keyMap.length);
        int endY = ((height - topMargin - bottomMargin) * visibleRows / keyMap.length);
        // When more rows fit than exist, the thumb is capped at the full area.
        if (endY > (height - topMargin - bottomMargin))
        {
            endY = height - topMargin - bottomMargin;
        }
        graphics.drawLine(width - 1, startY, width - 1, startY + endY);
        graphics.drawLine(width - 3, startY, width - 3, startY + endY);
    }
    
    public final void show()
    {
        returnListener = FtpMid.menu.returnListener;
        returnScreen = FtpMid.menu.screen;
        FtpMid.dsp.setCurrent(this);
    }

    /**
     * key is a text index chosen in the menu, not a key code; 149 is stored as -1 for no action.
     */
    public final void dispatch(int key)
    {
        if (key == 149)
            key = -1;
        keyMap[selected] = key;
        FtpMid.menu.refresh();
    }

    public final void keyPressed(int key)
    {
        if (key == keyDown)
        {
            selected = (selected + 1) % keyMap.length;
        }
        else if (key == keyUp)
        {
            selected = (selected + keyMap.length - 1) % keyMap.length;
        }
        else if (key == keyFire || key == -6)
        {
            // The painted image becomes the menu's backdrop, and making this screen the return
            // listener routes the choice to dispatch.
            paint(buffer.getGraphics());
            FtpMid.menu.snapshot = buffer;
            FtpMid.menu.returnListener = this;
            FtpMid.menu.screen = this;
            FtpMid.menu.setMode(256);
            FtpMid.dsp.setCurrent(FtpMid.menu);
            return;
        }
        else if (key == -11 || key == -7)
        {
            // return to the previous screen
            FtpMid.menu.returnListener = returnListener;
            if (returnScreen != null)
            {
                FtpMid.dsp.setCurrent(returnScreen);
            }
            return;
        }
        // Centres the selection, then clamps it: with 21 rows, 16 visible and selected 20, the
        // value 20 - 8 = 12 is pulled back to 5. If every row fits, the result goes negative and
        // is clamped to 0.
        firstVisible = selected - visibleRows / 2;
        if (firstVisible + visibleRows > keyMap.length)
        {
            firstVisible = keyMap.length - visibleRows;
        }
        if (firstVisible < 0)
        {
            firstVisible = 0;
        }
        repaint();
    }
}
