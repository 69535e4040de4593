/*
 * Extracts the thumbnail JPEG embedded in an EXIF photo, pads it with black to a 3:4 or 4:3 frame,
 * samples it down to 120x160 or 160x120 by skipping pixels, and rotates it by the EXIF orientation
 * tag. read loads up to 80000 bytes into one buffer and reads the orientation from the first IFD
 * at fixed offsets. It then scans the same buffer for a second SOI followed by a DQT marker, and
 * for the EOI after it. Any throwable raised while parsing reaches the caller unchecked through
 * sneakyThrow.
 */
package upload;

import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * Read EXIF JPEG images. 
 * The embedded preview image is padded with black to a 3:4 or 4:3 frame, scaled down to
 * 120x160 or 160x120 and re-orientated to account for whether the camera was rotated.
 */
public class ExifReader {
	/**
	 * Interpret a stream of EXIF JPEG data, loading the embedded preview image and re-orientating it to account for whether the
	 * phone was rotated when taking the photo.
	 * 
	 * @param in the stream to process
	 * @return the loaded preview image, or null if the data is not a JPEG
	 */
	public Image read(InputStream in) {
		try {
			Image result = null;
			// Only this window is examined, so the thumbnail and its EOI marker must fall within
			// the first 80000 bytes.
			byte[] buffer = new byte[80000];
			int total = 0, count;
			while (total < buffer.length && (count = in.read(buffer, total, buffer.length - total)) > 0) {
				total += count;
			}
			
			int orientation = 1;
			
			// Offset 12 assumes APP1 follows SOI directly (2 bytes SOI, 2 marker, 2 length, 6 Exif
			// header); the TIFF byte-order mark starts there, with 'M' meaning big-endian.
			boolean bigEndian = buffer[12] == 'M';
			
			int numDirectoryEntries;
			
			// The first IFD is taken to start 8 bytes into the TIFF header, so its entry count
			// sits at bytes 20-21; each byte is widened to 0..255 before the two are combined.
			if (bigEndian) {
				numDirectoryEntries = ((buffer[20]<0?buffer[20]+256:buffer[20]) << 8) + (buffer[21]<0?buffer[21]+256:buffer[21]);
			} else {
				numDirectoryEntries = ((buffer[21]<0?buffer[21]+256:buffer[21]) << 8) + (buffer[20]<0?buffer[20]+256:buffer[20]);
			}
			
			int pos = 22;
			
			// Entries are 12 bytes: tag, type, count, value. Tag 0x0112 is Orientation, a SHORT
			// whose low byte is at pos+9 in big-endian data and at pos+8 in little-endian data.
			for(int n=0; n<numDirectoryEntries; n++, pos+=12) {
				if (bigEndian && buffer[pos+1] == 0x12 && buffer[pos] == 1) {
					orientation = buffer[pos+9];
					break;
				} else if (!bigEndian && buffer[pos] == 0x12 && buffer[pos+1] == 1) {
					orientation = buffer[pos+8];
					break;
				}
				
			}
		
			// Without SOI at the very start, null is returned.
			if ((buffer[0] == (byte) 0xff) && (buffer[1] == (byte) 0xd8)) {
				int addr = 2;
				while (true) {
					if (buffer[addr] != (byte) 0xff) {
						addr++;
						continue;
					}
					addr++;
					// embedded preview: SOI marker followed by a DQT marker
					if ((buffer[addr] == (byte) 0xd8) && (buffer[addr + 1] == (byte) 0xff)
							&& (buffer[addr + 2] == (byte) 0xdb)) {
						
						int soi = addr - 1;
						int eoi = soi + 2;
						
						while (true) {
							if (buffer[eoi] != (byte) 0xff) {
								eoi++;
								continue;
							}
							eoi++;
							if (buffer[eoi] == (byte) 0xd9) {
								eoi++;
								Image image = Image.createImage(buffer, soi, eoi - soi);
								int imageHeight = image.getHeight();
								int imageWidth = image.getWidth();

								// Portrait: a width not divisible by 120 is padded to height*3/4,
								// e.g. 100x200 becomes 150x200 with the image drawn at x=25; when
								// both sides are exact multiples, the side with the smaller
								// multiple is padded. Square images take the landscape branch.
								if (imageHeight > imageWidth) {
									if (imageWidth % 120 != 0) {
										int cropW = imageHeight * 3 / 4;
										Image canvas = Image.createImage(cropW, imageHeight);
										Graphics g = canvas.getGraphics();
										g.setColor(0x0);
										g.fillRect(0, 0, cropW, imageHeight);
										g.drawImage(image, (cropW - imageWidth) / 2, 0, 0);
										image = canvas;
										imageWidth = cropW;
									} else if (imageHeight % 160 != 0) {
										int cropH = imageWidth * 4 / 3;
										Image canvas = Image.createImage(imageWidth, cropH);
										Graphics g = canvas.getGraphics();
										g.setColor(0x0);
										g.fillRect(0, 0, imageWidth, cropH);
										g.drawImage(image, 0, (cropH - imageHeight) / 2, 0);
										image = canvas;
										imageHeight = cropH;
									} else if ((imageWidth / 120) > (imageHeight / 160)) {
										int cropH = imageWidth * 4 / 3;
										Image canvas = Image.createImage(imageWidth, cropH);
										Graphics g = canvas.getGraphics();
										g.setColor(0x0);
										g.fillRect(0, 0, imageWidth, cropH);
										g.drawImage(image, 0, (cropH - imageHeight) / 2, 0);
										image = canvas;
										imageHeight = cropH;
									} else if ((imageWidth / 120) < (imageHeight / 160)) {
										int cropW = imageHeight * 3 / 4;
										Image canvas = Image.createImage(cropW, imageHeight);
										Graphics g = canvas.getGraphics();
										g.setColor(0x0);
										g.fillRect(0, 0, cropW, imageHeight);
										g.drawImage(image, (cropW - imageWidth) / 2, 0, 0);
										image = canvas;
										imageWidth = cropW;
									}
								} else if (imageHeight % 120 != 0) {
									int cropH = imageWidth * 3 / 4;
									Image canvas = Image.createImage(imageWidth, cropH);
									Graphics g = canvas.getGraphics();
									g.setColor(0x0);
									g.fillRect(0, 0, imageWidth, cropH);
									g.drawImage(image, 0, (cropH - imageHeight) / 2, 0);
									image = canvas;
									imageHeight = cropH;
								} else if (imageWidth % 160 != 0) {
									int cropW = imageHeight * 4 / 3;
									Image canvas = Image.createImage(cropW, imageHeight);
									Graphics g = canvas.getGraphics();
									g.setColor(0x0);
									g.fillRect(0, 0, cropW, imageHeight);
									g.drawImage(image, (cropW - imageWidth) / 2, 0, 0);
									image = canvas;
									imageWidth = cropW;
								} else if ((imageWidth / 160) < (imageHeight / 120)) {
									int cropW = imageHeight * 4 / 3;
									Image canvas = Image.createImage(cropW, imageHeight);
									Graphics g = canvas.getGraphics();
									g.setColor(0x0);
									g.fillRect(0, 0, cropW, imageHeight);
									g.drawImage(image, (cropW - imageWidth) / 2, 0, 0);
									image = canvas;
									imageWidth = cropW;
								} else if ((imageWidth / 160) > (imageHeight / 120)) {
									int cropH = imageWidth * 3 / 4;
									Image canvas = Image.createImage(imageWidth, cropH);
									Graphics g = canvas.getGraphics();
									g.setColor(0x0);
									g.fillRect(0, 0, imageWidth, cropH);
									g.drawImage(image, 0, (cropH - imageHeight) / 2, 0);
									image = canvas;
									imageHeight = cropH;
								}
								
								int finalWidth;
								int finalHeight;
								
								if (imageHeight > imageWidth) {
									finalHeight = 160;
									finalWidth = 120;
								} else {
									finalWidth = 160;
									finalHeight = 120;
								}
								
								// Integer sampling step derived from the height alone, e.g.
								// 320x240 gives 2.
								int scale = imageHeight / finalHeight;
								
								int[] bufMax = new int[imageHeight * imageWidth];
								
								image.getRGB(bufMax, 0, imageWidth, 0, 0, imageWidth, imageHeight);
								
								int[] buf = new int[finalWidth * finalHeight];
								
								int origPos = 0;
								
								// Takes every scale-th pixel in a row, then after the last output
								// column skips the scale-1 source rows in between; for 320x240 at
								// scale 2, output row 0 reads indices 0,2,...,318 and the next row
								// starts at 640.
								for (int i=0; i<(finalWidth * finalHeight); i++) {
									buf[i] = bufMax[origPos];
									origPos +=scale;
									if (i % (finalWidth) == finalWidth - 1) {
										origPos +=(imageWidth* (scale - 1));
									}
								}
								
								Image scaled = Image.createRGBImage(buf, finalWidth, finalHeight, false);
								
								// Values 3, 6 and 8 rotate the image by 180, 90 and 270 degrees
								// through Sprite transforms; any other value returns it unturned.
								switch (orientation) {
					    		case 3:
					    			return Image.createImage(scaled, 0, 0, finalWidth, finalHeight, Sprite.TRANS_ROT180);
					    		case 6:
					    			return Image.createImage(scaled, 0, 0, finalWidth, finalHeight, Sprite.TRANS_ROT90);
					    		case 8:
					    			return Image.createImage(scaled, 0, 0, finalWidth, finalHeight, Sprite.TRANS_ROT270);
					    		default:
					    			return scaled;
					    		}
							}
						}
					}
				}
			}
			return result;
		} catch (Throwable t) {
			throw sneakyThrow(t);
		}
	}

	// rethrows a checked exception without declaring it
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		// The cast to T is erased, so the throwable is rethrown as is, whether checked or not; the
		// RuntimeException return type only lets callers write throw sneakyThrow(t).
		throw (T) thrown;
	}

}
