package unnamed;

/**
 * Player and viewer switches, kept in memory for the run.
 */
public final class Flags {
    /** Player volume, 0 to 100 in steps of 25 */
    public static int volume = 75;
    /**
     * Kept apart from volume, so unmuting brings back the same level.
     */
    public static boolean muted = false;
    /** Reload lists without showing the wait screen */
    public static boolean noWaitScreen = false;
    /** Offer the Latin/Cyrillic transliteration commands in the text editor */
    public static boolean cyrillicCommands = false;
}
