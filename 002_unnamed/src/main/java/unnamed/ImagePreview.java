/*
 * Lets the user pick a file name, a quality and one of four formats for an image, then writes the
 * file and returns to the screen it came from. The name starts as the current path plus a
 * timestamp. OK turns it into a file URL with the chosen format's extension, shows an error alert
 * if that file exists, and otherwise hands the image to the matching save helper. The helpers
 * catch their own exceptions, so the display goes back to returnScreen whether or not the write
 * worked.
 */
package unnamed;

import bmp.BmpEncoder;
import ftpmid.FtpMid;
import image.PngEncoder;

import java.io.OutputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextField;

import upload.JpegEncoder;

public final class ImagePreview extends Form implements CommandListener {

	public Image sourceImage;

	public Displayable returnScreen;

	public ChoiceGroup formatChoice;

	public TextField nameField;

	public TextField qualityField;

	public int quality;

	public String filePath;

	public ImagePreview(Displayable returnScreen, Image image) {
		super(Strings.text[165]);
		this.returnScreen = returnScreen;
		sourceImage = image;
		nameField = new TextField(Strings.text[50], FtpMid.currentPath + FileOps.formatCurrentTimestamp(),
				512, TextField.ANY);
		// At most two numeric digits, so quality cannot exceed 99, starting at 80. Only saveJpeg
		// and saveGif receive it.
		qualityField = new TextField(Strings.text[173] + " (JPG, GIF)", "80", 2,
				TextField.NUMERIC);
		formatChoice = new ChoiceGroup(Strings.text[78], ChoiceGroup.EXCLUSIVE);
		formatChoice.append("*.jpg", null);
		formatChoice.append("*.bmp", null);
		formatChoice.append("*.png", null);
		formatChoice.append("*.gif", null);
		this.append(nameField);
		this.append(qualityField);
		this.append(formatChoice);

		this.setCommandListener(this);
		this.addCommand(new Command(Strings.text[41],Command.BACK,2));
		this.addCommand(new Command(Strings.text[40],Command.OK,1));
	}

	public void commandAction(Command c, Displayable d) {
		if (c.getCommandType() == Command.BACK) {
			FtpMid.dsp.setCurrent(returnScreen);
		} else if (c.getCommandType() == Command.OK) {
			filePath = nameField.getString();
			// An empty field yields 0.
			quality = qualityField.getString().length() == 0 ? 0 : Integer.parseInt(qualityField.getString());
			switch (formatChoice.getSelectedIndex()) {
				case 0:
					filePath = "file:///" + filePath + ".jpg";
					break;
				case 1:
					filePath = "file:///" + filePath + ".bmp";
					break;
				case 2:
					filePath = "file:///" + filePath + ".png";
					break;
				case 3:
					filePath = "file:///" + filePath + ".gif";
					break;
				default:
					break;
			}

			// refuse to overwrite an existing file
			if (FileOps.exists(filePath.substring(8))) {
				final Alert al;
				al = new Alert("", Strings.text[23], null, AlertType.ERROR);
				// After three seconds the alert gives way to returnScreen rather than this form,
				// so the entered values are dropped.
				al.setTimeout(3000);
				FtpMid.dsp.setCurrent(al, returnScreen);
				return;
			}

			switch (formatChoice.getSelectedIndex()) {
				case 0:
					// Each branch returns to returnScreen right after its helper, with no report
					// of success or failure.
					saveJpeg(sourceImage, quality, filePath);
					FtpMid.dsp.setCurrent(returnScreen);
					break;
				case 1:
					saveBmp(sourceImage, filePath);
					FtpMid.dsp.setCurrent(returnScreen);
					break;
				case 2:
					savePng(sourceImage, filePath);
					FtpMid.dsp.setCurrent(returnScreen);
					break;
				case 3:
					saveGif(sourceImage, quality, filePath);
					FtpMid.dsp.setCurrent(returnScreen);
					break;
				default:
					break;
			}
		}
	}

	private static void saveBmp(Image image, String fileName) {
		try {
			new BmpEncoder().run(image, fileName);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}


	/**
	 * Creates the file before opening its stream, then lets JpegEncoder write to it; any failure
	 * is only printed.
	 */
	private static void saveJpeg(Image image, int quality, String fileName) {
		System.out.println("fN:" + fileName);
		FileConnection fconn = null;
		try {
			fconn = (FileConnection) Connector.open(fileName);
			fconn.create();
			OutputStream out = fconn.openDataOutputStream();
			// the constructor encodes the image into the stream
			new JpegEncoder(image, quality, out);
			out.flush();
			out.close();
			fconn.close();
			System.gc();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}


	/**
	 * Encodes the whole PNG into a byte array first, then deletes any file at the path before
	 * creating and writing it. Exceptions in both steps are ignored without output.
	 */
	private static void savePng(Image image, String fileName) {
		OutputStream out;
		byte[] bytes = null;
		try {
			bytes = new PngEncoder(image).pngEncode();
		} catch (Exception e) {
		}
		try {
			FileConnection connection = (FileConnection) Connector.open(fileName);
			if (connection.exists())
				connection.delete();
			connection.create();

			out = connection.openOutputStream();
			out.write(bytes);
			if (out != null)
				out.close();
			if (connection != null)
				connection.close();

		} catch (Exception e) {
		}
		
	}


	/**
	 * Drives ImageSequenceWriter through its static methods in the order begin, addImage,
	 * saveToFile, here with a single image and the chosen quality.
	 */
	private static void saveGif(Image image, int quality, String fileName) {
		new ImageSequenceWriter();
		ImageSequenceWriter.begin(quality);
		ImageSequenceWriter.addImage(image);
		ImageSequenceWriter.saveToFile(fileName);
	}
}
