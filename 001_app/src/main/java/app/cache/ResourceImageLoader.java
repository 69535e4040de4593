package app.cache;

import java.io.DataInputStream;

import javax.microedition.lcdui.Image;

public class ResourceImageLoader {
    /**
     * l must equal the stored resource length. A shorter resource throws, and an exception gives
     * a null image.
     */
    public Image loadImages(int id, int l) {
        int len= l;
        Image img=null;
        try {
            byte[] data = new byte[len];
            DataInputStream ds=new DataInputStream(getClass().getResourceAsStream("/res/" + String.valueOf(id)+".dat"));
            ds.readFully(data, 0, len);
            ds.close();
            // number of leading bytes that were swapped with the trailing ones
            int kol = 0;
            // The swapped count depends on the length. For example, len 250 gives 80 + 250 % 20 =
            // 90 bytes.
            if (len < 100) {
                kol = 10 + len % 10;
            } else if (len < 200) {
                kol = 50 + len % 20;
            } else if (len < 300) {
                kol = 80 + len % 20;
            } else {
                kol = 100 + len % 50;
            }
            // Swaps the first kol bytes with the last kol in mirror order.
            for (int i = 0; i < kol; i++) {
                byte b;
                b = data[i];
                data[i] = data[len - i - 1];
                data[len - i - 1] = b;
            }
            // restore the stripped PNG signature start and IEND chunk CRC
            byte[] data1 = new byte[data.length + 8];
            data1[0] = (byte) 0x89;
            data1[1] = (byte) 0x50;
            data1[2] = (byte) 0x4E;
            data1[3] = (byte) 0x47;
            for (int i = 0; i < data.length; i++) {
                data1[i + 4] = data[i];
            }
            data1[data1.length - 4] = (byte) 0xAE;
            data1[data1.length - 3] = (byte) 0x42;
            data1[data1.length - 2] = (byte) 0x60;
            data1[data1.length - 1] = (byte) 0x82;
            img = Image.createImage(data1, 0, data1.length);
        } catch (Exception e) {
          e.printStackTrace();
        }
        return img;
    }
}
