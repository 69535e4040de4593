/*
 * Holds the program's settings and editor state as public static fields that other classes read
 * and write directly: drawing colour and channels, tool sizes, the copy rectangle, fonts, the save
 * image and the interface palette. The palette fields are set as a group: each of the seven
 * set...Skin methods assigns the same thirteen colours, and setSkin picks one by skinid. Config
 * persists part of this state, including curcolor, az, zm, undo, heap, skinid and several flags.
 * setSkin should therefore run after Config.restoreOptions, as PPM does.
 */
package Main;

import app.font.BitmapFont;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;

/**
 * Class with read-write options
 *
 */
public class P {

    //color
    public static int rc = 0x00;
    public static int gc = 0x00;
    public static int bc = 0x00;
    public static int ac = 255;
    //draw-sets
    public static int zm = -1991;
    public static int az = 85;
    public static int undo = 5;
    public static int tif = 0;
    public static int tsi = 0;
    public static int tst = 0;
    public static int lw = 1;
    public static int heap = 10;
    /**
     * Indexes the skins in setSkin (0–6) and is saved by Config, so the chosen skin survives
     * restarts.
     */
    public static int skinid = 0;
    //copy-rect
    public static int copyx = 0;
    public static int copyy = 0;
    public static int copyw = 0;
    public static int copyh = 0;
    public static int savequality = 85;
    public static int saveformat = 0;
    public static int snx;
    public static int sny;
    public static int skx;
    public static int sky;
    public static int six;
    public static int siy;
    //current color for drawing
    public static int curcolor = 0x00000000;
    //multiColorDraw
    public static int[] multicolor = new int[10];
    public static boolean multicolormode = false;
    public static int multicolors = 0;
    //brush
    public static byte[][] brsmtx = new byte[][]{new byte[]{1, 1}, new byte[]{1, 1}};
    public static String brsname = "";
    //path
    public static String path = "/";
    public static String texttool = "";
    //System Font
    public static Font fnt = Font.getDefaultFont();
    //BitmapFont
    public static BitmapFont font;
    public static BitmapFont font1 = null;
    public static BitmapFont font2 = null;
    public static BitmapFont font3 = null;
    public static String fontn1;
    public static String fontn2;
    public static String fontn3;
    //SaveImage
    public static Image saveimage = null;
    //Previews
    public static int pcscx;
    public static int pcscy;
    
    /**
     * Initial palette values equal setNewYearSkin except backgrnd, which stays 0 until a skin
     * setter runs.
     */
    public static int colup = 0xD0FFAFB3;
    public static int coldn = 0xD0FF2119;
    public static int selup = 0x00991B1B;
    public static int seldn = 0x00D89999;
    public static int obv = 0x00A54343;
    public static int backgrnd;
    
    public static int fmback1 = 0x00EEEEEE;
    public static int fmtextcur = 0x00A2DBF9;
    public static int fmtextnc = 0x00203860;
    public static int fmbord = 0x00FF1E5A;
    public static int fmshadow = 0x00282828;
    public static int fmcurbord = 0x00000000;
    public static int fmtextuppan = 0x00FDFEFB;

    //various flags
    public static boolean deffont = true;
    public static boolean isLight = false;
    public static boolean BOC = false;
    public static boolean isUndo = true;
    public static boolean isEfView = true;
    /**
     * All flags here except deffont are persisted by Config.
     */
    public static boolean dsI = true;
    
    /**
     * Case 2 of setSkin. Like every setter except setPPMSkin, it gives colup and coldn a top byte
     * of 0xD0 and every other field a top byte of 0.
     */
    public static void setNewYearSkin(){
        colup = 0xD0FFAFB3;
        coldn = 0xD0FF2119;
        selup = 0x00991B1B;
        seldn = 0x00D89999;
        backgrnd = 0x00FFFFFF;
        obv = 0x00A54343;
        fmback1 = 0x00EEEEEE;
        fmtextcur = 0x00A2DBF9;
        fmtextnc = 0x00203860;
        fmbord = 0x00FF1E5A;
        fmshadow = 0x00282828;
        fmcurbord = 0x00000000;
        fmtextuppan = 0x00FDFEFB;
    }
    
