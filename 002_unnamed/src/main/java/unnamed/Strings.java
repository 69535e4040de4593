package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

/**
 * The string table, one line of /text/strings.txt (UTF-8) per index. Command ids are indices
 * too, so each command is labelled with its own entry. The screens name the one table texts,
 * text, strings or table.
 */
public final class Strings {
    public static String[] texts;
    public static String[] text;
    public static String[] strings;
    public static String[] table;

    /** Title of the help text */
    public static String title;

    public static void load() throws IOException {
        String all = new String(readAll(Strings.class.getResourceAsStream("/text/strings.txt")), "UTF-8");
        Vector lines = new Vector(180, 16);
        int start = 0;
        int end;
        // Lines end with '\n'; an empty line is an index no screen uses.
        while ((end = all.indexOf('\n', start)) >= 0) {
            lines.addElement(all.substring(start, end));
            start = end + 1;
        }
        texts = new String[lines.size()];
        lines.copyInto(texts);
        text = texts;
        strings = texts;
        table = texts;
        title = texts[39];
    }

    /**
     * The help text (UTF-8)
     */
    public static InputStream data() {
        return Strings.class.getResourceAsStream("/text/help.txt");
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[1024];
        int n;
        while ((n = in.read(buf)) >= 0) {
            out.write(buf, 0, n);
        }
        in.close();
        return out.toByteArray();
    }
}
