package unnamed;

/**
 * ImageViewCanvas's name for the string table; read after Strings.load.
 */
public final class Messages {
    public static String[] text = Strings.text;
}
