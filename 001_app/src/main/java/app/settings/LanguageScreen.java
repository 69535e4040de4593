/*
 * Full-screen picker for three languages, drawn as a centred list with the highlighted entry
 * framed and the title shown in that entry's language. Arrow keys move the selection with
 * wraparound. FIRE in mode 0 (no-arg constructor) sets PPM.midlet.lang and calls startingApp. In
 * mode 1 it also stores the code in Config.language and shows the previous screen.
 */
package app.settings;

import Main.Config;
import Main.P;
import Main.PPM;

import ui.DrawUtils;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDletStateChangeException;

public class LanguageScreen extends Canvas {

    private int screenWidth;
    private int scrHeight;
    /**
     * Index into all three arrays below, kept within 0..length-1 by keyPressed.
     */
    private byte selectedIndex = 0;
    private byte mode;
    /**
     * Only set and used in mode 1; it stays null in mode 0.
     */
    private Displayable previous;

    /**
     * Three parallel arrays: the same index picks a name, the title shown with it, and the code
     * that is stored.
     */
    private String[] languageNames = {"English","Русский","Українська"};
    private String[] titles = {"Language","Язык","Мова"};
    private String[] languageCodes = {"en", "ru", "ua"};

    public LanguageScreen() {
        super();
        this.setFullScreenMode(true);
        screenWidth = this.getWidth();
        mode = 0;
        selectedIndex = 0;
        scrHeight = this.getHeight();
    }

    /**
     * Used from an existing screen (mode 1), where confirming stores the language and returns to
     * previous.
     */
    public LanguageScreen(Displayable previous) {
        super();
        this.setFullScreenMode(true);
        screenWidth = this.getWidth();
        this.previous = previous;
        mode = 1;
        selectedIndex = 0;
        scrHeight = this.getHeight();
    }

    @Override
    public void paint(Graphics g) {
        // Full-screen mode is requested again on every paint, not only in the constructors.
        this.setFullScreenMode(true);

        // Заливка фона
        g.setColor(P.fmback1);
        g.fillRect(0, 0, screenWidth, scrHeight);

        // Заголовок
        DrawUtils.drawTitle(g, titles[selectedIndex]);

        g.setColor(P.colup);
        int fontHeight = g.getFont().getHeight();

        // Рисуем список языков
        for (int i = 0; i < languageNames.length; i++) {
            g.setColor(P.fmcurbord);
            if (i == this.selectedIndex) {
                int textWidth = g.getFont().stringWidth(languageNames[i]);
                // The frame adds a tenth of the text width on each side: a 50-pixel name on a
                // 240-pixel screen gives x = 120-25-5 = 90 and width 60. Rows start length/2 = 1
                // row above centre, so with height 320 and font height 20 the rows are at 140, 160
                // and 180.
                DrawUtils.drawRect(g, P.colup, P.coldn,
                        screenWidth / 2 - textWidth / 2 - textWidth / 10,
                        scrHeight / 2 - fontHeight * (languageNames.length / 2) + i * fontHeight,
                        textWidth + textWidth / 5, fontHeight);
                g.setColor(P.fmcurbord);
            }
            g.drawString(languageNames[i],
                    screenWidth / 2,
                    scrHeight / 2 - fontHeight * (languageNames.length / 2) + i * fontHeight,
                    Graphics.TOP | Graphics.HCENTER);
        }
    }

    public void keyPressed(int keyCode) {
        int gameAction = this.getGameAction(keyCode);

        // Навигация вниз/вправо
        if ((gameAction == Canvas.DOWN) || (gameAction == Canvas.RIGHT)) {
            selectedIndex++;
            // Moving past the last entry wraps to the first.
            if (selectedIndex >= languageNames.length)
                selectedIndex = 0;
        }

        // Навигация вверх/влево
        if ((gameAction == Canvas.LEFT) || (gameAction == Canvas.UP)) {
            selectedIndex--;
            // Moving above the first entry wraps to the last.
            if (selectedIndex < 0)
                selectedIndex = (byte)(languageNames.length - 1);
        }

        // Выбор языка
        if (gameAction == Canvas.FIRE) {
            if (mode == 0) {
                try {
                    PPM.midlet.lang = languageCodes[selectedIndex];
                    // Mode 0 only hands the language to the midlet; if startingApp throws, the
                    // trace is printed and this screen stays shown.
                    PPM.midlet.startingApp();
                } catch (MIDletStateChangeException ex) {
                    ex.printStackTrace();
                }
            } else if (mode == 1) {
                PPM.midlet.lang = languageCodes[selectedIndex];
                // Mode 1 writes the code to both the midlet and Config before returning.
                Config.language = languageCodes[selectedIndex];
                PPM.dsp.setCurrent(previous);
            }
        }

        // Repaints after every key, including keys that changed nothing.
        repaint();
    }
}
