/*
 * Reads, writes and converts the image, font, animation and brush files this app uses, all through
 * JSR-75 file connections built from a directory path plus a file name. The loaders return a
 * decoded Image, or write into the shared static fields of P, and most swallow errors so that
 * callers get null, a placeholder or unchanged state. The converters split GIF or PSD files into
 * numbered frame files, or merge numbered files into one animated GIF. During frame export they
 * publish progress through the static SaveOptionsCanvas fields.
 */
package app.cache;

import Main.L;
import Main.P;

import upload.PsdReader;
import upload.PnmReader;
import upload.ExifReader;

import bmp.BmpReader;

import app.font.BitmapFont;

import app.gif.GifEncoder;
import app.gif.GifDecoder;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;
import javax.microedition.io.file.FileSystemRegistry;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;

import app.editor.ImageSaver;

public class FileUtil {

    /**
     * Holds the most recent listing only, reused by every call to getFiles.
     */
    private static Enumeration fileList;


    /**
     * Lists the device roots when given exactly "/", otherwise the entries of the given directory.
     * Any IOException leaves the list empty or holding what was read so far.
     */
    public static Vector getFiles(String path) {
        Vector list = new Vector();
        try {
            FileConnection fc = null;
            // Roots come from the registry, so no connection is opened and fc stays null, which is
            // why the close below is guarded.
            if ("/".equals(path)) {
                fileList = FileSystemRegistry.listRoots();
            } else {
                fc = (FileConnection) Connector
                        .open("file://" + path, Connector.READ);
                fileList = fc.list();
            }
            while (fileList.hasMoreElements()) {
                list.addElement((String) fileList.nextElement());
            }
            if (fc != null)fc.close();
        } catch (IOException ex) {
        }
        return list;
    }


    /**
     * Type 0 creates an empty file and type 1 a directory, while any other type only opens and
     * closes the connection. The path must already end with a separator because the name is
     * appended directly.
     */
    public static void makeFile(String path, String name, int type) {
        try {
            FileConnection fc = (FileConnection) Connector.open("file://" + path + name);
            switch (type) {
                case 0:
                    fc.create();
                    break;
                case 1:
                    fc.mkdir();
                    // After creating a directory the app's current folder moves into it, with a
                    // trailing slash so later path + name joins still work.
                    P.path = path + name + "/";
                    break;
            }
            fc.close();
        } catch (IOException ex) {
        }
    }


    /**
     * Tries the platform decoder first and chooses a fallback reader by case-insensitive extension
     * only when that throws. BMP, PSD and the three PNM extensions each get their own reader, and
     * any other name goes to UncodeImage. The 1x1 image from the first line survives if the
     * fallback also throws.
     */
    public static Image getImage(String path, String name) {
        Image img = Image.createImage(1, 1);
        String fname = path + name;
        // Callers may pass a path with or without the scheme, and the prefix is added only once.
        if (!fname.startsWith("file://"))fname = "file://" + fname;
        try {
            FileConnection fc = (FileConnection) Connector.open(fname, Connector.READ);
            InputStream is = fc.openInputStream();
            img = Image.createImage(is);
            is.close();
            fc.close();
        } catch (Exception e) {
            try {
                if (name.toLowerCase().endsWith(".bmp")) {
                    FileConnection fc = (FileConnection) Connector.open(fname, Connector.READ);
                    InputStream is = fc.openInputStream();
                    img = new BmpReader().getBMPImage(is);
                    is.close();
                    fc.close();
                }
                else
                if (name.toLowerCase().endsWith(".psd")) {
                    FileConnection fc = (FileConnection) Connector.open(fname, Connector.READ);
                    InputStream is = fc.openInputStream();
                    PsdReader r = new PsdReader();
                    r.read(is);
                    img = r.getImage();
                    is.close();
                    fc.close();
                }
                else
                if (name.toLowerCase().endsWith(".ppm") ||
                    name.toLowerCase().endsWith(".pbm") ||
                    name.toLowerCase().endsWith(".pgm")) {
                    FileConnection fc = (FileConnection) Connector.open(fname, Connector.READ);
                    InputStream is = fc.openInputStream();
                    PnmReader r = new PnmReader();
                    img = r.readImage(is);
                    is.close();
                    fc.close();
                }
                else
                    img = UncodeImage(path, name);
            } catch (Exception ex) {
                System.gc();
            }
        }
        // PnmReader and UncodeImage report failure as null rather than by throwing.
        if (img == null) img = Image.createImage(1, 1);
        return img;
    }


