package app.cache;

import Main.L;
import Main.P;
import Main.KeyCodes;

import com.siemens.mp.io.file.FileConnection;
import com.siemens.mp.io.file.FileSystemRegistry;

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
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;

import app.editor.ImageSaver2;

public class FileImageHelper {
	/**
	 * Holds the enumeration from the latest getFiles call; being static, it is shared by every
	 * caller.
	 */
	private static Enumeration fileList;
	
	/**
	 * Lists entry names of a directory, or the file-system roots when path is exactly "/"; an
	 * IOException leaves the vector with whatever was collected before it, possibly empty.
	 */
	public static Vector getFiles(String path) {
		Vector vFileList = new Vector();
		System.out.println(KeyCodes.Platform);
		try {
			FileConnection fcon = null;
			if ("/".equals(path)) {
				fileList = FileSystemRegistry.listRoots();
			} else {
				fcon = (FileConnection) Connector.open("file://" + path, Connector.READ);
				fileList = fcon.list();
			}
			while (fileList.hasMoreElements()) {
				vFileList.addElement((String) fileList.nextElement());
			}
			if (fcon != null) fcon.close();
		} catch (IOException ioe) {
		}
		return vFileList;
	}
	
	/**
	 * Tries the platform decoder first and only falls back to the extension-based readers when it
	 * throws. Returns a 1x1 placeholder if every reader fails.
	 */
	public static Image getImage(String path, String file) {
		Image image = null;
		String imageURL = path + file;
		if (!imageURL.startsWith("file://"))
			imageURL = "file://" + imageURL;
		try {
			FileConnection fcon = (FileConnection) Connector.open(imageURL, Connector.READ);
			InputStream in = fcon.openInputStream();
			image = Image.createImage(in);
			in.close();
			fcon.close();
		} catch (Exception ex) {
			try {
				// The fallback reader is chosen only by file extension, case-insensitively; any
				// other extension goes to UncodeImage, which swaps bytes back before decoding.
				if (file.toLowerCase().endsWith(".bmp")) {
					FileConnection fcon = (FileConnection) Connector.open(imageURL, Connector.READ);
					InputStream in = fcon.openInputStream();
					image = (new BmpReader()).getBMPImage(in);
					in.close();
					fcon.close();
				} else if (file.toLowerCase().endsWith(".psd")) {
					FileConnection fcon = (FileConnection) Connector.open(imageURL, Connector.READ);
					InputStream in = fcon.openInputStream();
					PsdReader pr = new PsdReader();
					pr.read(in);
					image = pr.getImage();
					in.close();
					fcon.close();
				} else if (file.toLowerCase().endsWith(".ppm") || file.toLowerCase().endsWith(".pbm") || file.toLowerCase().endsWith(".pgm")) {
					FileConnection fcon = (FileConnection) Connector.open(imageURL, Connector.READ);
					InputStream in = fcon.openInputStream();
					PnmReader pnm = new PnmReader();
					image = pnm.readImage(in);
					in.close();
					fcon.close();
				} else
					image = UncodeImage(path, file);
			} catch (Exception e) {
				System.gc();
			}
		}
		if (image == null) image = Image.createImage(1, 1);
		return image;
	}
	
	/**
	 * Reads only the embedded thumbnail through ExifReader; unlike getImage, it returns null
	 * rather than a placeholder when anything fails.
	 */
	public static Image getExifThumbImage(String path, String file) {
		Image image = null;
		String imageURL = path + file;
		if (!imageURL.startsWith("file://"))
			imageURL = "file://" + imageURL;
		try {
			FileConnection fcon = (FileConnection) Connector.open(imageURL, Connector.READ);
			InputStream in = fcon.openInputStream();
			ExifReader er = new ExifReader();
			image = er.read(in);
			in.close();
			fcon.close();
		} catch (Exception ex) {
			System.gc();
		}
		return image;
	}
	
	public static Image getFntImage(String path, String file) {
		Image image = null;
		String imageURL = "file://";
		try {
			FileConnection fcon = (FileConnection) Connector.open(imageURL + path + file, Connector.READ);
			InputStream in = fcon.openInputStream();
			// Layout read here: 240 bytes skipped, a 4-byte little-endian length at offsets 240 to
			// 243, then that many bytes of image data from offset 244; bytes 10 02 00 00 give
			// 0x0210 = 528.
			in.skip(240);
			int b0 = in.read() & 0xFF;
			int b1 = in.read() & 0xFF;
			int b2 = in.read() & 0xFF;
			int b3 = in.read() & 0xFF;
			int size = b0 | (b1 << 8) | (b2 << 16) | (b3 << 24);
			// A length whose top bit is set turns negative and is rejected, as is one larger than
			// the bytes left after the 244-byte header, so the buffer never exceeds the file.
			if (size < 0 || size > fcon.fileSize() - 244)
				throw new IOException();
			byte[] buf = new byte[size];
			in.read(buf, 0, size);
			image = Image.createImage(buf, 0, size);
			in.close();
			fcon.close();
		} catch (Exception ex) {
			System.gc();
		}
		return image;
	}
	
