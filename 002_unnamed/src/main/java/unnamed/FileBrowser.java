/*
 * Canvas screen that lists one location at a time, picked by FtpMid.currentPath: null or empty
 * means the storage roots, "fav:/" the favorites, "buf:/" the buffer, and anything else a
 * directory path. navigate rebuilds the parallel per-entry arrays from the matching source and
 * places the cursor. paint draws the bars and the visible window of rows, filling in per-entry
 * details lazily through resolveEntry. Navigation methods such as enterBuffer, switchSlot,
 * goParent and openEntry on a directory only change currentPath and show the wait screen over a
 * snapshot; none of them calls navigate, so the old list stays until navigate runs. Keys are
 * turned into command slots and sent through KeyConfigScreen.keyMap to the menu's handler, and
 * openEntry picks a viewer from the file type and whether the path lies inside an archive
 * (findPathPrefixEnd >= 0).
 */
package unnamed;

import ftpmid.FtpMid;

import java.io.IOException;
import java.io.InputStream;
import java.util.Calendar;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * File browser screen: lists the roots, directories, favorites and the
 * buffer, and opens the selected file with a matching viewer.
 */
public final class FileBrowser extends BaseScreen {
    /**
     * Result of the latest ByteFileReader.checkHeader call in openEntry: when true, the bmp, mtra
     * or mbac file is read with loadFile, otherwise with loadReversed.
     */
    public boolean isCompressed;

    /**
     * Static and never cleared by this class, so bmp and mtra data loaded by earlier opens are
     * still passed to the mbac viewer when an mbac file is opened later.
     */
    public static byte[] mbacData;
    public static byte[] mtraData;
    public static byte[] bmpData;
    /** Set when the next decompress command (95) should gunzip the file under the cursor */
    public static boolean pendingConvert;
    /**
     * Set by each load method; paint picks the title-bar icon by comparing it with Strings.text
     * entries and its ending, and directory titles are shortened to 13 characters by
     * abbreviatePath.
     */
    public String title;

    /** Directory listing data */
    public String[] names = new String[0];
    /**
     * Parallel to names: every load method rebuilds all of these at the same length, and
     * removeEntry shrinks them together, so one index addresses the same entry in each.
     */
    public int[] icons = new int[0];
    /**
     * Null in the roots view, where loadRoots sets it so; in every other view it has one flag per
     * name.
     */
    public boolean[] selected = new boolean[0];
    /**
     * True draws the entry in the bold font; resolveEntry sets it from the read-only flag, or to
     * true for every entry when attribute checking is off.
     */
    public boolean[] emphasized = new boolean[0];
    /**
     * False means resolveEntry has not yet run for the entry; paint resolves each such row the
     * first time it is drawn and then sets the flag.
     */
    public boolean[] loaded = new boolean[0];

    /** Current view state */
    public int topIndex;
    /**
     * Index into names of the highlighted entry; the load methods set it to the reselected entry
     * and setCursor keeps it below names.length.
     */
    public int cursor;
    /**
     * Always listHeight / rowHeight, computed again whenever the bars are shown or hidden.
     */
    public int visibleRows;

    /** Browsing slots - path and selected entry of each slot */
    public String[] savedPaths = new String[10];
    /**
     * Both arrays are indexed by slot; a slot never visited keeps null, so switching to it sets
     * currentPath to null and lands in the roots view.
     */
    public String[] savedNames = new String[10];
    /**
     * Zero-based; the title bar shows it as slot + 1.
     */
    public int slot = 0;

    /** Path to return to when leaving the buffer view */
    public String savedPath;

    /** Entry to reselect when leaving the buffer view */
    public String savedName;

    /** Screen dimensions */
    public int width;
    /**
     * Height of the list area: the full height in full-screen mode, 38 pixels less when the title
     * and soft key bars are shown.
     */
    public int listHeight;
    /**
     * Full display height, read once in the constructor after full-screen mode is switched on.
     */
    public int height;

    /** Y offset of the list when the title and soft key bars are shown */
    public int yOffset;
    /**
     * Fixed at 16 pixels; row positions, visibleRows and the cursor bar all depend on it.
     */
    public int rowHeight;

    /** Whether currently in full-screen mode (no titlebar/softkeys) */
    public boolean fullScreen;

    /**
     * Plain font for normal rows and bold font for emphasized rows; their heights are used to
     * center the text in each 16-pixel row.
     */
    public Font plainFont;
    public Font boldFont;

    /** Soft key and fire key press state for visual feedback */
    public boolean leftPressed = false;
    public boolean rightPressed = false;
    public boolean centerPressed = false;

    /** Whether selection mode is active */
    public boolean selectionMode = false;

    /** Off-screen buffer for screenshot */
    public Image buffer;

    /** Clock calendar for status bar */
    private Calendar clock;

    /** Path at the time of the last open */
    public String lastPath;

    /** Key repeat counter for hold detection */
    public int repeatCount = 0;

    /**
     * Full-screen mode is switched on before the size is read so width, height and the snapshot
     * buffer cover the whole display; fullScreen starts true so the final setFullScreen(false) is
     * a real change and takes the bars' 38 pixels off the list. Example: a 320-pixel-high display
     * gives 20 rows at first and 282 / 16 = 17 rows after the bars are shown.
     */
    public FileBrowser() {
        setFullScreenMode(true);
        width = getWidth();
        height = listHeight = getHeight();
        buffer = Image.createImage(width, listHeight);
        yOffset = 0;
        fullScreen = true;

        this.plainFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        this.boldFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL);
        app.cache.FontWidthCache.getCache(this.plainFont);
        app.cache.FontWidthCache.getCache(this.boldFont);

        //Calculate item height
        this.rowHeight = 16;

        //Calculate number of visible items
        visibleRows = listHeight / rowHeight;

        //Clear the browsing slots
        for (int i = 0; i < savedPaths.length; i++) {
            savedPaths[i] = null;
            savedNames[i] = null;
        }

