/*
 * Measures text in one LCDUI Font, caching each character's width in up to 256 lazily created
 * pages of 256 bytes, chosen by the char's high and low byte. stringWidth sums cached widths,
 * stringHeight multiplies the line count by the font height, and insert_lf adds newlines wherever
 * a running line width passes a pixel limit.
 */
package app.cache;

import java.util.Vector;

import javax.microedition.lcdui.Font;

public class FontWidthCache {

    private Font font;
    private byte[][] widthRows;

    // Находит кэш для шрифта или создаёт новый
    public static FontWidthCache getCache(Font fnt) {
        Vector caches = new Vector();
        Vector fonts = new Vector();

        for (int i = 0; i < caches.size(); i++) {
            Object tmpFont = fonts.elementAt(i);
            if (tmpFont.equals(fnt))
                return (FontWidthCache) caches.elementAt(i);
        }

        fonts.addElement(fnt);
        FontWidthCache cache = new FontWidthCache(fnt);
        caches.addElement(cache);
        return cache;
    }

    private FontWidthCache(Font font) {
        this.font = font;
        // Кэш ширины: разбиение на страницы по 256 симв.
        widthRows = new byte[256][];
        for (int i = 0; i < 256; i++)
            widthRows[i] = null;
    }

    // Возвращает ширину символа из кэша
    public int charWidth(char cp) {
        // For example, 'Я' (U+042F) lands on page 4, column 0x2F.
        int page = (cp >> 8) & 0xff;
        int col = cp & 0xff;
        // A new page is filled with -1 as a "not yet measured" marker, so each character is
        // measured once.
        if (widthRows[page] == null) {
            widthRows[page] = new byte[256];
            for (int i = 0; i < 256; i++)
                widthRows[page][i] = -1;
        }
        if (widthRows[page][col] == -1)
            widthRows[page][col] = (byte) font.charWidth(cp);
        return widthRows[page][col];
    }

    // Суммирует ширины всех символов строки, используя кэш для быстрого доступа
    public int stringWidth(String s) {
        int space = 0;
        int count = s.length();
        for (int i = 0; i < count; i++)
            space += charWidth(s.charAt(i));
        return space;
    }

    // Возвращает высоту многострочного текста
    public int stringHeight(String s) {
        // A null string gives 0, while an empty string still counts as one line.
        if (s == null) return 0;
        int count = s.length();
        // Starts at 1 because n newlines make n+1 lines, so "a\nb" gives twice the font height.
        int space = 1;
        for (int i = 0; i < count; i++)
            if (s.charAt(i) == '\n')
                space++;
        return space * font.getHeight();
    }

    // Разбивает строку на несколько строк, вставляя переносы строк при превышении длины
    public String insert_lf(String s, int maxwidth) {
        int count = s.length();
        int space = 0;
        for (int i = 0; i < count; i++) {
            char c = s.charAt(i);
            if (c == '\n') {
                // An existing newline starts a fresh line, so the running width is reset.
                space = 0;
            } else {
                space += charWidth(c);
                // The second test stops a break before a character that alone is wider than
                // maxwidth; without it, a break would be inserted before that character again and
                // again.
                if (space > maxwidth && space > charWidth(c)) {
                    String head = s.substring(0, i);
                    String tail = s.substring(i);
                    s = head + "\n" + tail;
                    // After the insert, index i holds the new '\n', so the next step re-measures c
                    // on the new line; count grows to match the longer string.
                    count++;
                    space = 0;
                }
            }
        }
        return s;
    }
}
