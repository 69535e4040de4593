/*
 * A full-screen directory browser that lists folders first and then files, lets the user walk up
 * and down the tree, and hands the chosen file to the image editor, a viewer, a converter or a
 * text viewer. Each paint calls Qpaint, which refreshes the listing through loadFiles only while
 * the reload flag is set and draws into an off-screen buffer. Key and pointer handlers change the
 * selection state (selected, cursorY, firstVisible) or the pop-up menu state (menuVisible, wFile,
 * MENU) and then repaint. pathFile is copied into P.path after navigation and menu actions. A
 * platform check chooses FileImageHelper or FileUtil for most file access.
 */
package app.cache;

import Main.PPM;
import Main.KeyCodes;
import Main.P;
import Main.L;

import app.image.EditorCanvas;
import app.image.ImageUtils;
import app.image.ImageScript;
import app.image.TextViewer;

import upload.UploadForm;

import ui.DrawUtils;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import app.editor.SkinMenu;
import app.editor.LightSkinMenu;

/**
 * Full-screen file list with an optional pop-up menu, drawn into an off-screen buffer and copied
 * to the display. The first three strings of MENU decide the mode: when MENU[0] is L.str[L.sitf]
 * the browser only picks a folder and does not open files.
 */
public class FileBrowser extends Canvas {

    /**
     * Off-screen image the same size as the canvas; the '#' key rebuilds it so its size follows
     * the full-screen mode.
     */
    private Image backBuffer;

    private Graphics backGraphics;

    /**
     * Set only by the folder-pick constructor. The Cancel item returns here in that mode.
     */
    private Displayable returnScreen;

    /**
     * Current directory, expected to end with '/': child names are appended directly, and goUp
     * starts its search one character before the end.
     */
    public String pathFile;

    private FontWidthCache fontCache;

    /**
     * Scratch y position of the row being drawn, reset on each paint; the row whose rowY equals
     * cursorY is drawn as the current row.
     */
    private int rowY = 0;

    /**
     * Index in entries of the entry drawn on the first visible row.
     */
    private int firstVisible = 0;

    private boolean menuVisible = false;

    private int menuWidth;

    /**
     * Pixel offset of the highlight bar from the top of the list. Every navigation step keeps it
     * equal to (selected - firstVisible) * rowHeight.
     */
    private int cursorY;

    private int rowHeight;

    /**
     * Index in entries of the highlighted entry.
     */
    private int selected;

    private int screenHeight, screenWidth;

    /**
     * Index of the highlighted pop-up menu item; the menu handlers keep it between 0 and
     * MENU.length - 1.
     */
    private int wFile;

    private Vector fileVector;

    /**
     * Directory listing after sorting; a name containing '/' is a directory.
     */
    private String[] entries;

    /**
     * When true, the next loadFiles reads the directory again.
     */
    private boolean reload;

    private int menuX;

    private int menuY;

    /**
     * Vertical space left above the list; Qpaint shifts the list down by this amount.
     */
    private int topOffset;

    private int menuHeight;

    private Image iconSheet;

    private Image imageIcon, folderIcon, fileIcon, fontIcon, videoIcon;

    /**
     * Lowercase extensions without the dot, matched by getType. MENU holds the current menu
     * labels, and its first item also marks the mode that buildMenu checks.
     */
    private String[] imageTypes = { "gif", "jpeg", "jpg", "bmp", "png", "ico",
        "wbmp", "bmx", "tga", "psd", "ppm", "pbm", "pgm" }, videoTypes = { "3gp", "mp4",
        "mpeg", "wmv" }, fontTypes = { "fnt" }, ppbTypes = { "ppb" }, apsTypes = { "aps" }, MENU;

