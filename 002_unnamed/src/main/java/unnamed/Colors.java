/*
 * Holds the current skin colours as shared static ints and loads them from resources. listSkins
 * reads /skin/skin.ini line by line into skinNames. loadSkin(i) then reads
 * /skin/<skinNames[i]>.ths, skips three bytes and takes ten ints in a fixed order. On any
 * exception it falls back to the same built-in colours the static initializer sets. setFillColor
 * and setStrokeColor set a Graphics colour and cache its red, green and blue parts. The FtpMid
 * class object is looked up once and kept in classFtpMid as the anchor for resource loading.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class Colors {
    public static int[] skinIds;
    public static String[] skinNames;
    public static int themeForeColor;
    public static int themeSelectColor;
    public static int themeErrorColor;
    public static int themeTextColor;
    public static int themeDisabledColor;
    public static int themeBackColor;
    public static int themeFrameColor;
    public static int themeLightColor;
    public static int themeHighlightColor;
    public static int themeTitleColor;
    public static int fillRed;
    public static int fillGreen;
    public static int fillBlue;
    public static int strokeRed;
    public static int strokeGreen;
    public static int strokeBlue;
    /**
     * Filled on first use by loadSkin or listSkins and reused after that, so Class.forName runs at
     * most once while it stays non-null.
     */
    public static Class classFtpMid;
    // Audio player colours, which the skin files do not hold
    public static int textColor = 0xFFFFFF;
    public static int frameColor = 0xC0C0C0;
    public static int barColor = 0x000080;
    public static int timeColor = 0xFFFFFF;
    public static int infoFrameColor = 0xFFFFFF;
    public static int primaryColor = 0x606060;
    public static int secondaryColor = 0x202020;

    /**
     * i indexes skinNames, so listSkins must have succeeded first; a null skinNames or an
     * out-of-range i throws inside the try, and the catch applies the defaults.
     */
    public static void loadSkin(int i) {
        try {
            Class ownerClass;
            if (classFtpMid == null) {
                ownerClass = loadClass("ftpmid.FtpMid");
                classFtpMid = ownerClass;
            } else {
                ownerClass = classFtpMid;
            }
            DataInputStream dataInputStream = new DataInputStream(ownerClass.getResourceAsStream(new StringBuffer().append("/skin/").append(skinNames[i]).append(".ths").toString()));
            // skip the 3-byte header
            dataInputStream.read();
            dataInputStream.read();
            dataInputStream.read();
            // Ten 4-byte big-endian ints follow, one per colour, in exactly this order; a short
            // file throws EOFException, and the catch then overwrites all ten, including any
            // already read.
            themeForeColor = dataInputStream.readInt();
            themeSelectColor = dataInputStream.readInt();
            themeErrorColor = dataInputStream.readInt();
            themeTextColor = dataInputStream.readInt();
            themeDisabledColor = dataInputStream.readInt();
            themeBackColor = dataInputStream.readInt();
            themeFrameColor = dataInputStream.readInt();
            themeLightColor = dataInputStream.readInt();
            themeHighlightColor = dataInputStream.readInt();
            themeTitleColor = dataInputStream.readInt();
            dataInputStream.close();
        } catch (Exception e) {
            e.printStackTrace();
            // The fallback values are the same as those in the static initializer.
            themeForeColor = 128;
            themeSelectColor = 32768;
            themeErrorColor = 16711680;
            themeTextColor = 0;
            themeDisabledColor = 8421504;
            themeBackColor = 13684944;
            themeFrameColor = 11316396;
            themeLightColor = 16777215;
            themeHighlightColor = 128;
            themeTitleColor = 3947775;
        }
    }

    /**
     * Turns a missing class into an Error, which neither loadSkin's catch of Exception nor
     * listSkins' catch of IOException intercepts.
     */
    private static Class loadClass(String string) {
        try {
            return Class.forName(string);
        } catch (ClassNotFoundException classNotFoundException) {
            throw new NoClassDefFoundError(classNotFoundException.getMessage());
        }
    }

    /**
     * Reads the components back from Graphics after setting the colour; on a full-colour display
     * 0x336699 gives fillRed 51, fillGreen 102 and fillBlue 153.
     */
    public static void setFillColor(Graphics gr, int color) {
        gr.setColor(color);
        fillRed = gr.getRedComponent();
        fillGreen = gr.getGreenComponent();
        fillBlue = gr.getBlueComponent();
    }

    public static void setStrokeColor(Graphics gr, int color) {
        gr.setColor(color);
        strokeRed = gr.getRedComponent();
        strokeGreen = gr.getGreenComponent();
        strokeBlue = gr.getBlueComponent();
    }

    /**
     * Returns false on any IOException and leaves skinNames and skinIds as they were; on success
     * both are replaced, and each id equals its index.
     */
    public static boolean listSkins() {
        Vector vector = new Vector(8, 8);
        upload.ByteStream br;
        try {
            Class ownerClass;
            if (classFtpMid == null) {
                ownerClass = loadClass("ftpmid.FtpMid");
                classFtpMid = ownerClass;
            } else {
                ownerClass = classFtpMid;
            }
            br = new upload.ByteStream(2048, ownerClass.getResourceAsStream("/skin/skin.ini"), false);
            // When hasBom reports false, the stream is closed and the thrown IOException makes
            // listSkins return false.
            if (!br.hasBom()) {
                br.close();
                throw new IOException("/skin/skin.ini is not in UTF-8 BOM");
            }
            int i = 0;
            while (br.available() > 0) {
                String str = "";
                char c;
                // Collects chars up to '\n', which is dropped; a last line without '\n' ends when
                // no input is left, and a '\r' before '\n' stays in the name.
                while ((c = br.readChar()) != '\n') {
                    str = new StringBuffer().append(str).append(c).toString();
                    if (br.available() <= 0) {
                        break;
                    }
                }
                vector.addElement(str);
            }
            br.close();
        } catch (IOException e) {
            return false;
        }
        skinNames = new String[vector.size()];
        skinIds = new int[vector.size()];
        for (int i = 0; i < skinNames.length; i++) {
            String name = (String) vector.elementAt(i);
            System.out.println(new StringBuffer().append("skins[").append(i).append("]    ").append(name).toString());
            skinIds[i] = i;
            skinNames[i] = name;
        }
        return true;
    }

    static {
        skinIds = null;
        skinNames = null;
        themeForeColor = 128;
        themeSelectColor = 32768;
        themeErrorColor = 16711680;
        themeTextColor = 0;
        themeDisabledColor = 8421504;
        themeBackColor = 13684944;
        themeFrameColor = 11316396;
        themeLightColor = 16777215;
        themeHighlightColor = 128;
        themeTitleColor = 3947775;
    }
}