    /**
     * Unlike getImage, failure yields null here, so callers must check the result.
     */
    public static Image getExifThumbImage(String path, String name)
    {
        Image img = null;
        String fname = path + name;
        if (!fname.startsWith("file://"))fname = "file://" + fname;
        try {
            FileConnection fc = (FileConnection) Connector.open(fname, Connector.READ);
            InputStream is = fc.openInputStream();
            ExifReader r = new ExifReader();
            img = r.read(is);
            is.close();
            fc.close();
        } catch (Exception e) {
            e.printStackTrace();
            System.gc();
        }
        return img;
    }


    /**
     * The file holds an embedded encoded image at offset 0xF4, preceded by its length as a 4-byte
     * little-endian value at offset 0xF0.
     */
    public static Image getFntImage(String path, String name) {
        Image img = null;
        try {
            FileConnection fc = (FileConnection) Connector.open("file://" + path + name,
                    Connector.READ);
            InputStream is = fc.openInputStream();
            is.skip(0x0f0); // $f0
            // little-endian size of the embedded image
            int b0 = is.read() & 0x0FF;
            int b1 = is.read() & 0x0FF;
            int b2 = is.read() & 0x0FF;
            int b3 = is.read() & 0x0FF;
            // Bytes 10 27 00 00 give 0x2710 = 10000. A top byte of 0x80 or more makes the int
            // negative, which the check below rejects.
            int size = (b1 << 8 | b0) | ((b3 << 8 | b2) << 16);
            // The image cannot be longer than what remains after the 0xF0 skipped bytes plus the 4
            // length bytes.
            if (size < 0 || size > fc.fileSize() - 0x0f4) {
                throw new IOException();
            }
            byte[] b = new byte[size];
            is.read(b, 0, b.length);
            img = Image.createImage(b, 0, b.length);
            is.close();
            fc.close();
        } catch (Exception e) {
            System.gc();
        }
        return img;
    }


    /**
     * Reports false both for a missing file and for any failure to open the connection. The prefix
     * is always added here, so fname must not already carry it.
     */
    public static final boolean isFileExist(String fname) {
        boolean isExist = true;
        try {
            FileConnection fc = (FileConnection) Connector.open(
                    "file://" + fname, Connector.READ);
            isExist = fc.exists();
            fc.close();
        } catch (Exception ex) {
            isExist = false;
        }
        return isExist;
    }


    /**
     * Failures, including a missing file, are silently ignored.
     */
    public static void deleteFile(String fname) {
        try {
            FileConnection fc = (FileConnection) Connector.open("file://" + fname);
            fc.delete();
            fc.close();
        } catch (Exception ex) {
        }
    }


    /**
     * The caller receives the open stream and is responsible for closing it. Null means the file
     * could not be opened.
     */
    public static InputStream getInputStream(String path) {
        String p = path;
        if (!p.startsWith("file://"))p = "file://" + p;
        try {
            FileConnection fc = (FileConnection) Connector.open(p, Connector.READ);
            return fc.openInputStream();
        } catch (Exception e) {
            return null;
        }
    }


    /**
     * Reads the whole file into memory and swaps a run of leading bytes with the matching trailing
     * bytes before decoding. Any failure returns null.
     */
    public static final Image UncodeImage(String path, String name) {
        Image img;
        img = null;
        try {
            FileConnection imagefile = (FileConnection) Connector.open(
                    "file://" + path + name, Connector.READ);
            int size = (int) imagefile.fileSize();
            byte[] imageData = new byte[size];
            DataInputStream dis = imagefile.openDataInputStream();
            dis.read(imageData, 0, imageData.length);
            dis.close();
            imagefile.close();
            // the encoded image has its leading and trailing bytes swapped
            int uncodeLength;
            // The swap length depends on the file size. For a 150-byte file it is 50 + 150 % 20 =
            // 60, so bytes 0..59 trade places with bytes 149..90. For 1000 bytes it is 100 + 0 =
            // 100.
            if (size < 100) uncodeLength = 10 + size % 10;
            else if (size < 200) uncodeLength = 50 + size % 20;
            else if (size < 300) uncodeLength = 80 + size % 20;
            else uncodeLength = 100 + size % 50;
            for (int i = 0; i < uncodeLength; i++) {
                byte bh = imageData[i];
                imageData[i] = imageData[size - i - 1];
                imageData[size - i - 1] = bh;
            }
            img = Image.createImage(imageData, 0, imageData.length);
        } catch (Exception e) {
        }
        return img;
    }


