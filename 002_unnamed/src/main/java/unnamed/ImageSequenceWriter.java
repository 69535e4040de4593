/*
 * Builds an animated GIF in memory and writes it to a file through shared static state. begin
 * creates the byte buffer and encoder, writeValue and addImage feed delays and frames, and
 * saveToFile finishes the encoder and writes the bytes out. Calls must follow that order, because
 * the other methods use the encoder that begin creates and saveToFile clears.
 */
package unnamed;

import app.gif.GifEncoder;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;
import javax.microedition.lcdui.Image;

public final class ImageSequenceWriter {
    
    private static ByteArrayOutputStream buffer = null;
    private static GifEncoder encoder = null;

    public static void begin(int quality) {
        buffer = new ByteArrayOutputStream();
        encoder = new GifEncoder();
        encoder.start(buffer);
        encoder.setQuality(quality);
    }

    public static void writeValue(int delay) {
        encoder.setDelay(delay);
    }

    public static int addImage(Image image) {
        // Maps the encoder's boolean result to 1 for success or -1 for failure.
        return encoder.addFrame(image) ? 1 : -1;
    }

    public static int saveToFile(String path) {
        encoder.finish();
        encoder = null;
        int result;
        
        try {
            FileConnection fileConnection;
            // An existing file is deleted first so that create below starts from an empty file
            // instead of failing on one that exists.
            if ((fileConnection = (FileConnection) Connector.open(path)).exists()) {
                fileConnection.delete();
            }
            fileConnection.create();
            OutputStream outputStream;
            (outputStream = fileConnection.openOutputStream()).write(buffer.toByteArray());
            outputStream.flush();
            outputStream.close();
            fileConnection.close();
            result = 1;
        } catch (Exception e) {
            result = -1;
        }

        // The buffer is released whether or not the write succeeded, so begin must run again
        // before more frames are added.
        try {
            buffer.close();
        } catch (Exception e) {
            ;
        }

        buffer = null;
        System.gc();
        return result;
    }
}
