/*
 * Writes an image to a file through the J2ME file connection API in one of six formats chosen by
 * P.saveformat, with P.savequality tuning each encoder. Each constructor fixes the image and
 * target path. cmd then dispatches to a per-format method, which appends the extension, opens and
 * creates the file, streams the encoded bytes into it and closes it. The first constructor instead
 * resets the shared Progress state, shows the editor's progress bar and hands itself to a SaveTask
 * thread, which reads the path back through getFileName. Exceptions inside each save method are
 * caught and shown as a two-second error alert before returning to the parent screen.
 */
package app.editor;

import Main.L;
import Main.P;
import Main.PPM;

import app.image.ImageUtils;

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
import javax.microedition.io.file.FileConnection;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;

public class ImageSaver {
	private Displayable parent;
	private Image image;
	private String fileName;
	private String fileUrl;
	private int quality;

	/**
	 * Asynchronous path: the target is P.saveimage under P.path, and the save runs on a SaveTask
	 * thread while the editor shows a bar of 0 out of 1 with the wait message.
	 */
	public ImageSaver(Displayable parent, String FileName) {
		this.parent = parent;
		image = P.saveimage;
		this.fileName = P.path+FileName;
		PPM.midlet.ed.BAR = true;
		// Progress is reset before the thread starts, so the bar begins from this save's values
		// rather than a previous task's.
		Progress.all = 1;
		Progress.current = 0;
		Progress.str = L.str[L.wait];
		PPM.dsp.setCurrent(PPM.midlet.ed); // show progress bar
		new SaveTask(this).start();
	}

	/**
	 * Synchronous path: the save runs on the calling thread and parent is shown once cmd returns;
	 * flag is not read.
	 */
	public ImageSaver(Displayable parent, String FileName, int flag) {
		this.parent = parent;
		image = P.saveimage;
		this.fileName = P.path+FileName;
		cmd(fileName);
		PPM.dsp.setCurrent(parent);
	}

	/**
	 * Saves a given image to an exact path without the P.path prefix, and sends any error alert
	 * back to whatever screen is current.
	 */
	public ImageSaver(String FileName, Image image) {
		this.parent = PPM.dsp.getCurrent();
		this.image = image;
		this.fileName = FileName;
		cmd(fileName);
	}

	/**
	 * Builds the URL from the fileName field, not from url, and picks the encoder from
	 * P.saveformat; a format number outside 0 to 5 writes nothing.
	 */
	public void cmd(String url) {
		quality = P.savequality;
		fileUrl = "file://"+fileName;

		switch (P.saveformat) {
			case 0: // *.jpeg
				saveimagetoJPG(image, quality, fileUrl);
				break;
			case 1: // *.bmp
				saveimagetoBMP(image, fileUrl);
				break;
			case 2: // *.png
				if (P.savequality < 20) saveimagetoPNG(image, fileUrl); // quality >= 20 selects the indexed PNG encoder
				else saveimagetoIPNG(image, fileUrl);
				break;
			case 3: // *.gif89a
				saveimagetoGIF(image, quality,fileUrl, 89);
				break;
			case 4: // *.gif87a
				saveimagetoGIF(image, quality, fileUrl, 87);
				break;
			case 5: // *.ppm
				saveimagetoPPM(image, fileUrl);
		}
	}

	/**
	 * Each save method calls create() before writing, so the target must not already exist; on an
	 * existing file create throws and the save ends in the error alert.
	 */
	public void saveimagetoJPG(Image I, int percentQuality, String fileName) {
		FileConnection c = null;
		try {
			c = (FileConnection)Connector.open(fileName+".jpg");
			c.create();
			OutputStream os = c.openDataOutputStream();
			// Only the encoder's constructor is called, with the stream; flush and close run after
			// it returns.
			new JpegEncoder(I, percentQuality, os);
			os.flush();
			os.close();
			c.close();
			System.gc();
		}catch(Exception e) {
			Alert a = new Alert("Error",e.toString(),null, AlertType.ERROR);
			a.setTimeout(2000); // 2s
			PPM.dsp.setCurrent(a,parent);
			e.printStackTrace();
		}
	}

	/**
	 * A savequality of exactly 8 selects BmpWriter on a stream opened here; any other value gives
	 * BmpEncoder.run the full .bmp URL instead.
	 */
	public void saveimagetoBMP(Image I, String fileName) {
		if (P.savequality!=8) {
			try {
				BmpEncoder bmp = new BmpEncoder();
				bmp.run(I, fileName+".bmp");
			} catch(Exception e) {
				Alert a = new Alert("Error",e.toString(),null, AlertType.ERROR);
				a.setTimeout(2000); // 2s
				PPM.dsp.setCurrent(a,parent);
				e.printStackTrace();
			}
		} else {
			FileConnection c = null;
			try {
				c = (FileConnection)Connector.open(fileName+".bmp");
				c.create();
				DataOutputStream os = c.openDataOutputStream();
				new BmpWriter(I, os);
				os.close();
				c.close();
				System.gc();
			}catch(Exception e) {
				Alert a = new Alert("Error",e.toString(),null, AlertType.ERROR);
				a.setTimeout(2000); // 2s
				PPM.dsp.setCurrent(a,parent);
				e.printStackTrace();
			}
		}
	}


