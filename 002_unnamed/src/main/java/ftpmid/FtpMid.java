package ftpmid;

import java.io.IOException;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import unnamed.Colors;
import unnamed.CommandMenu;
import unnamed.FileBrowser;
import unnamed.FileCommandHandler;
import unnamed.FileOps;
import unnamed.FileViewer;
import unnamed.FolderInfoScreen;
import unnamed.ImageViewCanvas;
import unnamed.KeyConfigScreen;
import unnamed.ModelViewer;
import unnamed.PlayerCanvas;
import unnamed.Settings;
import unnamed.SplashScreen;
import unnamed.Sprites;
import unnamed.Strings;
import unnamed.VideoPlayer;
import unnamed.WaitScreen;

/**
 * The file manager MIDlet: loads its data behind the splash screen, builds the shared screens and
 * keeps the state every screen reads (current path and file, the screens themselves).
 */
public class FtpMid extends MIDlet {
    public static FtpMid midlet;
    public static Display dsp;

    /** null for the roots, "fav:/", "buf:/", or a folder path ending in '/' */
    public static String currentPath;
    public static String currentFile;

    public static FileBrowser FileSelect;
    public static CommandMenu menu;
    public static ImageViewCanvas imageview;
    public static PlayerCanvas player;
    public static VideoPlayer videoplayer;
    public static ModelViewer mbv;
    public static FileViewer textEditor;
    public static KeyConfigScreen keycfg;
    public static FolderInfoScreen diskinfo;
    public static WaitScreen wait;

    /** true when the 3D API is present */
    public static boolean has3dApi;
    public static boolean isFavorite;

    /** Splash bar: stage done so far out of stagesCount; past stagesCount the UI starts. */
    public static int loadStage;
    /**
     * loadStage passes this only at the very end of startApp, which is the splash thread's signal.
     */
    public static int stagesCount = 5;

    protected void startApp() {
        // A resumed MIDlet keeps its screens.
        if (midlet != null) {
            return;
        }
        // BaseScreen reads the JAD properties through midlet in its static initializer, so both
        // are set before the first screen is built.
        midlet = this;
        dsp = Display.getDisplay(this);
        // The splash screen draws its bar from this, so it is reset before the splash is shown.
        loadStage = 0;
        dsp.setCurrent(new SplashScreen());

        // If Strings.load throws, FileOps is not built and that stage is not counted. Loading
        // still goes on to the end.
        try {
            Strings.load();
            loadStage++;
            // Reads /ext.ini into the extension lists.
            new FileOps();
            loadStage++;
        } catch (IOException e) {
            e.printStackTrace();
        }

        // The skin is loaded only when listSkins reports skins.
        if (Colors.listSkins()) {
            Colors.loadSkin(Settings.skin);
        }
        loadStage++;

        Sprites.load();
        loadStage++;

        try {
            // Probing for the class by name tells whether the 3D API is present without linking to
            // it.
            Class.forName("com.mascotcapsule.micro3d.v3.Graphics3D");
            has3dApi = true;
        } catch (ClassNotFoundException e) {
            has3dApi = false;
        }
        // The shared screens are built only after strings, skin and sprites are loaded.
        FileSelect = new FileBrowser();
        wait = new WaitScreen();
        menu = new CommandMenu();
        // The handler also gets the menu's returns, and both are set before any screen uses the
        // menu.
        menu.handler = new FileCommandHandler(menu);
        menu.returnListener = menu.handler;
        imageview = new ImageViewCanvas();
        player = new PlayerCanvas();
        videoplayer = new VideoPlayer();
        mbv = new ModelViewer();
        textEditor = new FileViewer();
        keycfg = new KeyConfigScreen();
        diskinfo = new FolderInfoScreen();

        // Past the last stage: the splash thread calls startUI.
        loadStage = stagesCount + 1;
    }

    /**
     * Shows the roots through the wait screen. Called by the splash screen once loading is done.
     */
    public static void startUI() {
        // null means the roots list.
        currentPath = null;
        WaitScreen.show();
    }

    protected void pauseApp() {
    }

    public void destroyApp(boolean unconditional) {
        notifyDestroyed();
    }
}
