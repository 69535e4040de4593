package upload;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Image;

/**
 * P?M reader. PBM/PGM/PPM (Portable BitMap/GrayMap/PixMap)
 * in ASCII and binary form. Image data is read row by row.
 */
public class PnmReader {
    // Magic number for file (P1: PBM ASCII to P6: PPM raw bytes)
    private int format;

    // The dimensions of the image
    private int width = -1;
    private int height = -1;

    // The maximum pixel value
    private int maxv;

    /**
     * rowDone[i] becomes true once row i has been fully decoded.
     */
    private boolean[] rowDone;
    private int[][] colorBuffer;
    /**
     * -1 means no PBM byte is buffered. Otherwise this is the index, 7 down to 0, of the next bit
     * to use, most significant first.
     */
    private int bitCount = -1;
    private int bits;
	
    
    /**
	 * Read a line of bytes from image data.
	 * 
	 * @param inputStream Data inputStream
	 * @param row Row pixel data
	 */
	private void readRow(InputStream inputStream, int[] row) throws IOException {
		int c = 0;
		// each PBM row starts on a new byte
		this.bitCount = -1;
		for (int x = 0; x < this.width; x++) {
			switch (this.format) {
			case 1: // PBM ASCII
				// bits may be separated by whitespace
				do {
					// ASCII PBM bits need no separators, so "0110" is four pixels. Each bit is
					// read as a single character rather than with readInt.
					c = readNonCommentChar(inputStream);
				} while ((c == ' ') || (c == '\t') || (c == '\n') || (c == '\r'));
				if (c == '1') {
					c = 0xFF000000; // black
				} else if (c == '0') {
					c = 0xFFFFFFFF; // white
				} else {
					throw new IOException("Недопустимый бит");
				}
				break;
			case 2: // PGM ASCII (true graymap)
				c = scaleSample(readInt(inputStream));
				c = packArgb(c, c, c);
				break;
			case 3: // PPM ASCII (RGB 24-bit)
				int r = scaleSample(readInt(inputStream));
				int g = scaleSample(readInt(inputStream));
				int b = scaleSample(readInt(inputStream));							
				c = packArgb(r, g, b);
				break;
			case 4: { // PBM Binary
				if (this.bitCount == -1) {
					this.bits = readByte(inputStream);
					this.bitCount = 7;
				}
				// In PBM a set bit is black.
				boolean on = ((this.bits >> this.bitCount) & 1) != 0;
				this.bitCount--;
				if (on) {
					c = 0xFF000000; // black
				} else {
					c = 0xFFFFFFFF; // white
				}
				break;							
			}
			case 5: // PGM Binary (true graymap)
				c = readSample(inputStream);				
				// With maxv 255, samples are already 8-bit. Any other maxv is scaled to 0..255;
				// above 255, readSample has read two bytes per sample.
				if (this.maxv != 255) {
					c = scaleSample(c);
				}
				c = packArgb(c, c, c);
				break;					
			case 6: // PPM Binary (RGB 24-bit)
				// r, g and b are the variables declared in case 3; the switch body is one scope.
				r = readSample(inputStream);
				g = readSample(inputStream);
				b = readSample(inputStream);
				if (this.maxv != 255) {
					r = scaleSample(r);
					g = scaleSample(g);
					b = scaleSample(b);
				}
				c = packArgb(r,g,b);
			}
			row[x] = c;
		}
	}
	
	/**
	 * Read next byte from stream and check for -1 (EOF).
	 * 
	 * @param inputStream Data inputStream
	 * @return read byte
	 * @throws IOException exception
	 */
	private static int readByte(InputStream inputStream) throws IOException {
		int b = inputStream.read();
		
		if (b == -1) {
			throw new EOFException();
		}
			
		return b;
	}
    
	/**
	 * Read a binary sample: one byte, or two (most significant first) when maxv is above 255.
	 * 
	 * @param inputStream Data inputStream
	 * @return sample
	 * @throws IOException exception
	 */
	private int readSample(InputStream inputStream) throws IOException {
		int n = readByte(inputStream);
		if (this.maxv > 255) {
			n = (n << 8) | readByte(inputStream);
		}
		return n;
	}
    
	/**
	 * Reads the next character, skipping over any
	 * comments.
	 * 
	 * @param inputStream Data inputStream
	 * @return next character (without # comments)
	 * @throws IOException exception
	 */
	private static char readNonCommentChar(InputStream inputStream) throws IOException {
        // A comment runs to the end of its line. The line break itself is returned, so callers see
        // it as whitespace.
        char c = (char) readByte(inputStream);
        if (c == '#') {
            while (true) {
            	c = (char) readByte(inputStream);
                if ((c == '\n') || (c == '\r')) {
                    break;
                }
            }
        }
        return c;
    }
	
