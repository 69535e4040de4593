/*
 * Saves a MIDP Image to a file as an uncompressed 24-bit BMP. run stores the image and picks one
 * of two FileConnection classes from the KeyCodes.Platform string. Either save method creates the
 * file, wraps its output stream and calls writeBitmap. writeBitmap reads every ARGB pixel, writes
 * the 14-byte file header and the 40-byte info header in little-endian order, then writes the
 * pixel rows bottom-up, each padded to a multiple of 4 bytes. The streams, pixels and header
 * values are instance fields set during each call, and progress goes to the static Progress
 * fields.
 */
package bmp;

import Main.KeyCodes;

import ui.Progress;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;
import javax.microedition.lcdui.Image;

public class BmpEncoder {

    private byte[] magic = {'B', 'M'}; // Magic number for file
    private int fileSize = 0;  // Size of file
    private int reserved1 = 0; // Not used
    private int reserved2 = 0; // Also not used
    private int pixelDataOffset = 54; // Where the pixel data can be found

    // DIB Header
    private int infoHeaderSize = 40; // Size of this header
    private int width = 0;           // Width of the image
    private int rowSize = 0;         // Bytes per row, including padding
    private int height = 0;          // Height of image
    private int planes = 1;          // Number of planes
    private int bitCount = 24;       // Bits per pixel
    private int compression = 0;     // Compression type
    private int imageSize = 0;       // Image size in bytes
    private int xPelsPerMeter = 0;
    private int yPelsPerMeter = 0;
    private int colorsUsed = 0;      // Number of colors
    private int colorsImportant = 0; // Important colors

    private int[] pixels;
    private OutputStream output;
    private DataOutputStream dataOut;
    private Image image;
    
    /**
     * Any exception from opening or writing the file reaches the caller as an IOException with its
     * message.
     */
    public void run(final Image image, final String path) throws IOException {
        // Kept in a field because writeBitmap reads the pixels from this.image, not from its w and
        // h parameters.
        this.image = image;
        try{
    		bitCount = 24;
            // Both branches do the same steps and differ only in which FileConnection class opens
            // the path.
            if(KeyCodes.Platform.equals("Siemens"))
                saveBitmap_sie(path, this.image.getWidth(),this.image.getHeight());
            else 
                saveBitmap(path, this.image.getWidth(),this.image.getHeight());
            
        } catch (Exception e){
            String message;
            // If the exception has no message, its toString text is used, so the IOException still
            // carries a description such as the exception's class name.
            if((message = e.getMessage()) == null || message.equals(""))
                message = e + "";
            throw new IOException(message);
        }
    }
    
    /**
     * Under JSR-75, create() throws an IOException when the file already exists, so an existing
     * path reaches run's catch and is rethrown.
     */
    public void saveBitmap(String path, int w, int h) throws IOException {
        FileConnection file;
        file = (FileConnection) Connector.open(path, Connector.READ_WRITE);
        file.create();
        output = file.openOutputStream();  
        dataOut = new DataOutputStream(output); 
        writeBitmap(w,h);
        dataOut.close();
        output.close();
        file.close();
	}
    
    /**
     * Same steps as saveBitmap, through the vendor FileConnection class that run picks for the
     * matching platform string.
     */
    public void saveBitmap_sie(String path, int w, int h) throws IOException {
        com.siemens.mp.io.file.FileConnection file; 
        file = (com.siemens.mp.io.file.FileConnection) Connector.open(path,Connector.READ_WRITE);
        file.create();
        output = file.openOutputStream();
        dataOut = new DataOutputStream(output); 
        writeBitmap(w,h);
        dataOut.close();
        output.close();
        file.close();
	}

    private void writeBitmap(int w, int h) throws IOException {
        // Read the pixels, then set the width and height of the image
        if (bitCount == 24) {
            // getRGB fills the array row-major from the top row, so the pixel at (x, y) is at
            // index y * width + x.
            pixels = new int[image.getWidth() * image.getHeight()];
            image.getRGB(pixels, 0, image.getWidth(), 0, 0, image.getWidth(), image.getHeight());
        }
        width = w;
        height = h;
        int padding;
        if (bitCount == 24) {
            // Rows must fill whole 4-byte words. For example, width 5 gives 15 bytes, 15 % 4 = 3,
            // so padding is 1 and rowSize is 16. Width 4 gives 12 % 4 = 0, so padding is 4, which
            // the next check resets to 0.
            padding = 4 - (width * 3) % 4;
        } else {
            padding = 4 - width % 4;
        }
        if (padding == 4) {
            padding = 0;
        }
        rowSize = (bitCount == 24 ? 3 : 1) * width + padding;
        
        // Write the bitmap header
        output.write(magic);
        // The 54 bytes of headers come before the pixel data. For example, width 5 and height 2
        // give 54 + 16 * 2 = 86.
        fileSize = pixelDataOffset + rowSize * height;
        // toBytes32 emits the lowest byte first, which is the byte order BMP headers use.
        output.write(toBytes32(fileSize));
        // These are the two reserved 16-bit fields, always written as zero.
        output.write(toBytes16(0));
        output.write(toBytes16(0));
        output.write(toBytes32(pixelDataOffset));

        // Write bitmap info header
        output.write(toBytes32(infoHeaderSize));
        output.write(toBytes32(width));
        output.write(toBytes32(height));
        output.write(toBytes16(planes));
        output.write(toBytes16(bitCount));
        // Zero compression means plain uncompressed RGB, and the image size, resolution and colour
        // counts are all left at zero.
        output.write(toBytes32(0));
        output.write(toBytes32(0));
        output.write(toBytes32(0));
        output.write(toBytes32(0));
        output.write(toBytes32(0));
        output.write(toBytes32(0));

        byte[] bytes = new byte[3];
        if (bitCount == 24) {
            padding = 4 - (width * 3) % 4;
        } else {
            padding = 4 - width % 4;
        }
        if (padding == 4) {
            padding = 0;
        }

        // Rows are stored bottom up
        Progress.all = height - 1;
        // row runs from height down to 1 and reads pixel row row - 1, so the bottom image row is
        // written first. Progress then counts up from 0 to height - 1.
        for (int row = height; row > 0; row--) {
            Progress.setPRGRS(height - row);
            for (int col = 0; col < width; col++) {
                if (bitCount == 24) {
                    int value = pixels[(row - 1) * width + col];
                    // The ARGB int yields blue, green, red from low to high bytes, which is BMP's
                    // byte order. The alpha byte is dropped.
                    bytes[0] = (byte) value;
                    bytes[1] = (byte) (value >> 8);
                    bytes[2] = (byte) (value >> 16);
                    dataOut.write(bytes);
                } else {
                    byte value = ((byte[]) null)[(row - 1) * width + col];
                    dataOut.write(value);
                }
            }
            for (int i = 1; i <= padding; i++) {
                dataOut.write(0);
            }
        } 
    }

    /**
     * Little-endian: the low byte comes first, so 0x0118 becomes 18 01.
     */
    private static byte[] toBytes16(int n) {
        byte[] bytes = new byte[2];
        bytes[0] = (byte) n;
        bytes[1] = (byte) (n >> 8);
        return bytes;
    }
    private static byte[] toBytes32(int n) {
        byte[] bytes = new byte[4];
        bytes[0] = (byte) n;
        bytes[1] = (byte) (n >> 8);
        bytes[2] = (byte) (n >> 16);
        bytes[3] = (byte) (n >>> 24);
        return bytes;
    }
}