	/**
	 * Any exception, including one from a malformed path, is reported as false.
	 */
	public static final boolean isFileExist(String fileName) {
		boolean exists = false;
		try {
			String fileURL = "file://" + fileName;
			FileConnection fcon = (FileConnection) Connector.open(fileURL,
					Connector.READ);
			exists = fcon.exists();
			fcon.close();
		} catch (Exception e) {
			exists = false;
		}
		return exists;
	}

	/**
	 * Opened in the default read-write mode because delete needs write access; failures are
	 * ignored.
	 */
	public static void deleteFile(String filename) {
		try {
			String fileURL = "file://" + filename;
			FileConnection fc = (FileConnection) Connector.open(
					fileURL);
			fc.delete();
			fc.close();
		} catch (Exception e) {
		}
	}

	/**
	 * The stream is returned while its connection stays open; the caller gets null on any failure.
	 */
	public static InputStream getInputStream(String filename) {
		InputStream is = null;
		if (!filename.startsWith("file://")) {
			filename = "file://" + filename;
		}
		try {
			FileConnection fcon = (FileConnection) Connector.open(filename,
					Connector.READ);
			is = fcon.openInputStream();
		} catch (Exception ioe) {
			is = null;
		}
		return is;
	}

	/**
	 * Type 0 creates an empty file; type 1 creates a directory and makes it the current P.path
	 * with a trailing slash, so "/e:/" and "pics" give "/e:/pics/". Other types open and close
	 * without changing anything.
	 */
	public static void makeFile(String directory, String name, int type) {
		try {
			FileConnection fcon = (FileConnection) Connector.open("file://"
					+ directory + name);
			switch (type) {
			case 0:
				fcon.create();
				break;
			case 1:
				fcon.mkdir();
				P.path = directory + name + "/";
				break;
			}
			fcon.close();
		} catch (IOException ie) {
		}
	}

	public static final Image UncodeImage(String folder, String filename) {
		Image im = null;
		try {
			FileConnection fcon = (FileConnection) Connector.open("file://"
					+ folder + filename, Connector.READ);
			// The whole file is read into memory at once, with its size narrowed to int.
			byte[] fl = new byte[(int) fcon.fileSize()];
			int l = fl.length;
			DataInputStream dis = fcon.openDataInputStream();
			dis.read(fl, 0, l);
			dis.close();
			fcon.close();
			
			// swap a size-dependent number of bytes from both ends back into place
			int t;
			// Example: l = 150 falls in the second band, so t = 50 + 150 % 20 = 60, and fl[0]
			// trades with fl[149] down to fl[59] with fl[90]; running the swap twice restores the
			// input.
			if (l<100)
				t = 10+l%10;
			else if (l<200)
				t = 50+l%20;
			else if (l<300)
				t = 80+l%20;
			else
				t = 100+l%50;
			byte b;
			for (int i=0;i<t;i++) {
				b = fl[i];
				fl[i] = fl[l-i-1];
				fl[l-i-1] = b;
			}
			im = Image.createImage(fl, 0, l);
		} catch (Exception e) {
		}
		return im;
	}
	
	/**
	 * Scales to newHeight keeping the aspect ratio while ignoring the bottom addH source rows;
	 * newWidth = initialWidth * newHeight / initialHeight.
	 */
	public static Image ResizeImg(Image img, int addH, int newHeight) {
		if (img == null) return null;
		int initialHeight = img.getHeight()-addH;
		int initialWidth = img.getWidth();
		int newWidth = (initialWidth * newHeight / initialHeight);
		// Source step per output pixel in 8.8 fixed point, used for both axes; 200 rows to 100
		// gives 512, so output row 3 samples source row 1536 >> 8 = 6 with fraction t = 0.
		int ratio = (initialHeight<<8)/newHeight;
		int [] ImgData = new int[0];
		try {
			int A, B, x, y, s, t, gray, colorsA, colorsB, colorsC, colorsD;
			int width = newWidth;
			int height = newHeight;

			int[] inData = new int[initialWidth*initialHeight];
			ImgData = new int[width*height];
			img.getRGB(inData, 0, initialWidth, 0, 0, initialWidth, initialHeight);
	
			// bilinear interpolation over the four neighbouring source pixels
			for(int i=0; i<height; i++)
				for(int j=0; j<width; j++) {
					y=clampIndex((i*ratio)>>8,initialHeight);
					t=(i*ratio)-(y<<8);
					x=clampIndex((j*ratio)>>8,initialWidth);
					s=(j*ratio)-(x<<8);
					// A and B are the right and lower neighbours, held at the last column and row
					// so the lookups stay inside inData.
					A=clampIndex(x+1,initialWidth-1);
					B=clampIndex(y+1,initialHeight-1);
					colorsA=inData[initialWidth*y+x];
					colorsB=inData[initialWidth*y+A];
					colorsC=inData[initialWidth*B+x];
					colorsD=inData[initialWidth*B+A];
					ImgData[(width*i)+j] = 0;
					// Shifts 0, 8 and 16 handle blue, green and red; the alpha byte stays 0 and
					// the image is created without alpha processing.
					for(int c=0;c<=16;c=c+8){
						// s and t run from 0 to 255, so the four weights sum to 255 * 255 = 65025,
						// which the division removes.
						gray = (((colorsA>>c)&0xff)*(255-s)*(255-t)
							+ ((colorsB>>c)&0xff)*s*(255-t)
							+ ((colorsC>>c)&0xff)*(255-s)*t
							+ ((colorsD>>c)&0xff)*s*t)/65025;
						ImgData[(width*i)+j] += gray<<c;						
					}
				}
		} catch (Throwable err) {}
		return Image.createRGBImage(ImgData, newWidth, newHeight, false);
	}
	
