/*
 * Decodes an 8-bit RGB Photoshop document into MIDP images, one per layer, or a single image from
 * the merged data when the file has no layer section. read makes one forward pass over the stream:
 * header, layer records, then each layer's channel data, read raw or PackBits-decoded and packed
 * into ARGB frames. The byte helpers report problems by setting status, which read checks between
 * stages through hasError, so its return value tells whether the frames are usable. getFrame,
 * getImage and getLayer return frames built by the last read; resetState closes the previous
 * stream and clears them.
 */
package upload;

import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * PSD Reader can read an PSD file and retrieve frames (layers).
 */
public class PsdReader {
	/**
	 * Status code, set when a PSD file has been read
	 * successful.
	 */
	public static final int STATUS_OK = 0;

	/**
	 * Status code, set when the data is not a valid PSD file
	 * or could not be read.
	 */
	public static final int STATUS_FORMAT_ERROR = 1;

	/**
	 * Status code, set when no input stream was given.
	 */
	public static final int STATUS_OPEN_ERROR = 2;

	/**
	 * Status code, set when a PSD file has been read
	 * but the data is not a supported format.
	 */
	public static final int STATUS_UNSUPPORTED = 3;

	// current depiction data
	private InputStream stream;
	private int frameCount;
	private Image[] frames;
	/**
	 * The readers record failures here rather than throwing; once it leaves STATUS_OK, read stops
	 * at its next hasError check.
	 */
	private int status = STATUS_OK;
		
	// global image information
	private int channelCount;
	private int width;
	private int height;
	private int layerCount;
	private int layerInfoLength;
	
	/**
	 * True when each channel starts with its own compression flag, as layer channels do; the
	 * merged-image path clears it because one flag and one row-size table cover all channels.
	 */
	private boolean rleHeaderPending;
	private PsdLayer[] layers;

	// row-based RLE layer data
	private short[] rowSizes;
    /**
     * Next entry of rowSizes to consume; it carries across channels when one table covers the
     * whole merged image.
     */
    private int rowIndex;
    private boolean compressed;

	public int getFrameCount() {
		return this.frameCount;
	}

	/**
	 * No timing information is read, so every frame reports a delay of 0.
	 */
	public int getDelay(int index) {
		return 0;
	}

	public Image getFrame(int index) {
		Image image = null;
		if (index >= 0 && index < this.layerCount) {
			image = this.frames[index];
			PsdLayer layer = this.layers[index];
			// A layer smaller than the canvas is drawn at its own top-left offset on a
			// canvas-sized image; that image replaces the stored frame, so getLayer returns it
			// afterwards as well.
			if (layer.width != this.width || layer.height != this.height) {
				image = Image.createImage(this.width, this.height);
				Graphics g = image.getGraphics();
				g.drawImage(this.frames[index], layer.left, layer.top, Graphics.TOP | Graphics.LEFT);
				this.frames[index] = image;
			}
		}
		return image;
	}

	public Image getImage() {
		return getFrame(0);
	}
	
	public Image getLayer(int index) {
		Image image = null;
		if (index >= 0 && index < this.layerCount) {
			image = this.frames[index];
		}
		return image;
	}
	
