/*
 * Writes an image to a file in the format picked by P.saveformat: JPEG, BMP, PNG, indexed PNG, one
 * of two GIF paths, or PPM. Each constructor fixes the target path and the image. Two of them call
 * cmd at once; the first instead shows the editor with a progress bar of 0 out of 1 and hands this
 * object to a SaveTask thread. cmd builds a file URL and passes it to one saver method, which
 * appends its own extension, creates the file, streams the encoded data and closes the connection.
 * Most failures show an error Alert for two seconds, then return to parent.
 */
package app.editor;

import Main.L;
import Main.P;
import Main.PPM;
import Main.KeyCodes;

import app.image.ImageUtils;

import com.siemens.mp.io.file.FileConnection;

import upload.JpegEncoder;
import upload.PpmEncoder;

import bmp.BmpEncoder;
import bmp.BmpWriter;

import app.gif.GifEncoder;
import app.gif.GifWriter;

import image.IndexedPngEncoder;
import image.PngEncoder;

import ui.Progress;

import java.io.DataOutputStream;
import java.io.OutputStream;

import javax.microedition.io.Connector;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;

public class ImageSaver2 {
    /**
     * Screen the error Alerts return to once they time out.
     */
    private Displayable parent;
    private String url;
    private String filePath;
    private Image image;
    /**
     * Copied from P.savequality in cmd; only the JPEG and the transparent GIF encoders receive it.
     */
    private int quality;

    public ImageSaver2(Displayable parent, String fileName) {
        this.parent = parent;
        image = P.saveimage;
        filePath = P.path + fileName;
        // Turns on the progress bar in the editor, which is shown below so it stays visible while
        // the save runs.
        PPM.midlet.ed.BAR = true;
        Progress.all = 1;
        Progress.current = 0;
        Progress.str = L.str[L.wait];
        PPM.dsp.setCurrent(PPM.midlet.ed);
        new SaveTask(this).start();
    }

    public ImageSaver2(Displayable parent, String fileName, int mode) {
        this.parent = parent;
        image = P.saveimage;
        this.filePath = P.path + fileName;
        // Saves synchronously on the calling thread and only then switches back to parent.
        this.cmd(filePath);
        PPM.dsp.setCurrent(parent);
    }

    public ImageSaver2(String filePath, Image image) {
        // Errors return to whichever screen is showing at the moment of construction.
        this.parent = PPM.dsp.getCurrent();
        this.image = image;
        this.filePath = filePath;
        // Unlike the other constructors, the path is used as given, without P.path in front.
        this.cmd(this.filePath);
    }

    public void cmd(String command) {
        quality = P.savequality;
        url = "file://" + filePath;
        // Any saveformat outside 0..5 matches no case, so nothing is written.
        switch (P.saveformat) {
            case 0:
                saveimagetoJPG_sie(image, quality, url); // Сохранение в формате JPG
                break;
            case 1:
                saveimagetoBMP_sie(image, url);          // Сохранение в формате BMP
                break;
            case 2:
                // P.savequality takes part in the PNG choice: values below 20 use the full
                // PngEncoder (24 additionally sets its flag), and 20 or more use the indexed
                // encoder.
                if (P.savequality < 20)
                    saveimagetoPNG_sie(image, url);      // Сохранить картинку как PNG
                else
                    saveimagetoIPNG_sie(image, url);     // Сохранить картинку как IPNG
                break;
            case 3:
                saveimagetoGIF_sie(image, quality, url, 89);
                break;
            case 4:
                saveimagetoGIF_sie(image, quality, url, 87);
                break;
            case 5:
                saveimagetoPPM_sie(image, url);
                break;
        }
    }

    public void saveimagetoJPG_sie(Image img, int quality, String path) {
        try {
            FileConnection fc = (FileConnection) Connector.open(path + ".jpg");
            fc.create();
            OutputStream out = fc.openDataOutputStream();
            // The encoder object is not kept; the stream is only flushed and closed after its
            // constructor returns.
            new JpegEncoder(img, quality, out);
            out.flush();
            out.close();
            fc.close();
            System.gc();
        } catch (Exception e) {
            Alert a = new Alert("Error", e.toString(), null, AlertType.ERROR);
            a.setTimeout(2000);
            PPM.dsp.setCurrent(a, parent);
            e.printStackTrace();
        }
    }

    public void saveimagetoBMP_sie(Image img, String path) {
        // Only a savequality of 8 uses BmpWriter on a stream opened here; any other value gives
        // the whole job, file path included, to BmpEncoder.run.
        if (P.savequality != 8) {
            try {
                BmpEncoder encoder = new BmpEncoder();
                encoder.run(img, path + ".bmp");
            } catch (Exception e) {
                // Errors in this branch are only printed, so no Alert is shown.
                e.printStackTrace();
            }
        } else {
            try {
                FileConnection fc = (FileConnection) Connector.open(path + ".bmp");
                fc.create();
                DataOutputStream out = fc.openDataOutputStream();
                new BmpWriter(img, out);
                out.close();
                fc.close();
                System.gc();
            } catch (Exception e) {
                Alert a = new Alert("Error", e.toString(), null, AlertType.ERROR);
                a.setTimeout(2000);
                PPM.dsp.setCurrent(a, parent);
                e.printStackTrace();
            }
        }
    }

