/*
 * Loads an image from a file URL, first swapping a run of its leading bytes with its trailing
 * bytes, then decoding the result. loadImage reads the whole file into the shared static fileData.
 * It swaps the first over bytes with the last over bytes in mirror order and hands the buffer to
 * decode. Any exception leaves the result null.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;
import javax.microedition.lcdui.Image;

public final class ImageFileLoader
{
	public static byte[] fileData;
	public static char defaultChar = '0';
	
	public static final Image loadImage(String imagepath)
	{
		Image result = null;
		
		int len;

		try
		{
			FileConnection fc = (FileConnection) Connector.open(imagepath, Connector.READ);

			len = (int) fc.fileSize();
			fileData = new byte[len];
			DataInputStream dis = fc.openDataInputStream();
			dis.read(fileData, 0, len);
			
			System.out.println(fileData.length);

			dis.close();                
			fc.close();
			
			int over = 0;
			
			// number of leading bytes swapped with trailing ones depends on file size
			if (len < 100) over = 10 + (len % 10);
			else if (len < 200) over = 50 + (len % 20);
			else if (len < 300) over = 80 + (len % 20);
			else over = 100 + (len % 50);
			
			for (int i=0; i<over; i++)
			{
				// Byte i trades places with byte len-i-1, so index 0 pairs with the last byte.
				byte b = fileData[i];
				fileData[i] = fileData[len - i - 1];
				fileData[len - i - 1] = b;
			}

			result = decode(new ByteArrayInputStream(fileData, 0, len));
		}
		catch (Exception e)
		{
		}

		return result;
	}

	/**
	 * Decodes an image as the platform does; BMP, which this host's decoder lacks, is read by
	 * bmp.BmpReader.
	 */
	public static final Image decode(InputStream in) throws IOException
	{
		byte[] data = new upload.ByteStream(4096, in, false).data;
		if (data.length > 1 && data[0] == 'B' && data[1] == 'M')
			return new bmp.BmpReader().getBMPImage(new ByteArrayInputStream(data));
		return Image.createImage(data, 0, data.length);
	}
}