	/**
	 * Read a positive int from the input stream.
	 * 
	 * @param inputStream Data inputStream
	 * @return int parsed integer
	 * @throws IOException exception
	 */
	private static int readInt(InputStream inputStream) throws IOException {
		char c;
		// skip whitespace
		while (true) {
			c = readNonCommentChar(inputStream);
			if ((c != ' ') && (c != '\t') && (c != '\n') && (c != '\r')) {
				break;
			}
		}
					
		if ((c < '0') || (c > '9')) {
			throw new IOException("junk in file where integer should be");
		}
				
		int n = 0;
		do {
			// The character that ends the number is consumed. After maxv, this is the single
			// whitespace byte that separates the header from binary data.
			n = (n * 10) + c - '0';
			c = readNonCommentChar(inputStream);
		} while ((c >= '0') && (c <= '9'));				
				
		return n;
	}
	
	/**
	 * Scale a n-bit (maxv) sample to 8-bit.
	 * 
	 * @param n byte
	 * @return value of 8-bit sampel
	 */
	private int scaleSample(int n) {
		// Rounds to nearest: with maxv 15, a sample of 7 gives (1785 + 7) / 15 = 119. Samples up
		// to 65535 keep n*255 within int.
		return ((n * 255) + (this.maxv / 2)) / this.maxv; //integer division 
	}
	
	/**
	 * Pack and add alpha (FFh).
	 * 
	 * @param r red
	 * @param g green
	 * @param b blue
	 * @return full argb
	 */
	private static int packArgb(int r, int g, int b) {
		return 0xFF000000 | (r << 16) | (g << 8) | b;
	}
	
    /**
     * Read the image from the input stream. The image is created opaque, since PNM images
     * have no alpha channel.
     * Note that the inputStream is not closed.
     * 
     * @param inputStream Data input stream
     * @return image or null in case of error
     */
	public Image readImage(InputStream inputStream) {
        try {
        	// Read the 'magic id' string
        	char c1 = (char) readByte(inputStream);
        	char c2 = (char) readByte(inputStream);
                    
        	if (c1 != 'P') {
        		throw new IOException("не P"+"BM/PGM/PPM");
        	}

        	// Determine format
        	switch (c2) {
        		case '1':
        			this.format = 1;
        			break;
        		case '2':
        			this.format = 2;
        			break;
        		case '3':
        			this.format = 3;
        			break;
        		case '4':
        			this.format = 4;
        			break;
        		case '5':
        			this.format = 5;
        			break;
        		case '6':
        			this.format = 6;
        			break;
        		default:
        			throw new IOException("ошибка структуры");
        	}

        	// Read dimensions and max sample value
        	this.width = readInt(inputStream);
            this.height = readInt(inputStream);
            // Zero or negative sizes are rejected, as is any width*height that would overflow int
            // in flattenRows.
            if (this.width <= 0 || this.height <= 0 || this.width > Integer.MAX_VALUE / this.height) {
            	throw new IOException("ошибка структуры");
            }

            // PBM headers carry no maximum value, so maxv is not read for formats 1 and 4.
            if (this.format != 1 && this.format != 4) {
            	this.maxv = readInt(inputStream);
            	if (this.maxv <= 0) {
            		throw new IOException("ошибка структуры");
            	}
            }
            
            this.rowDone = new boolean[this.height];
        	for (int i = 0; i < this.height; i++) {
        		this.rowDone[i] = false;
        	}
        	
        	// Read image data row by row
        	this.colorBuffer = new int[this.height][this.width]; 
        	for (int i = 0; i < this.height; i++) {
        		readRow(inputStream, this.colorBuffer[i]);
        		this.rowDone[i] = true;
        	}

			return Image.createRGBImage(flattenRows(this.colorBuffer, this.width, this.height), this.width, this.height, false);         
                                                        
		} catch (IOException e) {
            // Any IOException, including EOFException on truncated data, yields null.
            e.printStackTrace();
            return null;
        }
	}

	/**
	 * Flatten 2D array, containing rows, to 1D array.
	 * 
	 * @param rows Rows
	 * @param width Width
	 * @param height Height
	 * @return 1D array
	 */
	private static int[] flattenRows(int[][] rows, int width, int height) {
		int[] colorBuffer = new int[(height * width)];
		for (int y = 0; y < height; y++) {
			for(int i = 0; i < width ; i++) {
				colorBuffer[y*width+i] = rows[y][i];
			}
		}
		return colorBuffer;
	}
}