	public int read(InputStream is) {
		resetState();
		if (is == null) {
			this.status = STATUS_OPEN_ERROR;
		} else {
			this.stream = is;
		}
		
		if (!hasError()) {
			// header
			String signature = readString(4);
			short version = readShort();
			skipBytes(6); // reserved
			this.channelCount = readShort();
			this.height = readInt();
			this.width = readInt();
			short depth = readShort();
			short colorMode = readShort();
			skipBytes(readInt()); // color mode data
			skipBytes(readInt()); // image resources
			
			// check header
			if (!signature.equals("8BPS") || version != 1 || !isValidSize(this.width, this.height)) {
				this.status = STATUS_FORMAT_ERROR;
			} else {
				// Only 8 bits per channel in RGB color mode (3) is decoded; other files get
				// STATUS_UNSUPPORTED, which hasError also treats as an error.
				if (depth != 8 || colorMode != 3) {
					this.status = STATUS_UNSUPPORTED;
				}
			}
			
			if (!hasError()) {
				// layer and mask information
				this.layerInfoLength = readInt();
				// A zero length means no layer section, so layerCount stays 0 and the merged image
				// data follows.
				if (this.layerInfoLength != 0) {
					readInt(); // layer info length
					// The sign of the stored count is dropped; only its magnitude is used as the
					// number of layer records.
					this.layerCount = Math.abs(readShort());
					if (this.layerCount > 0) {
						this.layers = new PsdLayer[this.layerCount];
					}

					for (int i = 0; i < this.layerCount; i++) {
						PsdLayer layer = new PsdLayer(this);
						this.layers[i] = layer;
						layer.top = readInt();
						layer.left = readInt();
						// Records store the bottom and right edges, so a record of 10, 20, 110,
						// 220 gives a 200x100 layer at left 20, top 10.
						layer.height = readInt() - layer.top;
						layer.width = readInt() - layer.left;
						layer.channelCount = readShort();
						if (!isValidSize(layer.width, layer.height) || layer.channelCount < 0) {
							this.status = STATUS_FORMAT_ERROR;
							break;
						}
						layer.channelIds = new int[layer.channelCount];
						for (int ii = 0; ii < layer.channelCount; ii++) {
							short channelId = readShort();
							readInt(); // channel length
							layer.channelIds[ii] = channelId;
						}
						String sig = readString(4);
						if (!sig.equals("8BIM")) {
							this.status = STATUS_FORMAT_ERROR;
							break;
						}
						skipBytes(4); // blend mode key
						readByte(); // opacity
						readByte(); // clipping
						readByte(); // flags
						readByte(); // filler
						// This length covers the mask, blending ranges and name, so skipping it
						// lands on the next record.
						skipBytes(readInt()); // extra data: layer mask, blending ranges, name
					}
				}
				
				if (!hasError()) {
					if (this.layerCount == 0) {
						// The merged image has one compression flag for all channels, which is
						// read here instead of per channel.
						this.compressed = (readShort() == 1);
						this.rleHeaderPending = false;
						
						this.layerCount = 1;
						this.layers = new PsdLayer[1];
						PsdLayer layer = new PsdLayer(this);
						this.layers[0] = layer;
						layer.height = this.height;
						layer.width = this.width;
						layer.channelCount = Math.min(this.channelCount, 4);
						if(this.compressed) {
							// Row sizes are read for every channel in the file, height entries
							// each; e.g. a 3-channel image 100 pixels tall has 300 entries.
							this.readRowSizes(this.height * this.channelCount);
						}
						layer.channelIds = new int[layer.channelCount];
						for (int ii = 0; ii < layer.channelCount; ii++) {
							int id = ii;
                        	if (id == 3) {
                        	    // the fourth channel of the merged image holds alpha,
                        	    // marked with id -1 like a layer's transparency channel
                        	    id = -1;
                        	}
							layer.channelIds[ii] = id;
						}
	
						if (hasError()) {
							return this.status;
						}
					}
					
					this.frameCount = this.layerCount;
					this.frames = new Image[this.layerCount];
					// Channels are read in the order of the layer's record because the stream is
					// consumed strictly forward; ids other than 0, 1, 2 and -1 are still read,
					// then dropped, to keep the stream aligned.
					for (int i = 0; i < this.layerCount; i++) {
						PsdLayer layer = this.layers[i];
						byte[] red = null, green = null, blue = null, alpha = null;
						for (int ii = 0; ii < layer.channelCount; ii++) {
							switch (layer.channelIds[ii]) {
							     case 0:
							         red = readChannel(layer.width, layer.height); 
							         break;
							    case 1: 
							        green = readChannel(layer.width, layer.height); 
							        break;
							    case 2: 
							        blue = readChannel(layer.width, layer.height); 
							        break;
                                case -1: 
                                    alpha = readChannel(layer.width, layer.height); 
                                    break;
                                default: 
                                    readChannel(layer.width, layer.height); 
                                    break;
                            }
							if (hasError()) {
								break;
							}
						}
						if (hasError()) {
							break;
						}
						// Missing color channels default to 0 and a missing alpha to 255, so a
						// layer without transparency comes out fully opaque.
						int areaSize = layer.width * layer.height;
						if (red == null) {
							red = fillBytes(areaSize, 0);
						}
						if (green == null) {
							green = fillBytes(areaSize, 0);
						}
						if (blue == null) {
							blue = fillBytes(areaSize, 0);
						}
						if (alpha == null) {
							alpha = fillBytes(areaSize, 255);
						}
						// a layer without pixels, such as a group marker, gets a blank canvas-sized frame
						this.frames[i] = areaSize == 0 ? Image.createImage(this.width, this.height)
								: combineChannels(layer.width, layer.height, red, green, blue, alpha);
					}
					
					this.rowSizes = null;
					
					// Done only when a layer section was present; the following length-prefixed
					// block is skipped so the stream is left past it.
					if (this.layerInfoLength > 0 && !hasError()) {
						// skip the trailing length-prefixed section
						int sectionLength = readInt();
						skipBytes(sectionLength);
					}
				}
			}

		}		
		return this.status;
	}

	/**
	 * Reset reader. Called before read, drops frames and closes input stream.
	 */
	public void reset() {
		resetState();
	}

	private boolean hasError() {
		if (this.status != STATUS_OK) {
			return true;
		}
		return false;
	}
	
	private static boolean isValidSize(int width, int height) {
		// Besides rejecting negatives, ensures width*height fits in an int; e.g. 65536x65536 fails
		// because 65536 > Integer.MAX_VALUE/65536 = 32767.
		return width >= 0 && height >= 0 && (height == 0 || width <= Integer.MAX_VALUE / height);
	}

	private static byte[] fillBytes(int count, int value) {
		byte[] bytes = new byte[count];
		if (value != 0) {
			byte b = (byte) value;
			for (int i = 0; i < count; i++) {
				bytes[i] = b;
			}
		}
		return bytes;
	}