    public static void setGreenSkin(){
        colup = 0xD01C712F;
        coldn = 0xD0093A14;
        selup = 0x001B991B;
        seldn = 0x0099D89F;
        backgrnd = 0x00EEEEEE;
        obv = 0x00005804;
        fmback1 = 0x00222222;
        fmtextcur = 0x00D8C922;
        fmtextnc = 0x00296321;
        fmbord = 0x00008909;
        fmshadow = 0x00282828;
        fmcurbord = 0x00A89C1A;
        fmtextuppan = 0x00E0FFFA;
    }
    
    public static void setNightSkin(){
        colup = 0xD03E1D77;
        coldn = 0xD02F0A3F;
        selup = 0x001B279A;
        seldn = 0x009999D9;
        backgrnd = 0x00666666;
        obv = 0x0034005F;
        fmback1 = 0x00EEEEEE;
        fmtextcur = 0x00FF8563;
        fmtextnc = 0x00BC5372;
        fmbord = 0x00530093;
        fmshadow = 0x00282828;
        fmcurbord = 0x00000000;
        fmtextuppan = 0x00FDFEFB;
    }
    
    public static void setGraySkin(){
        colup = 0xD06B6B7C;
        coldn = 0xD0333342;
        selup = 0x00303030;
        seldn = 0x00A0A0A0;
        backgrnd = 0x00ACACAC;
        obv = 0x004D4D4D;
        fmback1 = 0x00EEEEEE;
        fmtextcur = 0x00CDCDCD;
        fmtextnc = 0x004A4A4A;
        fmbord = 0x00737373;
        fmshadow = 0x00282828;
        fmcurbord = 0x00000000;
        fmtextuppan = 0x00FDFEFB;
    }
    
    /**
     * Case 0 of setSkin, so this is the skin used when skinid keeps its initial 0; here colup and
     * coldn get top bytes 0xA0 and 0x90 instead of 0xD0.
     */
    public static void setPPMSkin(){
        colup = 0xA0C69E2F;
        coldn = 0x90007C66;
        selup = 0x0056FF6F;
        seldn = 0x009999D9;
        backgrnd = 0x00AEBC9A;
        obv = 0x00FFB97C;
        fmback1 = 0x00D37676;
        fmtextcur = 0x009B212C;
        fmtextnc = 0x00237A7A;
        fmbord = 0x00B8D577;
        fmshadow = 0x00A2C647;
        fmcurbord = 0x007C7CFF;
        fmtextuppan = 0x00FDFEFB;
    }
    
    public static void setOldPPMSkin(){
        colup = 0xD03477D5;
        coldn = 0xD012396F;
        selup = 0x001B279A;
        seldn = 0x009999D9;
        backgrnd = 0x00FFFFFF;
        obv = 0x000064A8;
        fmback1 = 0x00EEEEEE;
        fmtextcur = 0x00A2DBF9;
        fmtextnc = 0x00296321;
        fmbord = 0x000094FF;
        fmshadow = 0x00282828;
        fmcurbord = 0x00000000;
        fmtextuppan = 0x00FDFEFB;
    }
    
    public static void setLoveSkin(){
        colup = 0xD0EAF05D;
        coldn = 0xD0FF5559;
        selup = 0x001B8C99;
        seldn = 0x0098C0D6;
        backgrnd = 0x00D6FFFF;
        obv = 0x00FFF284;
        fmback1 = 0x00A0CDD3;
        fmtextcur = 0x00FFBFC7;
        fmtextnc = 0x0029A7FF;
        fmbord = 0x005FB6CC;
        fmshadow = 0x00282828;
        fmcurbord = 0x00FFF284;
        fmtextuppan = 0x00C16060;
    }
    
    
    /**
     * Values of skinid outside 0–6 match no case and leave the palette as it was, which at startup
     * means the initial field values with backgrnd 0.
     */
    public static void setSkin(){
        switch (skinid){
            case 0:
                setPPMSkin();
                break;
            case 1:
                setGreenSkin();
                break;
            case 2: 
                setNewYearSkin();
                break;
            case 3:
                setNightSkin();
                break;
            case 4: 
                setOldPPMSkin();
                break;
            case 5: 
                setGraySkin();
                break;
            case 6: 
                setLoveSkin();
                break;
        }        
    }
    
	
}