	/**
	 * Only caps the upper end; values below max, negatives included, pass through unchanged.
	 */
	public static int clampIndex(int index, int max) {
		if (index > max)
			return max;
		return index;
	}
	
	/**
	 * Each target pixel takes the source pixel found by integer division, so srcw 100 and tow 50
	 * map x = 7 to source column 14; alpha is kept.
	 */
	public static Image resize(Image src, int tow, int toh) {
		int[] srcPixels = new int[src.getWidth() * src.getHeight()];
		src.getRGB(srcPixels, 0, src.getWidth(), 0, 0, src.getWidth(), src.getHeight());
		int srcw = src.getWidth(); 
		int srch = src.getHeight(); 
		// nearest-neighbour scaling
		int[] pixels2 = new int[tow * toh];
		for (int y = 0; y < toh; y++) {
			int srcY = y * srch / toh;
			for (int x = 0; x < tow; x++) {
				pixels2[tow * y + x] = srcPixels[srcw * srcY + x * srcw / tow];
			}
		}
		return Image.createRGBImage(pixels2, tow, toh, true);
		
	}
	
	/**
	 * n from 1 to 3 picks which of P's three font and name slots receives the parsed BitmapFont;
	 * any other n opens and closes the file without loading anything.
	 */
	public static void getPngFont(String path, String filename, int n) {
		try {
			FileConnection fcon = (FileConnection) Connector.open(
					"file://" + path + filename,
					Connector.READ);
			InputStream is = fcon.openInputStream();
			if (n == 1) {
				P.font1 = new BitmapFont(is);
				P.fontn1 = filename;
			}
			if (n == 2) {
				P.font2 = new BitmapFont(is);
				P.fontn2 = filename;
			}
			if (n == 3) {
				P.font3 = new BitmapFont(is);
				P.fontn3 = filename;
			}
			is.close();
			fcon.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Converts the GIF into one image via ExifViewer.AniGif2Png, stores it in P.saveimage, and
	 * saves it only when P.path has no file named filename plus ".png", so "a.gif" checks
	 * "a.gif.png".
	 */
	public static void gif2png(Displayable xDis, String path, String filename) {
		try {		
			FileConnection fcon = (FileConnection) Connector.open(
					"file://" + path + filename, Connector.READ);
			InputStream is = fcon.openInputStream();			
			P.saveimage = ExifViewer.AniGif2Png(is);
			// The strip is always PNG; the user's format is put back afterwards.
			int format = P.saveformat;
			P.saveformat = 2;
			if (!isFileExist(P.path + filename + ".png")) new ImageSaver2(xDis, filename, 9);
			P.saveformat = format;
			fcon.close();
		} catch (Exception e) {
			e.printStackTrace();
		}		
	}
	
	/**
	 * Splits a GIF into numbered frame files in a folder beside it: the last four characters are
	 * cut and dots become underscores, so "cat.anim.gif" yields folder "cat_anim" holding "1", "2"
	 * and so on. While it runs, BAR shows progress with BARCUR from 0 to BARALL - 1, and BAR and
	 * BARSTR are reset on success or error.
	 */
	public static void gif2frames(Displayable xDis, String path, String filename) {
		try {		
			SaveOptionsCanvas.BAR = true;
			SaveOptionsCanvas.BARSTR = L.str[L.wait];
			FileConnection fcon = (FileConnection) Connector.open(
					"file://" + path + filename);
			InputStream is = fcon.openInputStream();
			GifDecoder gd = new GifDecoder();
			gd.read(is);
			int frameCount = gd.getFrameCount();
			SaveOptionsCanvas.BARALL = frameCount;
			String name = filename.substring(0, filename.length()-4); // cut extension
			name = name.replace('.', '_');
			FileConnection fconl = (FileConnection) Connector.open("file://"+path+name);				
			if (!fconl.exists()) fconl.mkdir();
			fconl.close();
			for (int i=0;i<frameCount;i++) {
				SaveOptionsCanvas.BARCUR = i;
				new ImageSaver2(path+name+"/"+String.valueOf(i+1), gd.getFrame(i));
			}
			SaveOptionsCanvas.BAR = false;
			SaveOptionsCanvas.BARSTR = "";
			fcon.close();
		} catch (Exception e) {
			e.printStackTrace();
			SaveOptionsCanvas.BAR = false;
			SaveOptionsCanvas.BARSTR = "";
		}		
	}
	
	/**
	 * Same folder naming, progress and reset steps as gif2frames, with frames taken from
	 * PsdReader.
	 */
	public static void psd2frames(Displayable xDis, String path, String filename) {
		try {		
			SaveOptionsCanvas.BAR = true;
			SaveOptionsCanvas.BARSTR = L.str[L.wait];
			FileConnection fcon = (FileConnection) Connector.open(
					"file://" + path + filename);
			InputStream is = fcon.openInputStream();
			PsdReader pr = new PsdReader();
			pr.read(is);
			int frameCount = pr.getFrameCount();
			SaveOptionsCanvas.BARALL = frameCount;
			String name = filename.substring(0, filename.length()-4); // cut extension
			name = name.replace('.', '_');
			FileConnection fconl = (FileConnection) Connector.open("file://"+path+name);				
			if (!fconl.exists()) fconl.mkdir();
			fconl.close();
			for (int i=0;i<frameCount;i++) {
				SaveOptionsCanvas.BARCUR = i;
				new ImageSaver2(path+name+"/"+String.valueOf(i+1), pr.getFrame(i));
			}
			SaveOptionsCanvas.BAR = false;
			SaveOptionsCanvas.BARSTR = "";
			fcon.close();
		} catch (Exception e) {
			e.printStackTrace();
			SaveOptionsCanvas.BAR = false;
			SaveOptionsCanvas.BARSTR = "";
		}		
	}
	
	
	/**
	 * Rebuilds path + aniName + ".gif" from scratch and appends frames read from path + n + format
	 * for n = 1, 2 and upward, so format ".png" reads "1.png", "2.png"; the first missing or
	 * undecodable file ends the sequence.
	 */
	public static void saveAnimation(String format, String path, int delay, String aniName) {
		try {
			FileConnection fcon = (FileConnection) Connector.open("file://"+path+aniName+".gif");
			if (fcon.exists()) fcon.delete();
			fcon.create();
			OutputStream out = fcon.openOutputStream();
			GifEncoder encoder = new GifEncoder();
			encoder.start(out);
			encoder.setQuality(100);
			encoder.setDelay(delay);
			encoder.setRepeat(0);
			boolean b = true;
			int n = 1;
			// add numbered frames until one can no longer be read
			while(b) {
				try {
					InputStream is;
					FileConnection fcon2 = (FileConnection) Connector.open("file://"+path+n+format, Connector.READ);
					is = fcon2.openInputStream();
					encoder.addFrame(Image.createImage(is));
					is.close();
					fcon2.close();
					System.gc();
					n++;
				} catch (Exception e) {
					e.printStackTrace();
					b = false;
				}
			}
			encoder.finish();
			out.close();
			fcon.close();
			System.gc();
		} catch (IOException e) {
		}
	}
	
	/**
	 * Reads a brush file: a UTF name into P.brsname, two signed shorts for rows and columns, then
	 * rows * cols bytes row by row into P.brsmtx; 3 and 4 read 12 bytes.
	 */
	public static void getPPB(String path, String filename) {
		try {
			FileConnection fcon = (FileConnection) Connector.open("file://"+path+filename, Connector.READ);
			DataInputStream dis = fcon.openDataInputStream();
			P.brsname = dis.readUTF();
			int rows = dis.readShort();
			int cols = dis.readShort();
			// Rejects negative sizes and matrices larger than the file, so a corrupt header cannot
			// allocate more than the file could fill; the long product cannot overflow.
			if (rows < 0 || cols < 0 || (long) rows * cols > fcon.fileSize())
				throw new IOException();
			P.brsmtx = new byte[rows][cols];
			for (int i=0; i<P.brsmtx.length; i++)
				for (int j=0; j<P.brsmtx[0].length; j++)
					P.brsmtx[i][j] = dis.readByte();
			dis.close();
			fcon.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