    public void saveimagetoPNG_sie(Image img, String path) {
        byte[] res = null;
        try {
            PngEncoder encoder = new PngEncoder(img, P.savequality == 24);
            // The PNG is built fully in memory before any file is opened.
            res = encoder.pngEncode();
        } catch (Exception e) {
            Alert a = new Alert("Error", e.toString(), null, AlertType.ERROR);
            a.setTimeout(2000);
            PPM.dsp.setCurrent(a, parent);
            e.printStackTrace();
        }
        // The bytes are written only when KeyCodes.Platform is "Siemens"; on any other platform
        // the encoded data goes unused and no file is created.
        if (KeyCodes.Platform.equals("Siemens")) {
            FileConnection conn = null;
            OutputStream out = null;
            try {
                conn = (FileConnection) Connector.open(path + ".png");
                conn.create();
                out = conn.openOutputStream();
                out.write(res);
                if (out != null) out.close();
                if (conn != null) conn.close();
            } catch (Exception e) {
                Alert a = new Alert("Error", e.toString(), null, AlertType.ERROR);
                a.setTimeout(2000);
                PPM.dsp.setCurrent(a, parent);
                e.printStackTrace();
            }
        }
    }

    public void saveimagetoIPNG_sie(Image img, String path) {
        try {
            FileConnection fc = (FileConnection) Connector.open(path + ".png");
            fc.create();
            DataOutputStream out = fc.openDataOutputStream();
            IndexedPngEncoder p = new IndexedPngEncoder();
            p.encode(img, out);
            if (out != null) out.close();
            if (fc != null) fc.close();
        } catch (Exception e) {
            Alert a = new Alert("Error", e.toString(), null, AlertType.ERROR);
            a.setTimeout(2000);
            PPM.dsp.setCurrent(a, parent);
            e.printStackTrace();
        }
    }

    public void saveimagetoGIF_sie(Image img, int quality, String path, int type) {
        // Type 89, passed by saveformat 3, takes the transparent GIF path; any other value, such
        // as the 87 from saveformat 4, takes the quantizing writer.
        if (type == 89) {
            try {
                FileConnection fc = (FileConnection) Connector.open(path + ".gif", Connector.WRITE);
                fc.create();
                OutputStream out = fc.openOutputStream();
                GifEncoder e = new GifEncoder();
                e.start(out);
                e.setQuality(quality);
                // The arguments 101, 216 and 33 are the red, green and blue bytes of 0xFF65D821,
                // the colour makeBinaryAlpha puts in place of see-through pixels.
                e.setTransparent(ImageUtils.color(255, 101, 216, 33));
                e.addFrame(makeBinaryAlpha(img));
                e.finish();
                out.close();
                fc.close();
                System.gc();
            } catch (Exception e) {
                Alert a = new Alert("Error", e.toString(), null, AlertType.ERROR);
                a.setTimeout(2000);
                PPM.dsp.setCurrent(a, parent);
                e.printStackTrace();
            }
        } else {
            try {
                FileConnection fc = (FileConnection) Connector.open(path + ".gif", Connector.WRITE);
                fc.create();
                // The image is cut down to at most 256 colours before GifWriter sees it.
                GifWriter g = new GifWriter(ImageUtils.Quantize(img, 256));
                OutputStream out = fc.openOutputStream();
                g.Write(out);
                out.close();
                fc.close();
            } catch (Exception e) {
                Alert a = new Alert("Error", e.toString(), null, AlertType.ERROR);
                a.setTimeout(2000);
                PPM.dsp.setCurrent(a, parent);
                e.printStackTrace();
            }
        }
    }

    public void saveimagetoPPM_sie(Image img, String path) {
        try {
            FileConnection fc = (FileConnection) Connector.open(path + ".ppm");
            fc.create();
            OutputStream out = fc.openDataOutputStream();
            new PpmEncoder(img, out);
            out.flush();
            out.close();
            fc.close();
            System.gc();
        } catch (Exception e) {
            Alert a = new Alert("Error", e.toString(), null, AlertType.ERROR);
            a.setTimeout(2000);
            PPM.dsp.setCurrent(a, parent);
            e.printStackTrace();
        }
    }

    // Piksely s alfa <= 128 zamenyayutsya prozrachnym cvetom GIF, ostalnye stanovyatsya neprozrachnymi
    private static Image makeBinaryAlpha(Image img) {
        int w = img.getWidth();
        int h = img.getHeight();
        int[] pixels = new int[w * h];
        img.getRGB(pixels, 0, w, 0, 0, w, h);
        int r, g, b, a;
        for (int i = 0; i < pixels.length; i++) {
            // The unsigned shift keeps alpha in 0..255; a signed shift would make every alpha of
            // 128 or more negative.
            a = pixels[i] >>> 24;
            r = (pixels[i] >> 16) & 0xff;
            g = (pixels[i] >> 8) & 0xff;
            b = (pixels[i]) & 0xff;

            // For example 0x80112233 has alpha 128 and becomes 0xFF65D821, while 0x81112233
            // becomes 0xFF112233.
            if (a <= 128) pixels[i] = 0xFF65D821;
            else pixels[i] = 0xff000000 | r << 16 | g << 8 | b;
        }
        // Alpha processing is off, so the returned image is fully opaque and only the marker
        // colour stands for transparency.
        return Image.createRGBImage(pixels, w, h, false);
    }
}