        //Show the title and soft key bars
        setFullScreen(false);
    }

    //#########################################################################
    //# High-level navigation

    public final void pushThumbnail() {
        // The snapshot paints the current, not yet reloaded list into the shared buffer and uses
        // it as the wait screen's background; with the simple UI the background is left null.
        WaitScreen.show().background = Settings.simpleUi ? null : renderSnapshot();
    }

    /**
     * Like pushThumbnail, but the wait screen shows a message; callers pass the name of the entry
     * to be reselected.
     */
    private void pushThumbnailFor(String path) {
        WaitScreen.showMessage(path).background = Settings.simpleUi ? null : renderSnapshot();
    }

    /**
     * Remembers the path and the entry under the cursor so that goParent from "buf:/" can return
     * there.
     */
    public final void enterBuffer() {
        savedPath = FtpMid.currentPath;
        savedName = names[cursor];
        FtpMid.currentPath = "buf:/";
        pushThumbnail();
    }

    /**
     * Copies or moves the buffer into the current folder on a worker thread
     */
    public final void paste() {
        // Both static fields are set before the worker thread starts so the FileProcessor sees
        // this screen and an empty message string.
        PakWriter.returnScreen = this;
        PakWriter.messages = "";
        new Thread(new FileProcessor()).start();
    }

    /**
     * Switches to another browsing slot
     */
    public final void switchSlot(int newSlot) {
        // Picking the current slot does nothing. Otherwise the current place is saved in the old
        // slot before the new slot's place becomes currentPath. Example: slot 0 at "e:/music/"
        // switching to slot 3 that was never used saves "e:/music/" and the cursor entry in slot 0
        // and sets currentPath to null, which is the roots view.
        if (slot != newSlot) {
            savedPaths[slot] = FtpMid.currentPath;
            savedNames[slot] = names[cursor];
            slot = newSlot;
            FtpMid.currentPath = savedPaths[slot];
            pushThumbnailFor(savedNames[slot]);
        }
    }

    /**
     * Loads the listing for the current path and selects the given entry
     */
    public final synchronized void navigate(String targetName) throws Exception {
        // Synchronized like paint, so the arrays are never swapped while a paint is running on the
        // same screen; selection mode is dropped because the new arrays start with every flag
        // false.
        selectionMode = false;

        // An empty path counts as the roots view just like null.
        if (FtpMid.currentPath != null && FtpMid.currentPath.length() != 0) {
            if (FtpMid.currentPath.equals("fav:/")) {
                loadFavorites(targetName);
            } else if (FtpMid.currentPath.equals("buf:/")) {
                loadBuffer();
            } else {
                loadDirectory(targetName);
            }
        } else {
            loadRoots(targetName);
        }

        // Release all pressed buttons
        centerPressed = false;
        rightPressed = false;
        leftPressed = false;

        // The load method has picked the cursor; setCursor clamps it to the list and centers the
        // visible window on it.
        setCursor(cursor);
    }

    /**
     * Removes an entry from the list (but not from the file system)
     */
    public final void removeEntry(int index) {
        // Index 0 (".." or the first root) and out-of-range indexes are ignored. Each array is
        // rebuilt one shorter by copying the part before index and then the part after it.
        // Example: five names with index 2 keep entries 0 and 1 and move entries 3 and 4 to
        // positions 2 and 3; a cursor that was on the old last entry is pulled back by setCursor.
        if (index < 1 || index >= names.length) {
            return;
        }

        // Shift left
        String[] newNames = new String[names.length - 1];
        System.arraycopy(names, 0, newNames, 0, index);
        System.arraycopy(names, index + 1, newNames, index, names.length - index - 1);
        names = newNames;

        int[] newIcons = new int[icons.length - 1];
        System.arraycopy(icons, 0, newIcons, 0, index);
        System.arraycopy(icons, index + 1, newIcons, index, icons.length - index - 1);
        icons = newIcons;

        boolean[] newEmphasized = new boolean[emphasized.length - 1];
        System.arraycopy(emphasized, 0, newEmphasized, 0, index);
        System.arraycopy(emphasized, index + 1, newEmphasized, index, emphasized.length - index - 1);
        emphasized = newEmphasized;

        boolean[] newLoaded = new boolean[loaded.length - 1];
        System.arraycopy(loaded, 0, newLoaded, 0, index);
        System.arraycopy(loaded, index + 1, newLoaded, index, loaded.length - index - 1);
        loaded = newLoaded;

        if (selected != null) {
            boolean[] newSelected = new boolean[selected.length - 1];
            System.arraycopy(selected, 0, newSelected, 0, index);
            System.arraycopy(selected, index + 1, newSelected, index, selected.length - index - 1);
            selected = newSelected;
        }

        setCursor(cursor);
    }

    /**
     * Lists the file system roots plus the favorites entry
     */
    private void loadRoots(String targetName) throws Exception {
        // Builds names as the roots followed by one extra entry, the favorites label from
        // Strings.text[1], always at the last index. Every entry is marked loaded, so resolveEntry
        // is never needed here; it also returns at once in the roots view.
        String[] roots = FileOps.listRoots();
        names = new String[roots.length + 1];
        System.arraycopy(roots, 0, names, 0, roots.length);
        title = Strings.text[0];
        selected = null;
        emphasized = new boolean[names.length];
        icons = new int[names.length];
        loaded = new boolean[names.length];
        names[names.length - 1] = Strings.text[1];
        topIndex = 0;
        cursor = 0;

        // Coming back from the favorites passes "fav:/" as the target; it is swapped for the label
        // so the favorites entry is reselected.
        if ("fav:/".equals(targetName)) {
            targetName = Strings.text[1];
        }

        for (int i = 0; i < names.length; i++) {
            loaded[i] = true;
            icons[i] = 9; // root icon
            emphasized[i] = false;

            // The roots "3:/" and "b:/" are drawn in the bold font.
            if (names[i].equals("3:/") || names[i].equals("b:/")) {
                emphasized[i] = true;
            }

            // The favorites entry is checked first so its icon wins even if its label happened to
            // equal "e:/".
            if (i == names.length - 1) {
                // Last entry is the favorites entry
                icons[i] = 11;
            } else if (names[i].equals("e:/")) {
                icons[i] = 10; // memory card icon
            }

            // If no name matches the target, the cursor stays on the first root.
            if (names[i].equals(targetName)) {
                cursor = i;
            }
        }
    }

    /**
     * Lists the current directory
     */
    private void loadDirectory(String targetName) throws Exception {
        // A null listing leaves only the ".." entry. Real entries start at index 1 and the cursor
        // defaults to 1; with an empty folder the names array has length 1 and setCursor in
        // navigate pulls the cursor back to 0.
        String[] listedNames = FileOps.listDirectory(FtpMid.currentPath, Settings.listMode);
        if (listedNames == null) {
            names = new String[1];
        } else {
            names = new String[1 + listedNames.length];
            System.arraycopy(listedNames, 0, names, 1, listedNames.length);
        }

        names[0] = "..";
        // Example: "e:/music/rock/live/" (19 characters) becomes "..sic/rock/live/".
        title = abbreviatePath(FtpMid.currentPath, 13);
        selected = new boolean[names.length];
        icons = new int[names.length];
        emphasized = new boolean[names.length];
        loaded = new boolean[names.length];

        emphasized[0] = false;
        selected[0] = false;
        icons[0] = 12; // up icon
        loaded[0] = true;
        topIndex = 0;
        cursor = 1;

        for (int i = 1; i < names.length; i++) {
            selected[i] = false;
            loaded[i] = false;
            // A trailing '/' marks a directory; other names get an icon from their file type until
            // resolveEntry checks the real attributes.
            if (names[i].charAt(names[i].length() - 1) == '/') {
                icons[i] = 7;
            } else {
                icons[i] = FileOps.getFileType(names[i]);
            }

            if (names[i].equals(targetName)) {
                cursor = i;
            }
        }
    }

    /**
     * Lists the favorites
     */
    private void loadFavorites(String targetName) {
        // Favorites are full paths shown with icon 7 and marked loaded, so resolveEntry never runs
        // for them and their icons are not checked against the file system.
        String[] favorites = Settings.getFavorites();
        names = new String[favorites.length + 1];
        System.arraycopy(favorites, 0, names, 1, favorites.length);

        names[0] = "..";
        selected = new boolean[names.length];
        icons = new int[names.length];
        emphasized = new boolean[names.length];
        loaded = new boolean[names.length];

        emphasized[0] = false;
        selected[0] = false;
        icons[0] = 12; // up icon
        loaded[0] = true;
        title = Strings.text[1];
        topIndex = 0;
        cursor = 1;
        // Back from the favorites list goes to the roots
        FtpMid.isFavorite = false;

        for (int i = 1; i < names.length; i++) {
            selected[i] = false;
            loaded[i] = true;
            icons[i] = 7;

            if (names[i].equals(targetName)) {
                cursor = i;
            }
        }

        repaint();
    }

    /**
     * Lists the buffer contents
     */
    private void loadBuffer() {
        // Buffer names carry their full path, which is why resolveEntry uses them without a base
        // path; no target is passed, so the cursor always starts on the first buffer entry.
        String[] bufferNames = PakWriter.getNames();
        names = new String[bufferNames.length + 1];
        System.arraycopy(bufferNames, 0, names, 1, bufferNames.length);

        names[0] = "..";
        selected = new boolean[names.length];
        icons = new int[names.length];
        emphasized = new boolean[names.length];
        loaded = new boolean[names.length];

        emphasized[0] = false;
        selected[0] = false;
        icons[0] = 12; // up icon
        loaded[0] = true;
        title = Strings.text[81];
        topIndex = 0;
        cursor = 1;

        for (int i = 1; i < names.length; i++) {
            selected[i] = false;
            loaded[i] = false;
            if (names[i].charAt(names[i].length() - 1) == '/') {
                icons[i] = 7;
            } else {
                icons[i] = FileOps.getFileType(names[i]);
            }
        }

        repaint();
    }

    /**
     * Resolves file information for a given entry.
     * Checks if it's a directory, hidden, read-only.
     */
    public final void resolveEntry(int index) {
        // Skips ".." at index 0, out-of-range indexes and the roots view, whose entries are
        // already complete.
        if (index < 1 || index >= this.names.length) {
            return;
        }
        if (FtpMid.currentPath == null || FtpMid.currentPath.length() == 0) {
            return;
        }

        // Buffer entries carry their full path in the name
        String basePath = FtpMid.currentPath;
        if (basePath.equals("buf:/")) {
            basePath = "";
        }
        String path = basePath + names[index];

        // With attribute checking off, every entry is drawn bold and only the directory test sets
        // the icon; directory names are not given a trailing '/' here.
        if (!Settings.checkAttributes) {
            emphasized[index] = true;
            if (!FileOps.isDirectory(path)) {
                icons[index] = FileOps.getFileType(path);
            } else {
                icons[index] = 7;
            }
        } else {
            // With attribute checking on, bold marks read-only entries, directories get a trailing
            // '/' so openEntry treats them as folders, and hidden directories get icon 8 instead
            // of 7.
            emphasized[index] = FileOps.isReadOnly(path);
            if (!FileOps.isDirectory(path)) {
                icons[index] = FileOps.getFileType(path);
            } else {
                if (names[index].charAt(names[index].length() - 1) != '/') {
                    names[index] = names[index] + "/";
                }
                if (!FileOps.isHidden(path)) {
                    icons[index] = 7;
                } else {
                    // Special icon for hidden directories
                    icons[index] = 8;
                }
            }
        }
    }

    //#########################################################################
    //# Selection handling

    /**
     * Starts selection mode
     */
    private void beginSelection() {
        // Clears every flag before selection mode starts, so nothing picked in an earlier session
        // stays selected.
        for (int i = 0; i < names.length; i++) {
            selected[i] = false;
        }
        selectionMode = true;
    }

    /**
     * Toggles selection status of current item
     */
    public final void toggleSelection() {
        // Even on ".." the call enters selection mode; only the flag at index 0 is left alone.
        if (FtpMid.currentPath != null) {
            if (!selectionMode) {
                beginSelection();
            }

            if (cursor > 0) {
                // Don't select the ".." item
                selected[cursor] = !selected[cursor];
            }

            repaint();
        }
    }

    /**
     * Selects all items
     */
    public final void selectAll() {
        // Starts at index 1 so ".." is never selected.
        if (FtpMid.currentPath != null) {
            if (!selectionMode) {
                beginSelection();
            }

            for (int i = 1; i < names.length; i++) {
                // Don't select the ".." item
                selected[i] = true;
            }

            repaint();
        }
    }

    /**
     * Ends selection mode
     */
    public final void endSelection() {
        // Does nothing when selection mode is not active, so no repaint is triggered.
        if (selectionMode) {
            for (int i = 0; i < names.length; i++) {
                selected[i] = false;
            }
            selectionMode = false;
            repaint();
        }
    }

    //#########################################################################
    //# Menu commands

    /**
     * Navigates to the parent directory
     */
    public final void goParent() {
        // In the roots view the parent action quits the application.
        if (FtpMid.currentPath == null || FtpMid.currentPath.length() == 0) {
            // In roots view - exit
            FtpMid.midlet.destroyApp(true);
            return;
        }

        String savedChild;
        // isFavorite is set when a directory was opened from the favorites list; then Back returns
        // to "fav:/" and reselects the favorite by its full path.
        if (!FtpMid.isFavorite) {
            if (FtpMid.currentPath.equals("fav:/")) {
                savedChild = "fav:/";
                FtpMid.currentPath = null;
            } else if (FtpMid.currentPath.equals("buf:/")) {
                savedChild = savedName;
                FtpMid.currentPath = savedPath;
            } else {
                // The last character (the trailing '/') is cut before searching for the parent's
                // slash. Example: "e:/music/rock/" gives slash 8, child "rock/" and parent
                // "e:/music/". For "e:/" the only slash is the last character, so slash is -1, the
                // child is "e:/" and the path becomes null, which reselects that root in the roots
                // view.
                String trimmed = FtpMid.currentPath.substring(0, FtpMid.currentPath.length() - 1);
                int slash = trimmed.lastIndexOf('/');
                if (slash > 0) {
                    savedChild = FtpMid.currentPath.substring(slash + 1);
                    // When findPathPrefixEnd reports a prefix that ends exactly at the end of the
                    // child name, the trailing slash is dropped from the name used for
                    // reselection.
                    if (FileOps.findPathPrefixEnd(savedChild) == savedChild.length()) {
                        savedChild = savedChild.substring(0, savedChild.length() - 1);
                    }
                    FtpMid.currentPath = FtpMid.currentPath.substring(0, slash + 1);
                } else {
                    savedChild = FtpMid.currentPath;
                    FtpMid.currentPath = null;
                }
            }
        } else {
            savedChild = FtpMid.currentPath;
            FtpMid.currentPath = "fav:/";
        }

        // The child name goes to the wait screen so the entry just left can be reselected when the
        // parent list is loaded.
        pushThumbnailFor(savedChild);
    }

    /**
     * Opens the current entry
     */
    public final void openEntry() {
        // The branches are checked in order: "..", names ending in '/', files of type 5 outside
        // any archive, and then every other file.
        lastPath = FtpMid.currentPath;
        FtpMid.currentFile = names[cursor];

        // In the roots view the favorites label is turned into "fav:/", which ends in '/' and so
        // opens as a directory.
        if (FtpMid.currentPath == null || FtpMid.currentPath.length() == 0) {
            // In the roots view the favorites entry opens the favorites
            if (names[cursor].equals(Strings.text[1])) {
                FtpMid.currentFile = "fav:/";
            }
        }

        // Favorites and buffer entries are full paths
        boolean fullPath = "fav:/".equals(FtpMid.currentPath) || "buf:/".equals(FtpMid.currentPath);

        if (FtpMid.currentFile.equals("..")) {
            goParent();
        } else if (FtpMid.currentFile.charAt(FtpMid.currentFile.length() - 1) == '/') {
            // Opening a directory; "Back" from a favorite goes back to the favorites
            FtpMid.isFavorite = "fav:/".equals(FtpMid.currentPath);
            // Entries in the favorites and buffer are full paths, and root names are complete too,
            // so the base is reset to "" before the name is appended. Example: choosing "e:/" in
            // the roots view sets currentPath to "e:/".
            if (FtpMid.currentPath == null || fullPath) {
                FtpMid.currentPath = "";
            }
            FtpMid.currentPath = FtpMid.currentPath + FtpMid.currentFile;
            pushThumbnail();
        } else if (FileOps.findPathPrefixEnd(FtpMid.currentPath) < 0 && FileOps.getFileType(FtpMid.currentFile) == 5) {
            FtpMid.isFavorite = "fav:/".equals(FtpMid.currentPath);
            FtpMid.currentPath = (fullPath ? "" : FtpMid.currentPath) + FtpMid.currentFile + "/";
            pushThumbnail();
        } else {
            // Let's see what kind of file this is
            String fileName = (fullPath ? "" : FtpMid.currentPath) + FtpMid.currentFile;
            int fileType = FileOps.getFileType(fileName);
            // A non-negative result means the file lies inside an archive; the part from that
            // index on is handed to openArchiveEntry, and exceptions while opening are caught
            // without a message.
            int index = FileOps.findPathPrefixEnd(fileName);

            if (index >= 0) {
                switch (fileType) {
                    case 1:
                        try {
                            InputStream audioStream = FileOps.openArchiveEntry(fileName.substring(index));
                            FtpMid.player.openStream(audioStream, this);
                            FtpMid.dsp.setCurrent(FtpMid.player);
                        } catch (Exception ex) {
                        }
                        break;
                    case 2:
                        try {
                            if (FtpMid.has3dApi && fileName.toLowerCase().endsWith("gif") && Settings.animateGif) {
                                try {
                                    InputStream gifStream = FileOps.openArchiveEntry(fileName.substring(index));
                                    FtpMid.imageview.loadAnimation(gifStream, this);
                                    FtpMid.dsp.setCurrent(FtpMid.imageview);
                                } catch (Exception ex) {
                                }
                            } else {
                                // On devices with the 3D API, bmp bytes are also read into bmpData
                                // for a later mbac model; the entry is opened twice, once for
                                // these bytes and once for the image viewer.
                                if (FtpMid.has3dApi && fileName.toLowerCase().endsWith("bmp")) {

                                    InputStream bmpStream = FileOps.openArchiveEntry(fileName.substring(index));
                                    bmpData = ByteFileReader.readReversed(bmpStream);
                                    bmpStream.close();

                                }

                                InputStream imageStream = FileOps.openArchiveEntry(fileName.substring(index));
                                FtpMid.imageview.loadImage(imageStream, this);
                                FtpMid.dsp.setCurrent(FtpMid.imageview);
                            }
                        } catch (Exception ex) {
                        }
                        break;
                    case 3:
                        try {
                            FtpMid.dsp.setCurrent(FtpMid.videoplayer);
                            InputStream videoStream = FileOps.openArchiveEntry(fileName.substring(index));
                            FtpMid.videoplayer.playStream(videoStream, this);
                        } catch (IOException ex) {
                            ex.printStackTrace();
                        }
                        break;
                    // Names ending in "svgz" are loaded with the flag set to true, all others with
                    // false.
                    case 38:
                        try {
                            InputStream svgStream = FileOps.openArchiveEntry(fileName.substring(index));
                            SvgLoader svgLoader = new SvgLoader();
                            if (fileName.toLowerCase().endsWith("svgz")) {
                                svgLoader.load(svgStream, true);
                            } else {
                                svgLoader.load(svgStream, false);
                            }
                            svgStream.close();
                            break;
                    } catch (IOException ex) {
                        }
                       break;

                   // The mtra and mbac checks are separate ifs. An mtra file is only stored after
                   // a TimedAlert is shown, while an mbac file is loaded and shown at once with
                   // the stored mtra and bmp data, and its viewer runs on a new thread.
                   case 39:
                       try {
                            if (fileName.toLowerCase().endsWith("mtra")) {
                               InputStream mtraStream = FileOps.openArchiveEntry(fileName.substring(index));
                               FtpMid.dsp.setCurrent(new TimedAlert(Strings.text[161]));
                               mtraData = ByteFileReader.readReversed(mtraStream);
                               mtraStream.close();
                            }
                        } catch (IOException ex) {
                        }
                       try {
                            if (fileName.toLowerCase().endsWith("mbac")) {
                              InputStream mbacStream = FileOps.openArchiveEntry(fileName.substring(index));
                              mbacData = ByteFileReader.readReversed(mbacStream);
                              mbacStream.close();
                              FtpMid.dsp.setCurrent(FtpMid.mbv);
                              FtpMid.mbv.load(mbacData, mtraData, bmpData, this);
                              Thread mbacThread = new Thread(FtpMid.mbv);
                              mbacThread.start();
                            }
                        } catch (IOException ex) {
                        }
                       break;

                    // Inside an archive any other type opens in the text editor, whatever
                    // openUnknownAsText says.
                    default:
                        FtpMid.textEditor.openPath(fileName);
                        break;
                }
            } else {
                switch (fileType) {
                    case 1:
                        FtpMid.dsp.setCurrent(FtpMid.player);
                        FtpMid.player.open(fileName, this);
                        break;
                    case 2:
                        if (FtpMid.has3dApi && fileName.toLowerCase().endsWith("gif") && Settings.animateGif) {
                            try {
                                InputStream fileStream = Connector.openInputStream("file:///" + fileName);
                                FtpMid.imageview.loadAnimation(fileStream, this);
                                FtpMid.dsp.setCurrent(FtpMid.imageview);
                            } catch (Exception ex) {
                            }
                        } else {
                            if (FtpMid.has3dApi && fileName.toLowerCase().endsWith("bmp")) {

                                // The header check decides how the bmp bytes are read: loadFile
                                // when it reports true, loadReversed otherwise.
                                isCompressed = ByteFileReader.checkHeader("file:///" + fileName, "bmp");

                                if (isCompressed) {
                                    bmpData = ByteFileReader.loadFile("file:///" + fileName);
                                } else {
                                    bmpData = ByteFileReader.loadReversed("file:///" + fileName);
                                }
                            }

                            FtpMid.dsp.setCurrent(FtpMid.imageview);
                            FtpMid.imageview.openFile(fileName, this);
                        }
                        break;
                    case 3:
                        FtpMid.dsp.setCurrent(FtpMid.videoplayer);
                        FtpMid.videoplayer.playFile(fileName, this);
                        break;
                    case 4:
                        FtpMid.textEditor.openPath(fileName);
                        break;
                    // The info form gets true as its third argument when the file is read-only.
                    case 6:
                        if (FileOps.isReadOnly(fileName)) {
                            FtpMid.dsp.setCurrent(new FileInfoForm(fileName, false, true, this));
                        } else {
                            FtpMid.dsp.setCurrent(new FileInfoForm(fileName, false, false, this));
                        }
                        break;
                    // Copy into a folder named after the file without its last three characters
                    case 36: {
                        // Example: "photos.abc" in "e:/" gives the folder name "e:/photos.".
                        String folderName = FtpMid.currentPath + FtpMid.currentFile.substring(0, FtpMid.currentFile.length() - 3);
                        new FileCopier();
                        FileCopier.copy(fileName, folderName);
                        WaitScreen.show();
                        break;
                    }
                    case 38:
                        try {
                            InputStream svgStream = null;
                            FileConnection svgFile = null;
                            svgFile = (FileConnection) Connector.open("file:///" + fileName, Connector.READ);
                            svgStream = svgFile.openInputStream();
                            SvgLoader svgLoader = new SvgLoader();
                            if (fileName.toLowerCase().endsWith("svgz")) {
                                svgLoader.load(svgStream, true);
                            } else {
                                svgLoader.load(svgStream, false);
                            }
                            svgStream.close();
                            svgFile.close();
                            break;
                        } catch (IOException ex) {
                        }

                        break;
                    case 39:

                        // As in the archive branch, an mtra file is only stored for a later mbac
                        // open; the mbac branch starts the viewer with whatever mtra and bmp data
                        // are held at that moment.
                        if (fileName.toLowerCase().endsWith("mtra")) {
                            isCompressed = ByteFileReader.checkHeader("file:///" + fileName, "mtra");

                            FtpMid.dsp.setCurrent(new TimedAlert(Strings.text[161]));

                            if (isCompressed) {
                                mtraData = ByteFileReader.loadFile("file:///" + fileName);
                            } else {
                                mtraData = ByteFileReader.loadReversed("file:///" + fileName);
                            }
                        }

                        if (fileName.toLowerCase().endsWith("mbac")) {
                            isCompressed = ByteFileReader.checkHeader("file:///" + fileName, "mbac");

                            if (isCompressed) {
                                mbacData = ByteFileReader.loadFile("file:///" + fileName);
                            } else {
                                mbacData = ByteFileReader.loadReversed("file:///" + fileName);
                            }


                            FtpMid.dsp.setCurrent(FtpMid.mbv);
                            FtpMid.mbv.load(mbacData, mtraData, bmpData, this);
                            Thread mbacThread = new Thread(FtpMid.mbv);
                            mbacThread.start();
                        }

                        break;
                    default:
                        // Unknown types open as text when the setting allows it; otherwise an
                        // error alert is shown.
                        if (Settings.openUnknownAsText) {
                            FtpMid.textEditor.openPath(fileName);
                        } else {
                            Alert fileError = new Alert(Strings.text[22],
                                    Strings.text[26],
                                    null, AlertType.ERROR);
                            // The alert stays 3 seconds and then returns to this screen. It is
                            // queued like the menu's switch back to this screen, so it comes after it.
                            fileError.setTimeout(3000);
                            FtpMid.dsp.setCurrent(fileError);
                        }
                        break;
                }
            }
        }
    }

    /**
     * Shows the options menu for current entry
     */
    public final void showMenu() {
        // The type is decided from FtpMid.currentFile, not from names[cursor]. The favorites,
        // buffer and archive checks come before the ".." check, so ".." in those views gets the
        // view's type. Only a null path gives type 0; an empty path falls through to the later
        // checks.
        int entryType;

        if (FtpMid.currentPath != null) {
            if (FtpMid.currentPath.equals("fav:/")) {
                // favorites
                entryType = 4;
            } else if (FtpMid.currentPath.equals("buf:/")) {
                // buffer
                entryType = 6;
            } else if (FileOps.findPathPrefixEnd(FtpMid.currentPath) >= 0) {
                // inside an archive
                entryType = 5;
            } else if ("..".equals(FtpMid.currentFile)) {
                // Parent directory entry
                entryType = 3;
            } else if (FileOps.isDirectory(FtpMid.currentPath + FtpMid.currentFile)) {
                // directory entry
                entryType = 2;
            } else {
                // file entry
                entryType = 1;
            }
        } else {
            // The menu when cursor is at the roots pane
            entryType = 0;
        }

        // Render the snapshot immediately
        FtpMid.menu.snapshot = renderSnapshot();
        // The snapshot is rendered before the menu becomes current, so it shows the list as it is
        // now.
        FtpMid.menu.screen = this;
        FtpMid.menu.show(entryType);
        FtpMid.dsp.setCurrent(FtpMid.menu);
    }

    /**
     * Paints into the one shared buffer and returns that same Image each time, so a later snapshot
     * overwrites any earlier one.
     */
    private Image renderSnapshot() {
        paint(buffer.getGraphics());
        return buffer;
    }

    //#########################################################################
    //# Keyboard and pointer control

    /**
     * Moves the cursor and positions the sliding window
     */
    public final void setCursor(int newCursor) {
        // Keeps the cursor row in the middle of the window where it can, and moves the window back
        // at the end of the list. Example: 40 names, 17 rows, cursor 38: top is 38 - 8 = 30, then
        // 30 + 17 >= 40 moves it to 23, so rows 23 to 39 are shown; cursor 3 gives -5, which
        // becomes 0.
        this.cursor = newCursor;

        // Don't jump off the list
        if (this.cursor >= names.length) {
            this.cursor = names.length - 1;
        }

        //Position the sliding window
        topIndex = this.cursor - visibleRows / 2;
        if (topIndex + visibleRows >= names.length) {
            topIndex = names.length - visibleRows;
        }
        if (topIndex < 0) {
            topIndex = 0;
        }

        repaint();
    }

    /**
     * Finds the next item of a given type, wrapping around the list
     */
    public final int findNextOfType(int startFrom, int targetType) {
        // Example with five names starting at 3 and no match: indexes 4, 1, 2 and 3 are examined,
        // and 3 is returned.
        int savedIndex = startFrom;

        // Wraps from the last entry to index 1, so ".." is never examined, or back to index 0 when
        // it started there. The loop ends when it is back at the start, so if there is no match it
        // returns the starting index.
        for (;;) {
            startFrom++;
            if (startFrom >= names.length) {
                startFrom = savedIndex == 0 ? 0 : 1;
            }
            if (FileOps.getFileType(names[startFrom]) == targetType || startFrom == savedIndex) {
                break;
            }
        }

        return startFrom;
    }

    /**
     * Finds the previous item of a given type, wrapping around the list
     */
    public final int findPrevOfType(int startFrom, int targetType) {
        // Example with five names starting at 2 and no match: 1 is examined, 0 wraps to 4, then 3
        // and 2, and 2 is returned.
        int savedIndex = startFrom;

        // Mirror of findNextOfType: wraps from index 1 to the last entry, unless it started at index
        // 0, and returns the starting index when nothing matches.
        do {
            if (--startFrom < 1 && startFrom != savedIndex) {
                startFrom = names.length - 1;
            }
        } while (FileOps.getFileType(names[startFrom]) != targetType && startFrom != savedIndex);

        return startFrom;
    }

    /**
     * Turns full screen mode on/off
     */
    public final void setFullScreen(boolean fullScreen) {
        // Calls that keep the same mode are ignored. Showing the bars takes 19 pixels at the top
        // and 19 at the bottom. Example: height 320 gives listHeight 282, yOffset 19 and 17 rows,
        // after which setCursor recenters the window.
        if (this.fullScreen != fullScreen) {
            this.fullScreen = fullScreen;

            listHeight = height;
            yOffset = 0;
            if (!this.fullScreen) {
                listHeight -= 38;
                yOffset = 19;
            }

            visibleRows = listHeight / rowHeight;
            setCursor(cursor);
        }
    }

    //#########################################################################
    //# Drawing
    /**
     * Paints the user interface
     */
    public final synchronized void paint(Graphics g) {
        // Paint the background
        g.setClip(0, 0, width, height);
        // The whole screen is refilled with the theme gradient on each paint, so nothing from an
        // earlier frame is left.
        Colors.setFillColor(g, Colors.themeBackColor);
        Colors.setStrokeColor(g, Colors.themeFrameColor);
        Sprites.fillGradient(
                g,
                Colors.fillRed,
                Colors.strokeRed,
                Colors.fillGreen,
                Colors.strokeGreen,
                Colors.fillBlue,
                Colors.strokeBlue,
                0, 0, width, height);

        // Decided once before drawing so every row can check it for move flags.
        boolean atBufferRoot = "buf:/".equals(FtpMid.currentPath);

        // Draw the title bar and status bar
        if (!fullScreen) {
            // Separator lines under the title bar at y 18 and above the soft key bar at height -
            // 19.
            g.setColor(Colors.themeForeColor);
            g.drawLine(0, 18, width, 18);
            g.drawLine(0, height - 19, width, height - 19);

            int iconID = 7; // folder icon

            // Titles ending in ":/" are checked first, so root titles get the root or memory card
            // icon before the fixed labels are compared.
            if (title.endsWith(":/")) {
                iconID = 9; // root icon
                if (title.endsWith("e:/")) {
                    iconID = 10; // memory card icon
                }
            } else if (title.equals(Strings.text[0])) {
                iconID = 14; // roots icon
            } else if (title.equals(Strings.text[1])) {
                iconID = 11; // favorites icon
            } else if (title.equals(Strings.text[81])) {
                iconID = 13; // buffer icon
            }

            Sprites.drawIcon(g, iconID, 1, 1);
            // The title text is centered on y 9, the middle of the 18-pixel title bar, to the
            // right of the 16-pixel icon.
            g.drawString(title, 19, 9 - g.getFont().getHeight() / 2, Graphics.TOP | Graphics.LEFT);

            // The slot number is right-aligned at the screen edge over a box filled with the
            // background color.
            String slotStr = String.valueOf(slot + 1);
            g.setColor(Colors.themeBackColor);
            g.fillRect(width - g.getFont().stringWidth(slotStr), 0, width, 17);
            g.setColor(Colors.themeSelectColor);
            g.drawString(slotStr, width, 9 - g.getFont().getHeight() / 2, Graphics.TOP | Graphics.RIGHT);

            // Draw the soft key labels of the commands mapped to them

            int leftLabel = KeyConfigScreen.keyMap[0];
            int rightLabel = KeyConfigScreen.keyMap[1];

            if ((FtpMid.currentPath == null) || (FtpMid.currentPath.length() == 0)) {
                // We are in the roots view; replace label 13 by label 3
                if (leftLabel == 13) {
                    leftLabel = 3;
                }
                if (rightLabel == 13) {
                    rightLabel = 3;
                }
            }

            // Each soft key has a 60-pixel-wide area; the clip keeps a long label inside it, and
            // the clip is reset after each label.
            if (leftPressed) {
                // The element is pressed down at the moment
                g.setColor(Colors.themeHighlightColor);
                g.fillRect(0, height - 18, 60, 18);
                g.setColor(Colors.themeLightColor);
            } else {
                g.setColor(Colors.themeForeColor);
            }

            g.setClip(0, height - 18, 60, 18);

            if (leftLabel >= 0) {
                g.drawString(Strings.text[leftLabel], 4, height - 1, Graphics.BOTTOM | Graphics.LEFT);
            }

            g.setClip(0, 0, width, height);

            if (rightPressed) {
                // The element is pressed down at the moment
                g.setColor(Colors.themeHighlightColor);
                g.fillRect(width - 60, height - 18, 60, 18);
                g.setColor(Colors.themeLightColor);
            } else {
                g.setColor(Colors.themeForeColor);
            }

            g.setClip(width - 60, height - 18, 60, 18);

            if (rightLabel >= 0) {
                g.drawString(Strings.text[rightLabel], width - 4, height - 1, Graphics.BOTTOM | Graphics.RIGHT);
            }

            g.setClip(0, 0, width, height);

            if (centerPressed) {
                // The element is pressed down at the moment
                g.setColor(Colors.themeHighlightColor);
                // The fire key's feedback is an 18-pixel square in the middle of the bottom bar,
                // behind the clock.
                g.fillRect(width / 2 - 9, height - 18, 18, 18);
            }

            // ================================================================
            // Centered: Draw a clock
            // ================================================================


            drawClock(g, width / 2, height - 1);

            // While the bars are shown, each paint asks for another, which keeps the clock
            // updating.
            repaint();
        }

        // Paint the items
        g.translate(0, yOffset);
        g.setClip(0, 0, width - 3, listHeight);

        // One row more than visibleRows is drawn so a partly visible last row is filled in.
        // Example: 282 pixels hold 17 full rows (272 pixels) plus 10 pixels of the 18th.
        for (int i = topIndex, row = 0;
                i < names.length && i < topIndex + visibleRows + 1; i++, row++) {
            // Resolve missing information
            if (!this.loaded[i]) {
                // The flag is set even when resolveEntry returned at once (".." or the roots
                // view), so it is never tried again for that entry.
                resolveEntry(i);
                loaded[i] = true;
            }

            // Draw the cursor
            if (cursor == i) {
                Colors.setFillColor(g, Colors.themeHighlightColor);
                Colors.setStrokeColor(g, Colors.themeTitleColor);
                Sprites.fillSelection(
                        g,
                        Colors.fillRed,
                        Colors.strokeRed,
                        Colors.fillGreen,
                        Colors.strokeGreen,
                        Colors.fillBlue,
                        Colors.strokeBlue,
                        0, row * rowHeight, width, rowHeight);
                g.setColor(Colors.themeLightColor);
            } else {
                g.setColor(Colors.themeForeColor);
            }

            // Draw the item's icon
            if (selectionMode && selected[i]) {
                // Item is selected in selection mode
                Sprites.drawIcon(g, 26, 1, row * rowHeight);
            } else {
                Sprites.drawIcon(g, icons[i], 1, row * rowHeight);
            }

            // Mark buffer entries queued for a move; a row the buffer does not hold (the old
            // folder's, painted while the buffer opens) has no flag
            if (atBufferRoot && i > 0 && i <= PakWriter.moveFlags.size && PakWriter.moveFlags.get(i - 1) > 0) {
                Sprites.drawIcon(g, 32, 1, row * rowHeight);
            }

            // Highlight the item
            int baseY;
            // The text top is the row center minus half the font height. Example: a 12-pixel font
            // in row 2 is drawn at y 32 + 8 - 6 = 34.
            if (emphasized[i]) {
                baseY = boldFont.getHeight();
                g.setFont(boldFont);
            } else {
                baseY = plainFont.getHeight();
                g.setFont(plainFont);
            }

            // Draw the item's text
            g.drawString(names[i], 18, row * rowHeight + rowHeight / 2 - baseY / 2, Graphics.TOP | Graphics.LEFT);
        }

        // Draw the scroll bar
        g.setClip(0, 0, width, listHeight);
        g.setColor(Colors.themeForeColor);
        g.drawLine(width - 2, 0, width - 2, listHeight);
        // Thumb position and length are proportional to the list. Example: 40 names, listHeight
        // 282, top 23 and 17 rows give position 162 and length 119. With fewer names than rows the
        // length is capped at the list height.
        int position = listHeight * topIndex / names.length;
        int scrollHeight = listHeight * visibleRows / names.length;
        if (scrollHeight > listHeight) {
            scrollHeight = listHeight;
        }
        g.drawLine(width - 1, position, width - 1, position + scrollHeight);
        g.drawLine(width - 3, position, width - 3, position + scrollHeight);
    }

    /**
     * Keyboard event handler; maps the key to a key slot and dispatches
     * the command configured for that slot
     */
    public final void keyPressed(int keyCode) {
        // Every key vibrates first when a vibration time is set. The arrows map to slots 4 to 7,
        // fire to 8, the soft keys to 0 and 1, codes -11 and -8 to 3 and 2, '*' and '#' to 9 and
        // 10, and digits 0 to 9 to 11 to 20. The value stored in KeyConfigScreen.keyMap for that
        // slot is the command the handler receives.
        int command = -1;

        if (Settings.vibrateTime > 0) {
            FtpMid.dsp.vibrate(Settings.vibrateTime);
        }

        if (keyCode == keyLeft) {
            command = 6;
        } else if (keyCode == keyRight) {
            command = 7;
        } else if (keyCode == keyUp) {
            command = 4;
        } else if (keyCode == keyDown) {
            command = 5;
        } else {
            if (keyCode == keyFire) {
                // While the bars are shown and the simple UI is off, fire and the soft keys only
                // show as pressed here, and keyReleased dispatches them; otherwise they dispatch
                // at once.
                if (!fullScreen && !Settings.simpleUi) {
                    centerPressed = true;
                    repaint();
                } else {
                    command = 8;
                }
            } else {
                switch (keyCode) {
                    case -7: // right soft key
                        if (!fullScreen && !Settings.simpleUi) {
                            rightPressed = true;
                            repaint();
                        } else {
                            command = 1;
                        }
                        break;
                    case -6: // left soft key
                        if (!fullScreen && !Settings.simpleUi) {
                            leftPressed = true;
                            repaint();
                        } else {
                            command = 0;
                        }
                        break;
                    case -11:
                        command = 3;
                        break;
                    case -8:
                        command = 2;
                        break;
                    case Canvas.KEY_STAR:
                        command = 9;
                        break;
                    case Canvas.KEY_POUND:
                        command = 10;
                        break;
                    case Canvas.KEY_NUM0:
                        command = 11;
                        break;
                    case Canvas.KEY_NUM1:
                        command = 12;
                        break;
                    case Canvas.KEY_NUM2:
                        command = 13;
                        break;
                    case Canvas.KEY_NUM3:
                        command = 14;
                        break;
                    case Canvas.KEY_NUM4:
                        command = 15;
                        break;
                    case Canvas.KEY_NUM5:
                        command = 16;
                        break;
                    case Canvas.KEY_NUM6:
                        command = 17;
                        break;
                    case Canvas.KEY_NUM7:
                        command = 18;
                        break;
                    case Canvas.KEY_NUM8:
                        command = 19;
                        break;
                    case Canvas.KEY_NUM9:
                        command = 20;
                        break;
                }
            }
        }

        if (command >= 0) { // Valid command
            FtpMid.menu.screen = this;
            // Setting the menu's screen first points the handler's commands at this browser.
            FtpMid.menu.handler.dispatch(KeyConfigScreen.keyMap[command]);
        }
    }

    /**
     * Moves the cursor for the up, down, left and right keys
     */
    public final void handleNavKey(int keyCode) {
        // Records the entry under the cursor before it moves.
        FtpMid.currentFile = names[cursor];

        // Moving past either end wraps to the other end instead of stopping. Example: 30 names and
        // 17 rows, cursor 20 with right becomes 37 and wraps to 0; cursor 5 with left becomes -12
        // and wraps to 29.
        if (keyCode == keyDown || keyCode == keyRight) {
            cursor += keyCode == keyDown ? 1 : visibleRows;
            if (cursor >= names.length) {
                cursor = 0;
            }
            setCursor(cursor);
        } else if (keyCode == keyUp || keyCode == keyLeft) {
            cursor += keyCode == keyUp ? -1 : -visibleRows;
            if (cursor < 0) {
                cursor = names.length - 1;
            }
            setCursor(cursor);
        }
    }

    /**
     * Opens the current entry, or toggles its selection in selection mode
     */
    public final void activate() {
        if (!selectionMode) {
            openEntry();
        } else {
            toggleSelection();
            repaint();
        }
    }

    /**
     * Dispatches the command of a soft key or fire key that was shown pressed
     */
    public final void keyReleased(int keyCode) {
        // In full-screen mode keyPressed has already dispatched these keys, so releases are
        // ignored. With the simple UI the pressed flags are never set, so nothing is dispatched
        // here either.
        if (fullScreen) {
            return;
        }

        int command = -1;

        if ((keyCode == -6) && leftPressed) {
            command = 0;
            leftPressed = false;
        } else if ((keyCode == -7) && rightPressed) {
            command = 1;
            rightPressed = false;
        } else if (keyCode == keyFire && centerPressed) {
            command = 8;
            centerPressed = false;
        }

        if (command >= 0) { // Valid command
            FtpMid.menu.screen = this;

            // An exception from the command is printed, so the pressed flag cleared above stays
            // cleared.
            try {
                FtpMid.menu.handler.dispatch(KeyConfigScreen.keyMap[command]);
            } catch (Exception e) {
                System.out.println("keyReleased " + e);
            }

        }
    }

    /**
     * Handles key repetition for repeated cursor movement
     */
    public final void keyRepeated(int keyCode) {
        // Repeat the up/down commands if necessary
        if (keyCode == keyDown || keyCode == keyUp) {
            // Repeating up or down runs the full keyPressed path again, including vibration and
            // the dispatch through keyMap.
            keyPressed(keyCode);
        } else {
            if (keyCode == Canvas.KEY_STAR) {
                // Holding '*' dispatches command 150
                ++repeatCount;
                // The command fires on the fourth counted repeat, and only this branch resets the
                // count. It first installs a new FileCommandHandler on the menu, replacing the one
                // used for later key dispatches.
                if (repeatCount > 3) {
                    repeatCount = 0;
                    FtpMid.menu.screen = this;
                    FtpMid.menu.handler =
                            new FileCommandHandler(FtpMid.menu);
                    FtpMid.menu.handler.dispatch(150);
                }
            }
        }
    }

    //#########################################################################
    //# Helper functions
    public static String abbreviatePath(String path, int maxLength) {
        // Longer paths keep their last maxLength + 1 characters behind "..", so the result is
        // maxLength + 3 characters long.
        if (path.length() <= maxLength) {
            return path;
        } else {
            return ".." + path.substring(path.length() - maxLength - 1, path.length());
        }
    }

    // ================================================================
    // Draw a clock
    // ================================================================
    private void drawClock(Graphics g, int x, int y) {
        // Reads the current time on each paint and pads each part to two digits; example: 9:05:07
        // in the morning is drawn as "09:05:07", centered on the bottom edge.
        int anchor = Graphics.BOTTOM | Graphics.HCENTER;
        clock = Calendar.getInstance();
        String hours = clock.get(Calendar.HOUR_OF_DAY) + "";
        String minutes = clock.get(Calendar.MINUTE) + "";
        String seconds = clock.get(Calendar.SECOND) + "";
        if (hours.length() == 1) {
            hours = "0" + hours;
        }

        if (minutes.length() == 1) {
            minutes = "0" + minutes;
        }

        if (seconds.length() == 1) {
            seconds = "0" + seconds;
        }

        g.drawString(hours + ":" + minutes + ":" + seconds, x, y, anchor);
    }
}
