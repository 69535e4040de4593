package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

/**
 * The string table, one line of /text/strings.txt (UTF-8) per index. Command ids are indices
 * too, so each command is labelled with its own entry.
 */
public final class Strings {
    public static String[] text;

    /** Title of the help text */
    public static String title;

    public static void load() throws IOException {
        upload.ByteStream in = new upload.ByteStream(4096, Strings.class.getResourceAsStream("/text/strings.txt"), false);
        in.close();
        String all = new String(in.data, 0, in.size, "UTF-8");
        // Room for 180 lines at the start, growing by 16.
        Vector lines = new Vector(180, 16);
        int start = 0;
        int end;
        // Lines end with '\n'; an empty line is an index no screen uses.
        while ((end = all.indexOf('\n', start)) >= 0) {
            lines.addElement(all.substring(start, end));
            start = end + 1;
        }
        text = new String[lines.size()];
        lines.copyInto(text);
        // The file must have at least 40 lines, or this index is out of range.
        title = text[39];
    }

    /**
     * The help text (UTF-8)
     */
    public static InputStream data() {
        // Null when the resource is missing.
        return Strings.class.getResourceAsStream("/text/help.txt");
    }
}