    private Font smallFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL);

    private Font mainFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL);

    private Font boldFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL);

    /**
     * Row height of the pop-up menu, taken from mainFont.
     */
    private int itemHeight = mainFont.getHeight();

    private boolean fullScreen;

    /**
     * File mode. The first MENU is a placeholder until buildMenu runs, and its first item keeps
     * buildMenu in file mode.
     */
    public FileBrowser(String path) {
        MENU = new String[] { L.str[L.Open], L.str[L.view], "AniGif->Png",
            L.str[L.toframes], L.str[L.openbuf], L.str[L.Canc] };
        fileVector = new Vector();
        reload = true;
        fullScreen = true;
        fontCache = FontWidthCache.getCache(mainFont);
        this.pathFile = path;
        // Full-screen mode is set before reading getWidth and getHeight, so the buffer takes the
        // full-screen size.
        setFullScreenMode(true);

        screenHeight = getHeight();
        screenWidth = getWidth();

        backBuffer = Image.createImage(screenWidth, screenHeight);
        backGraphics = backBuffer.getGraphics();

        loadIcons();

        // List rows are two pixels taller than the font. The list starts below a band one bold
        // line plus three pixels high.
        rowHeight = smallFont.getHeight() + 2;
        topOffset = boldFont.getHeight() + 3;
    }

    /**
     * Folder-pick mode. MENU[0] becomes L.str[L.sitf], which blocks every file-opening branch,
     * and returnScreen receives the exit action. The int argument is not read.
     */
    public FileBrowser(String path, int ignored, Displayable back) {
        returnScreen = back;

        MENU = new String[] { L.str[L.sitf], L.str[L.gal],
            L.str[L.newfold], L.str[L.Canc] };
        fileVector = new Vector();
        reload = true;
        fullScreen = true;
        fontCache = FontWidthCache.getCache(mainFont);
        this.pathFile = path;
        setFullScreenMode(true);

        screenHeight = getHeight();
        screenWidth = getWidth();

        backBuffer = Image.createImage(screenWidth, screenHeight);
        backGraphics = backBuffer.getGraphics();

        loadIcons();

        rowHeight = smallFont.getHeight() + 2;
        topOffset = boldFont.getHeight() + 3;
    }

    /**
     * With a buffer the same size as the canvas, centring the image places it at the origin.
     */
    public void paint(Graphics g) {
        setFullScreenMode(fullScreen);
        Qpaint(backGraphics);
        g.drawImage(backBuffer, screenWidth / 2, screenHeight / 2, Graphics.HCENTER | Graphics.VCENTER);
    }

    /**
     * Loads the listing before drawing, so entries is ready, and clears reload at the end, so the
     * directory is read at most once per reload request.
     */
    public void Qpaint(Graphics g) {
        setFullScreenMode(fullScreen);
        loadFiles();

        g.setColor(P.backgrnd);
        g.fillRect(0, 0, screenWidth, screenHeight);
        g.setFont(smallFont);
        g.setColor(P.fmback1);

        // After this shift, cursorY and rowY count from the top of the list and not from the top
        // of the screen.
        g.translate(0, topOffset);
        // An empty directory gets no highlight bar.
        if (entries.length > 0) {
            g.setColor(P.obv);
            g.fillRect(-1, cursorY, getWidth(), rowHeight - 1);

            // Only the default skin in dark mode gets two gradient passes over the bar. Each pass
            // ORs a different high byte onto the selection colours.
            if (P.skinid == 0 && !P.isLight) {
                ImageUtils.drawHGradient(g, new int[] {
                    0x28000000 | P.selup, 0x50000000 | P.seldn }, -1, cursorY,
                                        getWidth(), rowHeight);
                ImageUtils.drawHGradient(g, new int[] {
                    0x50000000 | P.selup, 0x1e000000 | P.seldn }, -1, cursorY,
                                        getWidth(), rowHeight);
            }
            g.setColor(P.fmbord);
            g.drawRect(-1, cursorY - 1, getWidth(), rowHeight);
        }

        rowY = 0;
        // No bottom limit is set; rows below the buffer simply fall outside it.
        for (int i = firstVisible; i < entries.length; i++) {
            g.setColor(P.fmtextnc);
            // The current row's text is drawn twice, a shadow one pixel right and down and then
            // the text in the cursor colour.
            if (rowY == cursorY) {
                g.setColor(P.fmshadow);
                g.drawString(entries[i], 19, rowY + 1, Graphics.TOP
                    | Graphics.LEFT);
                g.setColor(P.fmtextcur);
            }
            // Icon tests run in order: folder, image, font, video, and the generic icon for
            // everything else, including ppb and aps files.
            if (entries[i].indexOf("/") != -1) {
                g.drawImage(folderIcon, 1, rowY + 1, Graphics.TOP | Graphics.LEFT);
            } else if (getType(imageTypes, entries[i])) {
                g.drawImage(imageIcon, 1, rowY + 1, Graphics.TOP | Graphics.LEFT);
            } else if (getType(fontTypes, entries[i])) {
                g.drawImage(fontIcon, 1, rowY + 1, Graphics.TOP | Graphics.LEFT);
            } else if (getType(videoTypes, entries[i])) {
                g.drawImage(videoIcon, 1, rowY + 1, Graphics.TOP | Graphics.LEFT);
            } else {
                g.drawImage(fileIcon, 1, rowY + 1, Graphics.TOP | Graphics.LEFT);
            }
            g.drawString(entries[i], 18, rowY, Graphics.TOP | Graphics.LEFT);
            rowY += rowHeight;
        }
        g.translate(0, -topOffset);

        // Size, place and draw the pop-up menu above the soft bar.
        if (menuVisible) {
            g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL));

            // Menu width is the widest label, measured with the cached font widths, plus 4 pixels.
            menuWidth = 0;
            for (int i = 0; i < MENU.length; i++) {
                int temp = fontCache.stringWidth(MENU[i]);
                if (temp > menuWidth) {
                    menuWidth = temp;
                }
            }
            menuWidth += 4;

            menuX = 2;

            menuHeight = itemHeight * MENU.length;
            // Example: screenHeight 320, itemHeight 14 and 6 items give menuHeight 84 and menuY =
            // 320 - 84 - 24 - 6 + 1 = 207.
            menuY = screenHeight - menuHeight - screenHeight / 13 - MENU.length + 1;

            for (int i = 0; i < MENU.length; i++) {
                g.setColor(P.fmback1);
                // Rows step by itemHeight - 1, so neighbouring item borders share one line.
                g.fillRect(menuX+1, menuY+1 + i * (itemHeight - 1), menuWidth - 1, itemHeight - 1);
                g.setColor(P.obv);
                g.drawRect(menuX+1, menuY+1 + i * (itemHeight - 1), menuWidth - 1, itemHeight - 1);

                g.setColor(P.fmcurbord);
                // The text offset grows with screen height: 320 / 31 - 14 / 2 = 3 pixels below the
                // row top in the example above.
                g.drawString(MENU[i], menuX + 4, menuY + i * (itemHeight -1) + screenHeight / 31 - itemHeight / 2,
                        Graphics.TOP | Graphics.LEFT);
            }
            // The highlighted item is drawn again on top, in the selection colours.
            g.setColor(P.fmbord);
            g.fillRect(menuX+1, menuY+1 + wFile * (itemHeight - 1),
                       menuWidth - 1, itemHeight - 1);
            g.setColor(P.fmcurbord);
            g.drawRect(menuX+1, menuY+1 + wFile * (itemHeight - 1),
                       menuWidth - 1, itemHeight - 1);

            g.setColor(P.fmtextuppan);
            g.drawString(MENU[wFile], menuX + 4, menuY + wFile * (itemHeight - 1) + screenHeight / 31 -
                         itemHeight / 2, Graphics.TOP | Graphics.LEFT);
        }

        // Title and soft bar are drawn last, over the list.
        DrawUtils.drawTitle(g, pathFile);
        DrawUtils.drawSoftBar(g, L.str[L.menu], L.str[L.Back]);

        reload = false;
    }

    /**
     * Builds the context menu for the selected entry. In folder-pick mode the list is fixed. In
     * file mode the items depend on the extension, for example .gif adds the animation and save
     * items and .jpg adds the thumbnail item. L.str[L.Canc] is always last; an empty directory
     * gets only that.
     */
    private void buildMenu() {
        Vector contextMenu = new Vector();
        // MENU[0] still holds the previous menu's first label. A menu built here starts with
        // L.str[L.sitf] in folder-pick mode and with L.str[L.Open] in file mode, so the mode
        // carries over each rebuild.
        if (MENU[0].equals(L.str[L.sitf])) {
            contextMenu.addElement(L.str[L.sitf]);
            contextMenu.addElement(L.str[L.gal]);
            contextMenu.addElement(L.str[L.newfold]);
        } else if (selected < entries.length) {

            contextMenu.addElement(L.str[L.Open]);
            if (getType(imageTypes, entries[selected])) {
                contextMenu.addElement(L.str[L.view]);

                // Names beginning "1." get the L.gif item, which the key handler routes to
                // ExifViewer.
                if (entries[selected].startsWith("1.")) {
                    contextMenu.addElement(L.str[L.gif]);
                }

                if (entries[selected].toLowerCase().endsWith(".gif")) {
                    contextMenu.addElement("AniGif->Png");
                    contextMenu.addElement(L.str[L.toframes]);
                }

                if (entries[selected].toLowerCase().endsWith(".psd")) {
                    contextMenu.addElement(L.str[L.toframes]);
                }

                if (entries[selected].toLowerCase().endsWith(".jpg") || entries[selected].toLowerCase().endsWith(
                    ".jpeg")) {
                    contextMenu.addElement(L.str[L.thumb]);
                }

                // Each image type gets the L.openbuf item, and it comes after any type-specific
                // items.
                contextMenu.addElement(L.str[L.openbuf]);
            }

            if (getType(fontTypes, entries[selected])) {
                contextMenu.addElement(L.str[L.view]);
            }
        }

        contextMenu.addElement(L.str[L.Canc]);
        // The Vector is copied into a new array; the caller resets wFile to 0.
        MENU = new String[contextMenu.size()];
        for (int i = 0; i < MENU.length; i++) {
            MENU[i] = (String) contextMenu.elementAt(i);
        }
    }

    private void loadIcons() {
        // Icons are cut from one loaded strip at fixed offsets along its top, each 15 pixels high.
        iconSheet = new ResourceImageLoader().loadImages(0, 763);
        try {
            imageIcon = Image.createImage(iconSheet, 0, 0, 16, 15, 0);
            folderIcon = Image.createImage(iconSheet, 16, 0, 14, 15, 0);
            fileIcon = Image.createImage(iconSheet, 30, 0, 13, 15, 0);
            videoIcon = Image.createImage(iconSheet, 43, 0, 13, 15, 0);
            fontIcon = Image.createImage(iconSheet, 57, 0, 13, 15, 0);
        } catch (Exception e) {}
    }

    private void loadFiles() {
        if (reload) {
            // Siemens devices list the directory through FileImageHelper; other devices use
            // FileUtil.
            if (KeyCodes.Platform.equals("Siemens")) {
                fileVector = FileImageHelper.getFiles(pathFile);
            } else {
                fileVector = FileUtil.getFiles(pathFile);
            }
            String[] flist = new String[fileVector.size()];
            for (int i = 0; i < fileVector.size(); i++) {
                flist[i] = (String) fileVector.elementAt(i);
            }
            entries = flist;

            // directories (names containing '/') first, then files
            String[] buffer = new String[entries.length];
            int bufferIndex = 0;

            // The two passes form a stable split, so each group keeps the helper's order: [a.png,
            // b/, c.txt, d/] becomes [b/, d/, a.png, c.txt]. Each name passes exactly one test, so
            // buffer is filled completely.
            for (int i = 0; i < entries.length; i++) {

                if (entries[i].indexOf("/") != -1) {
                    buffer[bufferIndex] = entries[i];
                    bufferIndex++;
                }
            }

            for (int i = 0; i < entries.length; i++) {

                if (entries[i].indexOf("/") == -1) {
                    buffer[bufferIndex] = entries[i];
                    bufferIndex++;
                }
            }

            entries = buffer;
        }
    }

    /**
     * The search starts at length - 2 to skip the trailing slash: "/a/b/" finds the '/' at index 2
     * and becomes "/a/".
     */
    private void goUp() {
        int pos;
        if ((pos = pathFile.lastIndexOf('/', pathFile.length() - 2)) != -1) {
            pathFile = pathFile.substring(0, pos + 1);
            P.path = pathFile;
            reload = true;
            this.cursorY = 0;
            this.selected = 0;
            this.firstVisible = 0;
        } else {
            // A path with no '/' before its last character collapses to the root "/". This branch
            // resets the selection but leaves reload and P.path as they were.
            pathFile = "/";
            this.cursorY = 0;
            this.selected = 0;
            this.firstVisible = 0;
        }
    }

    /**
     * Picks the action from the name: a directory descends, and a file is matched in order as
     * image, font, ppb, aps or video, with the text viewer as the fallback. Font, ppb and aps
     * files need an existing editor; without one they fall through to the later tests.
     */
    private void openEntry(String selectedName) {
        if (selectedName.indexOf("/") != -1) {
            // Directory names carry their own trailing '/', so pathFile keeps ending in '/'.
            pathFile = pathFile + selectedName;
            P.path = pathFile;
            reload = true;
            this.selected = 0;
            this.firstVisible = 0;
            this.cursorY = 0;
            return;
        }

        if (getType(imageTypes, selectedName)) {
            // Folder-pick mode does not open images.
            if (MENU[0].equals(L.str[L.sitf])) {
                return;
            }
            Image img;
            if (KeyCodes.Platform.equals("Siemens")) {
                img = FileImageHelper.getImage(pathFile, selectedName);
            } else {
                img = FileUtil.getImage(pathFile, selectedName);
            }
            // getType only matched because the name contains ".ext", so lastIndexOf('.') finds a
            // dot: "photo.png" gives "photo".
            PPM.midlet.imgname = selectedName.substring(0,
                    selectedName.lastIndexOf('.'));
            // The editor is created at the image's size only when none exists yet.
            if (EditorCanvas.I == null) {
                PPM.midlet.ed.create(img.getWidth(),
                        img.getHeight());
            }
            EditorCanvas.openImage(img);
            PPM.dsp.setCurrent(PPM.midlet.ed);
        } else
        if (getType(fontTypes, selectedName) && EditorCanvas.I != null) {
            if (MENU[0].equals(L.str[L.sitf])) {
                return;
            }
            if (KeyCodes.Platform.equals("Siemens")) {
                // The font goes into the first empty slot of font1, font2 and font3, or replaces
                // slot 1 when all three are full. The non-Siemens branch below gives the same
                // order.
                if (P.font1 == null) {
                    FileImageHelper.getPngFont(pathFile, selectedName, 1);
                } else if (P.font2 == null) {
                    FileImageHelper.getPngFont(pathFile, selectedName, 2);
                } else if (P.font3 == null) {
                    FileImageHelper.getPngFont(pathFile, selectedName, 3);
                } else {
                    FileImageHelper.getPngFont(pathFile, selectedName, 1);
                }
            } else {
                if (P.font1 != null) {
                    if (P.font2 == null) {
                        FileUtil.getPngFont(pathFile, selectedName, 2);
                    } else if (P.font3 == null) {
                        FileUtil.getPngFont(pathFile, selectedName, 3);
                    } else {
                        FileUtil.getPngFont(pathFile, selectedName, 1);
                    }
                } else {
                    FileUtil.getPngFont(pathFile, selectedName, 1);
                }
            }
            PPM.dsp.setCurrent(PPM.midlet.ed);
        } else
        if (getType(ppbTypes, selectedName) && EditorCanvas.I != null) {
            if (MENU[0].equals(L.str[L.sitf])) {
                return;
            }
            if (KeyCodes.Platform.equals("Siemens")) {
                FileImageHelper.getPPB(pathFile, selectedName);
            } else {
                FileUtil.getPPB(pathFile, selectedName);
            }
            // the editor stamps EditorCanvas.brsmtx, and only when brsmode is not 0 (pixel)
            EditorCanvas.brsmtx = P.brsmtx;
            if (EditorCanvas.brsmode == 0) EditorCanvas.brsmode = 1;
            PPM.dsp.setCurrent(PPM.midlet.ed);
        } else
        if (getType(apsTypes, selectedName) && EditorCanvas.I != null) {
            if (MENU[0].equals(L.str[L.sitf])) {
                return;
            }
            Image img;
            if (KeyCodes.Platform.equals("Siemens")) {
                // The aps file is read as a script, and drawAPS renders it into an image that
                // opens like a picture.
                img = ((new ImageScript(FileImageHelper.getInputStream(pathFile + selectedName)))).drawAPS();
            } else {
                img = ((new ImageScript(FileUtil.getInputStream(pathFile + selectedName)))).drawAPS();
            }
            if (EditorCanvas.I == null) {
                PPM.midlet.ed.create(img.getWidth(),
                        img.getHeight());
            }
            EditorCanvas.openImage(img);
            PPM.dsp.setCurrent(PPM.midlet.ed);
        } else
        if (getType(videoTypes, selectedName)) {
            if (MENU[0].equals(L.str[L.sitf])) {
                return;
            }
            // On Siemens a video entry does nothing.
            if (!KeyCodes.Platform.equals("Siemens")) {
                PPM.dsp.setCurrent(new VideoPlayerCanvas(this, pathFile + selectedName));
            }

        } else {
            TextViewer tv = new TextViewer();
            tv.openFile("file://" + pathFile + selectedName, this, "null");

            PPM.dsp.setCurrent(tv);
        }
    }

    /**
     * While the menu is open, UP and DOWN move wFile without wrapping, and FIRE or RIGHT runs the
     * item whose label matches. While it is closed, keys move through the list, open entries, go
     * up or toggle full screen.
     */
    public void keyPressed(int keyCode) {
        int action = this.getGameAction(keyCode);
        if (menuVisible) {
            if (action == Canvas.UP) {
                if (wFile > 0) {
                    wFile--;
                }
            }
            if (action == Canvas.DOWN) {
                if (wFile < MENU.length - 1) {
                    wFile++;
                }
            }

            // The label lets the thumbnail branch leave all the remaining item tests early.
            menuAction:
            if (action == Canvas.FIRE || action == Canvas.RIGHT) {
                // the chosen entry; wFile is reset by each action below
                int choice = wFile;
                // Items are matched by label text. Without the saved choice, the wFile reset in
                // one branch would make later tests compare MENU[0] and run a second action.
                if (MENU[choice].equals(L.str[L.Open])) {
                    wFile = 0;
                    menuVisible = false;
                    openEntry(entries[selected]);
                    // openEntry may have changed pathFile, so it is copied afterwards.
                    P.path = pathFile;
                }

                if (MENU[choice].equals(L.str[L.view])) {
                    wFile = 0;
                    menuVisible = false;
                    if (getType(imageTypes, entries[selected])) {
                        Image img;
                        if (KeyCodes.Platform.equals("Siemens")) {

                            img = FileImageHelper.getImage(pathFile,
                                    entries[selected]);
                        } else {
                            img = FileUtil.getImage(pathFile, entries[selected]);
                        }

                        PPM.dsp.setCurrent(new ImageViewCanvas(img, this));
                    }
                    if (getType(fontTypes, entries[selected])) {
                        Image img;
                        if (KeyCodes.Platform.equals("Siemens")) {

                            img = FileImageHelper.getFntImage(pathFile,
                                    entries[selected]);
                        } else {
                            img = FileUtil.getFntImage(pathFile, entries[selected]);
                        }
                        // null when the file holds no embedded image
                        if (img != null) PPM.dsp.setCurrent(new ImageViewCanvas(img, this));
                    }

                    P.path = pathFile;
                }

                // Opens the EXIF thumbnail of a JPEG in the editor instead of the full image.
                if (MENU[choice].equals(L.str[L.thumb])) {
                    wFile = 0;
                    menuVisible = false;

                    if (getType(imageTypes, entries[selected])) {
                        if (MENU[0].equals(L.str[L.sitf])) {
                            break menuAction;
                        }

                        if (entries[selected].toLowerCase().endsWith(".jpg")
                                || entries[selected].toLowerCase().endsWith(".jpeg")) {
                            Image img;
                            if (KeyCodes.Platform.equals("Siemens")) {
                                img = FileImageHelper.getExifThumbImage(pathFile, entries[selected]);
                            } else {
                                img = FileUtil.getExifThumbImage(pathFile, entries[selected]);
                            }
                            // a JPEG without an EXIF thumbnail gives null
                            if (img == null) {
                                break menuAction;
                            }
                            PPM.midlet.imgname = entries[selected].substring(0,
                                    entries[selected].lastIndexOf('.'));
                            if (EditorCanvas.I == null) {
                                PPM.midlet.ed.create(img.getWidth(),
                                                     img.getHeight());
                            }
                            EditorCanvas.openImage(img);
                            PPM.dsp.setCurrent(PPM.midlet.ed);
                        }
                    }

                    P.path = pathFile;
                }

                // After the conversion, update reads the directory again so the listing shows its
                // current contents.
                if (MENU[choice].equals("AniGif->Png")) {
                    wFile = 0;
                    menuVisible = false;
                    if (KeyCodes.Platform.equals("Siemens")) {
                        FileImageHelper.gif2png(this, pathFile, entries[selected]);
                    } else {
                        FileUtil.gif2png(this, pathFile, entries[selected]);
                    }
                    P.path = pathFile;
                    update();
                }

                // GIF files open the save options with false; the other frame source offered by
                // buildMenu, .psd, gets true.
                if (MENU[choice].equals(L.str[L.toframes])) {
                    wFile = 0;
                    menuVisible = false;
                    if (entries[selected].toLowerCase().endsWith(".gif")) {
                        PPM.dsp.setCurrent(new SaveOptionsCanvas(this, pathFile,
                                entries[selected], false));
                    } else {
                        PPM.dsp.setCurrent(new SaveOptionsCanvas(this, pathFile,
                                entries[selected], true));
                    }
                    update();
                }

                if (MENU[choice].equals(L.str[L.gif])) {
                    wFile = 0;
                    menuVisible = false;
                    new ExifViewer(this, pathFile, entries[selected]);
                    update();
                }

                // Loads the image into the editor's buffer; this does nothing without an existing
                // editor.
                if (MENU[choice].equals(L.str[L.openbuf])) {
                    wFile = 0;
                    menuVisible = false;
                    if (getType(imageTypes, entries[selected]) && EditorCanvas.I != null) {
                        Image img;
                        if (KeyCodes.Platform.equals("Siemens")) {
                            img = FileImageHelper.getImage(pathFile, entries[selected]);
                        } else {
                            img = FileUtil.getImage(pathFile, entries[selected]);
                        }
                        EditorCanvas.OpenBuffer(img);
                        PPM.dsp.setCurrent(PPM.midlet.ed);
                    }
                    P.path = pathFile;
                }

                // Leaving the browser: folder-pick mode returns to returnScreen, and file mode
                // goes to the editor if one exists, otherwise to a new MainMenu.
                if (MENU[choice].equals(L.str[L.Canc])) {
                    wFile = 0;
                    menuVisible = false;
                    P.path = pathFile;

                    if (MENU[0].equals(L.str[L.sitf])) {
                        PPM.dsp.setCurrent(returnScreen);
                    } else {
                        if (EditorCanvas.I != null) {
                            PPM.dsp.setCurrent(PPM.midlet.ed);
                        } else {
                            PPM.dsp.setCurrent(new MainMenu((byte) 0));
                        }
                    }
                }

                // Opens the skin menu on the current folder, in its light or standard form as
                // P.isLight selects.
                if (MENU[choice].equals(L.str[L.sitf])) {
                    wFile = 0;
                    menuVisible = false;
                    P.path = pathFile;
                    if (P.isLight) {
                        PPM.dsp.setCurrent(new LightSkinMenu(this, pathFile));
                    } else {
                        PPM.dsp.setCurrent(new SkinMenu(this, pathFile));
                    }
                }

                if (MENU[choice].equals(L.str[L.gal])) {
                    wFile = 0;
                    menuVisible = false;
                    P.path = pathFile;
                    PPM.dsp.setCurrent(new UploadForm(this));
                }

                if (MENU[choice].equals(L.str[L.newfold])) {
                    wFile = 0;
                    menuVisible = false;
                    // On OK the form moves P.path and this browser into the new folder.
                    new FileOperation(L.str[L.newfold], this, pathFile);
                    // The selection is reset for the listing of the new folder.
                    selected = cursorY = firstVisible = 0;
                }
            }

            // While open, the left soft key closes the menu.
            if (keyCode == KeyCodes.leftSoftKey) {
                menuVisible = !menuVisible;
            }
        } else {

            // The menu is rebuilt on each opening so it matches the selected entry.
            if (keyCode == KeyCodes.leftSoftKey) {
                menuVisible = true;
                wFile = 0;
                buildMenu();
            }

            if ((action == Canvas.LEFT) || (keyCode == KeyCodes.rightSoftKey)) {
                goUp();
            }

            // DOWN on the last entry wraps to the top. Example: height 320, topOffset 15,
            // rowHeight 14 give a threshold of 290 / 14 - 3 = 17 and a limit of 262. The bar moves
            // down to cursorY 266 (selected 19), and after that the list scrolls under a fixed
            // bar.
            switch (action) {
                case Canvas.DOWN:
                    if (entries.length > 0) {
                        if (selected == entries.length - 1) {
                            cursorY = 0;
                            selected = 0;
                            firstVisible = 0;
                        } else if (selected > (getHeight() - 2 * topOffset) / rowHeight - 3) {
                            if (cursorY >= getHeight() - 2 * topOffset - 2 * rowHeight) {
                                firstVisible++;
                                selected++;
                            } else {
                                selected++;
                                cursorY += rowHeight;
                            }
                        } else {
                            cursorY += rowHeight;
                            selected++;
                        }
                    }
                    break;

                // UP on the first entry wraps to the last. With 30 entries and 290 / 14 = 20 rows,
                // firstVisible becomes 11 and cursorY becomes (29 - 11) * 14 = 252. UP on the top
                // row scrolls the list instead of the bar.
                case Canvas.UP:
                    if (entries.length > 0) {
                        if (selected == 0) {
                            selected = entries.length - 1;
                            if (entries.length > (getHeight() - 2 * topOffset) / rowHeight) {
                                firstVisible = entries.length - (getHeight() - 2 * topOffset) / rowHeight + 1;
                                cursorY = (entries.length - 1 - firstVisible) * rowHeight;
                            } else {
                                cursorY = (entries.length - 1) * rowHeight;
                            }
                        } else if ((cursorY == 0) & (selected > 0)) {

                            firstVisible--;
                            selected--;
                        } else {
                            if (cursorY > 0) {
                                cursorY -= rowHeight;
                                selected--;
                            }
                        }
                    }
                    break;

                case Canvas.RIGHT:
                case Canvas.FIRE:
                    // The bounds check keeps FIRE harmless in an empty directory.
                    if (selected < entries.length) openEntry(entries[selected]);
                    break;
            }
            switch (keyCode) {
                // '#' toggles full screen mode
                case Canvas.KEY_POUND:
                    if (fullScreen) {
                        fullScreen = false;
                    } else {
                        fullScreen = true;
                    }
                    setFullScreenMode(fullScreen);
                    screenWidth = getWidth();
                    screenHeight = getHeight();
                    backBuffer = Image.createImage(screenWidth, screenHeight);
                    backGraphics = backBuffer.getGraphics();
                    break;
            }
        }
        repaint();
    }

    /**
     * Only the bottom soft-bar corners react, each two bar-heights wide. A tap on the left opens a
     * freshly built menu even when one is showing, because the second test runs after the first
     * has toggled it. A tap on the right goes up a folder.
     */
    protected void pointerPressed(int x, int y) {
        int barHeight = DrawUtils.getSoftBarHeight();

        if (menuVisible && x < barHeight * 2 && y > screenHeight - barHeight) {
            menuVisible = !menuVisible;
        }

        if (x < barHeight * 2 && y > screenHeight - barHeight) {
            menuVisible = true;
            wFile = 0;
            buildMenu();
        } else if (x > screenWidth - barHeight * 2 && y > screenHeight - barHeight) {
            goUp();
        }

        repaint();
    }

    /**
     * Held keys repeat as presses, so holding DOWN or UP keeps stepping through the list.
     */
    public void keyRepeated(int keyCode) {
        keyPressed(keyCode);
    }

    /**
     * Matches case-insensitively with the dot included: "photo.JPG" matches "jpg", but a bare
     * "jpg" or a folder "x.png/" does not.
     */
    public boolean getType(String[] x, String file) {
        for (int i = 0; i < x.length; i++) {
            if (file.toLowerCase().endsWith("." + x[i])) {
                return true;
            }
        }
        return false;
    }

    /**
     * Reads the directory at once but leaves reload set, so the next paint reads it once more
     * before clearing the flag.
     */
    public void update() {
        reload = true;
        loadFiles();
    }
}
