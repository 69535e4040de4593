/*
 * Full-screen canvas for choosing the width and height of a new image, with both starting at the
 * screen size. Direction keys switch the active box and digit keys type into it, three digits at
 * most. The left soft key, FIRE or a tap on the left soft-bar area creates the editor image at
 * that size when both values are positive. The right soft key or the right area returns to the
 * previous screen.
 */
package app.cache;

import Main.L;
import Main.P;
import Main.PPM;
import Main.KeyCodes;

import ui.DrawUtils;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public class NewFileScreen extends Canvas
{
    private Displayable previous;
    private String widthString;
    private String heightString;
    private int targetHeight;
    private int targetWidth;
    /**
     * width and height are read once in the constructor and are used for all later layout and hit
     * tests.
     */
    private int width; //screen
    private int height;
    private int widthBoxWidth;
    private int heightBoxWidth;
    /**
     * false means the width box is active and true means the height box is.
     */
    private boolean heightState = false;
    /**
     * When set, the next digit replaces the value instead of being appended.
     */
    private boolean isNewWidth = true;
    private boolean isNewHeight = true;
    private Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
    public NewFileScreen(Displayable _previous)
    {
        setFullScreenMode(true);
        targetWidth = width = getWidth();
        targetHeight = height = getHeight();
        widthString = String.valueOf(targetWidth);
        heightString = String.valueOf(targetHeight);
        // The box widths are measured from the starting strings plus 2 and are not measured again
        // as digits are typed.
        widthBoxWidth = font.stringWidth(widthString) + 2;
        heightBoxWidth = font.stringWidth(heightString) + 2;
        previous = _previous;
    }
    protected void paint(Graphics g)
    {
        setFullScreenMode(true);
        g.setColor(P.backgrnd);
        g.fillRect(0, 0, width, height);
        DrawUtils.drawTitle(g, L.str[L.crim]);
        DrawUtils.drawSoftBar(g, L.str[L.Ok], L.str[L.Back]);
        int BoxHeight = DrawUtils.getSoftBarHeight() - 2;
        g.setColor(P.colup);
        // The active box is filled in P.colup, and both boxes are then outlined in P.coldn. They
        // are centred at a quarter and three quarters of the width, so at 240 pixels they sit at
        // 60 and 180.
        if (!heightState)
            g.fillRect(width/2 - width/4 - widthBoxWidth/2 - 1, height/2 - BoxHeight/2, widthBoxWidth + 1, BoxHeight);
        if (heightState)
            g.fillRect(width/2 + width/4 - heightBoxWidth/2 - 1, height/2 - BoxHeight/2, heightBoxWidth + 1, BoxHeight);
        g.setColor(P.coldn);
        g.drawRect(width/2 - width/4 - widthBoxWidth/2 - 1, height/2 - BoxHeight/2, widthBoxWidth + 1, BoxHeight);
        g.drawRect(width/2 + width/4 - heightBoxWidth/2 - 1, height/2 - BoxHeight/2, heightBoxWidth + 1, BoxHeight);
        g.setFont(font);
        g.drawString(widthString, width/2 - width/4 - widthBoxWidth/2 + 1, height/2 - BoxHeight/2, Graphics.LEFT | Graphics.TOP);
        g.drawString(heightString, width/2 + width/4 - heightBoxWidth/2 + 1, height/2 - BoxHeight/2, Graphics.LEFT | Graphics.TOP);
        g.setColor(0x000000);
        g.drawString(L.str[L.wdh], width/2 - width/4, height/2 - (BoxHeight * 2), Graphics.HCENTER | Graphics.TOP);
        g.drawString(L.str[L.hgt], width/2 + width/4, height/2 - (BoxHeight * 2), Graphics.HCENTER | Graphics.TOP);
    }
    public void keyPressed(int keyCode)
    {
        // repaint only queues a paint, so the screen shows the state left after this method
        // returns.
        repaint();
        int touche = getGameAction(keyCode);
        // On some devices the digits 2, 4, 6 and 8 also map to directions, so those keys are
        // excluded here and stay free for typing. Any true direction key toggles the active box.
        if (touche == Canvas.LEFT && keyCode!= '4' || touche == Canvas.RIGHT && keyCode!='6' || touche == Canvas.UP && keyCode!='2' || touche == Canvas.DOWN && keyCode!='8') heightState = !heightState;
        if (keyCode == KeyCodes.rightSoftKey) PPM.dsp.setCurrent(previous);
        // Digit 5 is excluded from FIRE so that it types a 5 instead of confirming.
        if (keyCode == KeyCodes.leftSoftKey || touche == Canvas.FIRE && keyCode!='5')
        {
            targetWidth = Integer.parseInt(widthString);
            targetHeight = Integer.parseInt(heightString);
            // A value of 0 fails this check and the screen stays open.
            if (targetWidth > 0 && targetHeight > 0)
            {
                PPM.midlet.ed.Unselect();
                PPM.midlet.ed.create(targetWidth, targetHeight);
                PPM.dsp.setCurrent(PPM.midlet.ed);
            }
        }
        if (keyCode >= '0' && keyCode <= '9')
        {
            if (!heightState)
            {
                if (isNewWidth)
                {
                    // Subtracting 48 turns the ASCII code into the digit, so '7' (55) gives 7.
                    widthString = String.valueOf(keyCode - 48);
                    isNewWidth = false;
                }
                else widthString = widthString.concat(String.valueOf(keyCode - 48));
            }
            else
            {
                if (isNewHeight)
                {
                    heightString = String.valueOf(keyCode - 48);
                    isNewHeight = false;
                }
                else heightString = heightString.concat(String.valueOf(keyCode - 48));
            }
            // At three digits the next digit starts a fresh value: typing 1, 2, 3, 4 into a fresh
            // box gives "1", "12", "123" and then "4".
            if (widthString.length() == 3)
                isNewWidth = true;
            if (heightString.length() == 3)
                isNewHeight = true;
        }
    }
    protected void pointerPressed(int x,int y)
    {
        int softBarHeight = DrawUtils.getSoftBarHeight();
        // The left soft area is two soft-bar heights wide at the bottom left, and the right one
        // mirrors it at the bottom right.
        if(x < (softBarHeight * 2) && y > height - softBarHeight)
        {
            targetWidth = Integer.parseInt(widthString);
            targetHeight = Integer.parseInt(heightString);
            if (targetWidth > 0 && targetHeight > 0)
            {
                PPM.midlet.ed.Unselect();
                PPM.midlet.ed.create(targetWidth, targetHeight);
                PPM.dsp.setCurrent(PPM.midlet.ed);
            }
        }
        else if(x > width - (softBarHeight * 2) && y > height - softBarHeight) PPM.dsp.setCurrent(previous);
    }
}