	/**
	 * Encodes into a byte array first and opens the file only afterwards; the encoder's boolean
	 * flag is true exactly when savequality is 0.
	 */
	public void saveimagetoPNG(Image I, String fileName) {
		byte[] cd = null;
		try {
			PngEncoder png = new PngEncoder(I, P.savequality==0);
			cd = png.pngEncode();
		} catch(Exception e) {
			Alert a = new Alert("Error",e.toString(),null, AlertType.ERROR);
			a.setTimeout(2000); // 2s
			PPM.dsp.setCurrent(a,parent);
			e.printStackTrace();
		}

		FileConnection c = null;
		try {
			c = (FileConnection)Connector.open(fileName+".png");
			c.create();
			OutputStream os = c.openOutputStream();
			os.write(cd);
			if (os != null) os.close();
			if (c !=null) c.close();
		} catch(Exception e) {
			Alert a = new Alert("Error",e.toString(),null, AlertType.ERROR);
			a.setTimeout(2000); // 2s
			PPM.dsp.setCurrent(a,parent);
			e.printStackTrace();
		}
	}

	/**
	 * Used when savequality is 20 or more; the encoder writes straight into the data stream.
	 */
	public void saveimagetoIPNG(Image I, String fileName) {
		FileConnection c = null;
		try {
			c = (FileConnection)Connector.open(fileName+".png");
			c.create();
			DataOutputStream os = c.openDataOutputStream();
			IndexedPngEncoder encoder = new IndexedPngEncoder();
			encoder.encode(I, os);
			if (os != null) os.close();
			if (c !=null) c.close();
		} catch(Exception e) {
			Alert a = new Alert("Error",e.toString(),null, AlertType.ERROR);
			a.setTimeout(2000); // 2s
			PPM.dsp.setCurrent(a,parent);
			e.printStackTrace();
		}
	}

	/**
	 * version 89 goes through GifEncoder with a transparent key colour; any other value writes
	 * through GifWriter from ImageUtils.Quantize(I, 256).
	 */
	public void saveimagetoGIF(Image I,int quality, String fileName, int version) {
		if (version==89) {
			FileConnection c = null;
			try {
				c = (FileConnection)Connector.open(fileName+".gif", Connector.WRITE);
				c.create();
				OutputStream os = c.openOutputStream();
				GifEncoder gif = new GifEncoder();
				// The encoder is bound to os by start before the quality, transparency and frame
				// are given, and finish runs before the stream is closed.
				gif.start(os);
				gif.setQuality(quality);
				// Built from the same four components as the key colour 0xFF65D821 that
				// thresholdAlpha writes, so the pixels it marks are the ones made transparent.
				gif.setTransparent(ImageUtils.color(0xFF, 0x65, 0xD8, 0x21));
				gif.addFrame(thresholdAlpha(I));
				gif.finish();
				os.close();
				c.close();
				System.gc();
			}catch(Exception e) {
				Alert a = new Alert("Error",e.toString(),null, AlertType.ERROR);
				a.setTimeout(2000); // 2s
				PPM.dsp.setCurrent(a,parent);
				e.printStackTrace();
			}
		} else {
			FileConnection c = null;
			try {
				c = (FileConnection)Connector.open(fileName+".gif", Connector.WRITE);
				c.create();
				GifWriter gw = new GifWriter(ImageUtils.Quantize(I, 256));
				OutputStream os = c.openOutputStream();
				gw.Write(os);
				os.close();
				c.close();
			}catch(Exception e) {
				Alert a = new Alert("Error",e.toString(),null, AlertType.ERROR);
				a.setTimeout(2000); // 2s
				PPM.dsp.setCurrent(a,parent);
				e.printStackTrace();
			}
		}
	}

	public void saveimagetoPPM(Image I, String filename) {
		FileConnection c = null;
		try {
			c = (FileConnection)Connector.open(filename+".ppm");
			c.create();
			OutputStream os = c.openDataOutputStream();
			new PpmEncoder(I, os);
			os.flush();
			os.close();
			c.close();
			System.gc();
		}catch(Exception e) {
			Alert a = new Alert("Error",e.toString(),null, AlertType.ERROR);
			a.setTimeout(2000); // 2s
			PPM.dsp.setCurrent(a,parent);
			e.printStackTrace();
		}
	}

	/**
	 * Every pixel with alpha 128 or less becomes the opaque key colour and every other pixel is
	 * made fully opaque; for example 0x80FF0000 becomes 0xFF65D821, while 0x81FF0000 becomes
	 * 0xFFFF0000.
	 */
	private static Image thresholdAlpha(Image I) {
		int w = I.getWidth();
		int h = I.getHeight();
		int[] p0 = new int[w * h];
		I.getRGB(p0, 0, w, 0, 0, w, h);
		for(int i = 0; i < p0.length; i++) {
			int a = p0[i] >>> 24;
			int r = (p0[i] >> 16) & 0xFF;
			int g = (p0[i] >> 8) & 0xFF;
			int b = p0[i] & 0xFF;
			if(a <= 128)
				p0[i] = 0xFF65D821; // transparent key colour (ARGB(255, 0x65, 0xD8, 0x21))
			else p0[i] = (0xFF << 24) | (r << 16) | (g << 8) | b;
		}
		// processAlpha is false because every pixel is now opaque.
		return Image.createRGBImage(p0, w, h, false);
	}

	// Gives the save thread access to the target path
	static String getFileName(ImageSaver saver) {
		return saver.fileName;
	}
}