	private void resetState() {
		if (this.stream != null) {
			try {
				this.stream.close();
			} catch (Exception e) {
			}
			this.stream = null;
		}
		this.frameCount = 0;
		this.layerCount = 0;
		this.frames = null;
		this.layers = null;
		this.rleHeaderPending = true;
		this.status = STATUS_OK;
	}

	private void readRowSizes(int rowCount) {
	    if (rowCount < 0) {
	        this.status = STATUS_FORMAT_ERROR;
	        return;
	    }
	    this.rowSizes = new short[rowCount];
	    for (int i = 0; i < rowCount; i++) {
	        this.rowSizes[i] = readShort();
	    }
	    this.rowIndex = 0;
	}
	
	private static Image combineChannels(int width, int height, byte[] red, byte[] green, byte[] blue, byte[] alpha) {
		// Packs each pixel as 0xAARRGGBB, e.g. alpha 255, red 16, green 32, blue 48 gives
		// 0xFF102030; a pixel whose index is past a channel's length stays 0 because the exception
		// is swallowed.
		int[] rgba = new int[width * height];
		int len = width * height;
		for (int i = 0; i < len; i++) {
		    try {
                rgba[i] = ((((((alpha[i] & 0xFF) << 8) | (red[i] & 0xFF)) << 8)
                        | (green[i] & 0xFF)) << 8)
                        | (blue[i] & 0xFF);
            } catch (Exception e) {
            }
		}
		return Image.createRGBImage(rgba, width, height, true);
	}

	private int readByte() {
		int x = 0;
		try {
			x = this.stream.read();
		} catch (IOException ioException) {
			this.status = STATUS_FORMAT_ERROR;
		}
		return x;
	}
	
	/**
	 * Loops because one read may return fewer bytes than asked for; stopping short at end of
	 * stream sets STATUS_FORMAT_ERROR.
	 */
	private int readBytes(byte[] buffer, int length) {
	    if(buffer == null) {
	        return 0;
	    }
	    int read = 0;
        try {
            int n;
            while (read < length && (n = this.stream.read(buffer, read, length - read)) != -1) {
                read += n;
            }
        } catch (IOException e) {
            this.status = STATUS_FORMAT_ERROR;
        }
        if(read < length) {
            this.status = STATUS_FORMAT_ERROR;
        }
        return read;
    }

	private int readInt() {
		// Big-endian: the first byte read ends up in the top 8 bits.
		return (((((readByte() << 8) | readByte()) << 8) | readByte()) << 8) | readByte();
	}

    /**
     * Reads one channel of the given size, decoding PackBits rows when the data is compressed.
     */
    private byte[] readChannel(int width, int height)
    {    	
        int n = width * height;
        // With per-channel headers, each channel reads its own flag and a row-size table of height
        // entries.
        if (rleHeaderPending)
        {
            compressed = (readShort() == 1);
            if (compressed)
            {
                readRowSizes(height);
            }
        }

        if (compressed)
        {
            // PackBits-compressed rows
        	short rowSize;
            byte[] rowChannel = new byte[width * height];
            // Twice the width is the largest compressed row accepted; a negative or larger size
            // stops decoding with a format error.
            byte[] rowBuffer = new byte[width  << 1];
            for (int y = 0, row = 0; y < height; y++, row += width)
            {
            	if(rowIndex < rowSizes.length) {
            	    rowSize = rowSizes[rowIndex++];
                } else {
                    status = STATUS_FORMAT_ERROR;
                    return null;
                }
                if (rowSize < 0 || rowSize > rowBuffer.length) {
                    status = STATUS_FORMAT_ERROR;
                    return null;
                }
            	// Each compressed row decodes into its own width-sized slice of rowChannel,
            	// starting at offset row.
            	readBytes(rowBuffer, rowSize);
                unpackBits(rowBuffer, 0, rowSize, rowChannel, row);
            }
            return rowChannel;
        }
        
        byte[] channel = new byte[n];
        readBytes(channel, n);
        return channel;
    }

    private void unpackBits(byte[] in, int index, int count, byte[] out, int outIndex)
    {
        try {
			for (int i = index, end = count; i < end;)
			{
			    // The header byte is signed: -3 repeats the following byte 4 times, and 2 copies
			    // the next 3 bytes unchanged.
			    int n = in[i++];
			    if (n < 0)
			    {
			        // Store one byte n+1 times in the output stream.
			        n = 1 - n;
			        byte b = in[i++];
			        for (int j = 0; j < n; j++)
			        {
			            out[outIndex++] = b;
			        }
			    }
			    else 
			    {
			        // Copy next n+1 bytes verbatim to the output stream.
			        n = n + 1;
			        System.arraycopy(in, i, out, outIndex, n);
			        outIndex += n;
			        i += n;
			    }
			}
		} catch (Exception e) {
			status = STATUS_FORMAT_ERROR;
		}
    }
	
	private short readShort() {
		return (short) ((readByte() << 8) | readByte());
	}

	private String readString(int length) {
		String string = "";
		for (int i = 0; i < 4; i++) {
			string += (char) readByte();
		}
		return string;
	}

	private void skipBytes(int count) {
		int i = 0;
		while (i < count) {
			readByte();
			i++;
		}
	}



}