    /**
     * Only slots 1 to 3 are filled, each with its font and its file name, and any other value
     * opens and closes the file without loading anything. If BitmapFont throws, the slot and its
     * name keep their old values.
     */
    public static void getPngFont(String path, String name, int font)
    {
            try {
                FileConnection fc = (FileConnection) Connector.open("file://" + path + name, Connector.READ);
                InputStream is = fc.openInputStream();
                String fname = name;
                if (font == 1)
                {
                    P.font1 = new BitmapFont(is);
                    P.fontn1 = fname;
                }
                if (font == 2)
                {
                    P.font2 = new BitmapFont(is);
                    P.fontn2 = fname;
                }
                if (font == 3)
                {
                    P.font3 = new BitmapFont(is);
                    P.fontn3 = fname;
                }
                is.close();
                fc.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
    }


    /**
     * Converts the animated GIF into one image stored in P.saveimage and then saves it through
     * ImageSaver mode 9.
     */
    public static void gif2png(Displayable disp, String path, String name)
    {
        try {
            FileConnection fc = (FileConnection) Connector.open("file://" + path + name, Connector.READ);
            InputStream is = fc.openInputStream();
            P.saveimage = ExifViewer.AniGif2Png(is);
            // The strip is always PNG; the user's format is put back afterwards.
            int format = P.saveformat;
            P.saveformat = 2;
            // The existence check looks in the current folder P.path, not the path argument, so an
            // earlier export there is not overwritten.
            if (!FileUtil.isFileExist(P.path + name + ".png"))new ImageSaver(disp, name, 9);
            P.saveformat = format;
            fc.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Decodes every frame in memory first, then writes frame i as file i + 1 into a folder named
     * after the GIF. The progress fields are reset on both the success and the error path, so the
     * bar does not stay visible after a failure.
     */
    public static void gif2frames(Displayable disp, String path, String name)
    {
        try {
            SaveOptionsCanvas.BAR = true;
            SaveOptionsCanvas.BARSTR = L.str[L.wait];
            FileConnection fc = (FileConnection) Connector.open("file://" + path + name);
            InputStream is = fc.openInputStream();
            GifDecoder decoder = new GifDecoder();
            decoder.read(is);
            int frameCount = decoder.getFrameCount();
            SaveOptionsCanvas.BARALL = frameCount;
            // Drops the last four characters, which assumes a 4-character extension, and replaces
            // the remaining dots, so "anim.v2.gif" becomes folder "anim_v2".
            String gif_name = name.substring(0, name.length() - 4).replace('.', '_');
            FileConnection fdir = (FileConnection) Connector.open(
                    "file://" + path + gif_name);
            // An existing folder is reused, and same-numbered frames are written again into it.
            if (!fdir.exists()) fdir.mkdir();
            fdir.close();
            for (int i = 0; i < frameCount; i++)
            {
                // BARCUR is zero-based, so it reads frameCount - 1 while the last frame is being
                // written.
                SaveOptionsCanvas.BARCUR = i;
                new ImageSaver(path + gif_name + "/" + String.valueOf(i + 1), decoder.getFrame(i));
            }
            SaveOptionsCanvas.BAR = false;
            SaveOptionsCanvas.BARSTR = "";
            fc.close();
        } catch (Exception e) {
            e.printStackTrace();
            SaveOptionsCanvas.BAR = false;
            SaveOptionsCanvas.BARSTR = "";
        }
    }


    /**
     * Works like gif2frames but takes the frames from the PSD reader. The folder name likewise
     * comes from the file name with its last four characters cut off and its dots turned into
     * underscores.
     */
    public static void psd2frames(Displayable disp, String path, String name)
    {
        try {
            SaveOptionsCanvas.BAR = true;
            SaveOptionsCanvas.BARSTR = L.str[L.wait];
            FileConnection fc = (FileConnection) Connector.open("file://" + path + name);
            InputStream is = fc.openInputStream();
            PsdReader r = new PsdReader();
            r.read(is);
            int frameCount = r.getFrameCount();
            SaveOptionsCanvas.BARALL = frameCount;
            String gif_name = name.substring(0, name.length() - 4).replace('.', '_');
            FileConnection fdir = (FileConnection) Connector.open(
                    "file://" + path + gif_name);
            if (!fdir.exists()) fdir.mkdir();
            fdir.close();
            for (int i = 0; i < frameCount; i++)
            {
                SaveOptionsCanvas.BARCUR = i;
                new ImageSaver(path + gif_name + "/" + String.valueOf(i + 1), r.getFrame(i));
            }
            SaveOptionsCanvas.BAR = false;
            SaveOptionsCanvas.BARSTR = "";
            fc.close();
        } catch (Exception e) {
            e.printStackTrace();
            SaveOptionsCanvas.BAR = false;
            SaveOptionsCanvas.BARSTR = "";
        }
    }


    /**
     * Loads numbered files counting up from 1, so fname ".png" reads "1.png", "2.png" and so on.
     * It stops at the first file that is missing or fails to decode, so a gap drops every later
     * frame, and a missing "1" file gives an empty array.
     */
    public static Image[] getImagesArray(String path, String fname)
    {
        Vector v = new Vector();
        boolean gotAll = true;
        int counter = 1;
        while (gotAll) {
            try {
                FileConnection fc = (FileConnection) Connector.open("file://" + path + counter + fname, Connector.READ);
                InputStream is = fc.openInputStream();
                v.addElement(Image.createImage(is));
                is.close();
                fc.close();
                counter++;
            } catch (Exception e) {
                e.printStackTrace();
                gotAll = false;
            }
        }
        Image[] images = new Image[v.size()];
        for (int i = 0; i < images.length; i++) {
            images[i] = (Image) v.elementAt(i);
        }
        return images;
    }


    /**
     * Replaces any existing "<fname>.gif" in path and writes every given image as one frame with
     * the same delay. Only IOException is caught, so other failures from the encoder reach the
     * caller.
     */
    public static void saveAniGIF(Image[] img, String path, int time, String fname)
    {
        try {
            FileConnection fc = (FileConnection) Connector.open("file://" + path + fname + ".gif");
            if (fc.exists()) fc.delete();
            fc.create();
            OutputStream outputStream = fc.openOutputStream();
            GifEncoder encoder = new GifEncoder();
            encoder.start(outputStream);
            encoder.setQuality(100);
            encoder.setDelay(time);
            encoder.setRepeat(0);
            // Frames go out in array order, so the array order is the playback order.
            for (int j = 0; j < img.length; j++) {
                encoder.addFrame(img[j]);
            }
            encoder.finish();
            outputStream.close();
            fc.close();
            System.gc();
        } catch (IOException ex) {
        }
    }


    /**
     * Builds the same kind of GIF as saveAniGIF but streams numbered source files "1"+ext, "2"+ext
     * and so on, so only one decoded frame is held at a time. As in getImagesArray, the first
     * missing or undecodable file ends the sequence, and with no frames at all the encoder is
     * finished without any.
     */
    public static void saveAnimation(String ext, String path, int time, String fname)
    {
        try {
            FileConnection fc = (FileConnection) Connector.open("file://" + path + fname + ".gif");
            if (fc.exists()) fc.delete();
            fc.create();
            OutputStream outputStream = fc.openOutputStream();
            GifEncoder encoder = new GifEncoder();
            encoder.start(outputStream);
            encoder.setQuality(100);
            encoder.setDelay(time);
            encoder.setRepeat(0);
            boolean gotAll = true;
            int counter = 1;
            while (gotAll) {
                try {
                    FileConnection fc1 = (FileConnection) Connector.open("file://" + path + counter + ext,
                            Connector.READ);
                    InputStream is = fc1.openInputStream();
                    encoder.addFrame(Image.createImage(is));
                    is.close();
                    fc1.close();
                    // Lets the just-added frame's image be reclaimed before the next one is
                    // decoded.
                    System.gc();
                    counter++;
                } catch (Exception e) {
                    e.printStackTrace();
                    gotAll = false;
                }
            }
            encoder.finish();
            outputStream.close();
            fc.close();
            System.gc();
        } catch (IOException ex) {
        }
    }


    /**
     * Reads a brush file made of a UTF name, two shorts for rows and columns, then rows*cols bytes
     * in row-major order. For example, rows 3 and cols 4 are followed by 12 bytes.
     */
    public static void getPPB(String path, String name) {
        try {
            FileConnection fc = (FileConnection) Connector.open("file://" + path + name, Connector.READ);
            DataInputStream ds = fc.openDataInputStream();
            // The name is stored before the size check, so on a rejected or truncated file
            // P.brsname can change while P.brsmtx keeps its old matrix.
            P.brsname = ds.readUTF();
            int rows = ds.readShort();
            int cols = ds.readShort();
            // The product is taken as a long so large dimensions cannot wrap around. The body can
            // never hold more bytes than the whole file.
            if (rows < 0 || cols < 0 || (long) rows * cols > fc.fileSize()) {
                throw new IOException();
            }
            // With zero rows the outer loop never runs, so brsmtx[0] is never read on an empty
            // matrix.
            P.brsmtx = new byte[rows][cols];
            for (int j = 0; j < P.brsmtx.length; j++)
                for (int i = 0; i < P.brsmtx[0].length; i++)
                {
                    P.brsmtx[j][i] = ds.readByte();
                }
            ds.close();
            fc.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
