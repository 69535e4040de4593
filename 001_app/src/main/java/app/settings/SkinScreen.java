/*
 * Full-screen picker for seven skins whose selection is the shared P.skinid itself, so moving the
 * highlight changes the current skin at once. Each paint refreshes styles through P.setSkin before
 * reading P's colours. FIRE either continues startup through startingApp1 (mode 0, no-arg
 * constructor) or returns to the previous screen (mode 1).
 */
package app.settings;

import Main.L;
import Main.P;
import Main.PPM;

import ui.DrawUtils;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDletStateChangeException;

public class SkinScreen extends Canvas {

    private int screenWidth;
    private int scrHeight;
    private byte mode;
    /**
     * Only set and used in mode 1; it stays null in mode 0.
     */
    private Displayable previous;

    /**
     * Positions in this array are the values P.skinid takes.
     */
    private String[] skinNames = {"New PPM Style","Green","Red (NewYear)","Night","Old PPM Style","Gray","Love"};

    public SkinScreen() {
        super();
        this.setFullScreenMode(true);
        screenWidth = this.getWidth();
        mode = 0;
        scrHeight = this.getHeight();
    }

    /**
     * With a previous screen (mode 1), confirming a skin only returns to previous.
     */
    public SkinScreen(Displayable previous) {
        super();
        this.setFullScreenMode(true);
        screenWidth = this.getWidth();
        this.previous = previous;
        mode = 1;
        scrHeight = this.getHeight();
    }

    @Override
    public void paint(Graphics g) {
        this.setFullScreenMode(true);

        // Обновляем стили
        P.setSkin();

        // Заливка фона
        g.setColor(P.fmback1);
        g.fillRect(0, 0, screenWidth, scrHeight);

        // Заголовок
        DrawUtils.drawTitle(g, L.str[L.skin]);

        g.setColor(P.colup);
        int fontHeight = g.getFont().getHeight();

        // Рисуем список тем
        for (int i = 0; i < skinNames.length; i++) {
            g.setColor(P.fmcurbord);
            // The highlight follows P.skinid, as this class keeps no selection of its own.
            if (i == P.skinid) {
                int textWidth = g.getFont().stringWidth(skinNames[i]);
                // With seven entries, 7/2 = 3, so the list begins three rows above centre: height
                // 320 and font height 20 put rows at 100 through 220.
                DrawUtils.drawRect(g, P.colup, P.coldn,
                        screenWidth / 2 - textWidth / 2 - textWidth / 10,
                        scrHeight / 2 - fontHeight * (skinNames.length / 2) + i * fontHeight,
                        textWidth + textWidth / 5, fontHeight);
                g.setColor(P.fmcurbord);
            }
            g.drawString(skinNames[i],
                    screenWidth / 2,
                    scrHeight / 2 - fontHeight * (skinNames.length / 2) + i * fontHeight,
                    Graphics.TOP | Graphics.HCENTER);
        }
    }

    public void keyPressed(int keyCode) {
        int gameAction = this.getGameAction(keyCode);

        // Навигация вниз/вправо
        if ((gameAction == Canvas.DOWN) || (gameAction == Canvas.RIGHT)) {
            // Writing P.skinid directly means the new skin takes effect from the next paint.
            P.skinid++;
            if (P.skinid >= skinNames.length)
                P.skinid = 0;
        }

        // Навигация вверх/влево
        if ((gameAction == Canvas.LEFT) || (gameAction == Canvas.UP)) {
            P.skinid--;
            if (P.skinid < 0)
                P.skinid = skinNames.length - 1;
        }

        // Выбор темы
        if (gameAction == Canvas.FIRE) {
            if (mode == 0) {
                try {
                    // If startingApp1 throws, the trace is only printed and this screen stays
                    // shown.
                    PPM.midlet.startingApp1();
                } catch (MIDletStateChangeException ex) {
                    ex.printStackTrace();
                }
            } else if (mode == 1) {
                // Nothing is stored here, since P.skinid already holds the choice.
                PPM.dsp.setCurrent(previous);
            }
        }

        // Repaints after every key, so the refreshed skin is drawn straight away.
        repaint();
    }
}
