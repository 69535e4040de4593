package unnamed;

import java.util.Vector;

/**
 * Browser options and the favourites, kept in memory for the run.
 */
public final class Settings {
    /** No bars, no soft key feedback, no list snapshot behind the wait screen */
    public static boolean simpleUi = false;
    public static boolean animateGif = true;
    /** Read the read-only and hidden attributes of each entry */
    public static boolean checkAttributes = true;
    public static boolean openUnknownAsText = false;
    public static boolean useFileConnection = true;
    /** Vibration per key press in ms, 0 for none */
    public static int vibrateTime = 0;
    /** List hidden files */
    public static boolean listMode = false;
    /** Index of the skin in Colors.skinNames */
    public static int skin = 0;

    private static Vector favourites = new Vector();

    public static void addFavourite(String path) {
        // Duplicates are ignored, compared with equals.
        if (!favourites.contains(path)) {
            favourites.addElement(path);
        }
    }

    public static void removeFavourite(String path) {
        // Removes the first equal path; an absent path changes nothing.
        favourites.removeElement(path);
    }

    public static String[] getFavorites() {
        // Returns a new array on each call.
        String[] paths = new String[favourites.size()];
        favourites.copyInto(paths);
        return paths;
    }
}
