/*
 * Shows a text file one screen page at a time on a full-screen canvas, reading it lazily through a
 * byte stream and a character decoder. openFile hands the file name to a StreamLoader thread, and
 * openFor passes a stream to loadStream, which picks the encoding and fills the first page.
 * readPage, scrollForward and scrollBack keep the lines array in step with lineOffsets, and
 * between operations the stream position sits at pageEnd. That is what lets scrollForward simply
 * read the next line. paint draws each line through parse, which acts on inline #color and img
 * words, and adds a proportional scroll bar.
 */
package app.image;

import Main.P;
import Main.PPM;
import Main.L;
import Main.KeyCodes;

import app.cache.FontWidthCache;

import upload.ByteStream;
import upload.CharReader;
import upload.Encoding;

import ui.DrawUtils;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class TextViewer extends Canvas {

	private ByteStream stream = null;
	private CharReader charReader = null;
	private static int BUFFER_SIZE = 2048;
	private String encoding = null;
	/**
	 * Byte offsets of the first shown line and of the position just past the last shown line.
	 */
	private int pageStart, pageEnd;
	private int fontIndex = 1;
	private int pointerY;

	public Displayable parent;
	private String menuTitle;

	private int linesPerPage, screenWidth, screenHeight;
	private Font font;
	private int lineHeight;
	private FontWidthCache charCache;
	private String[] lines;
	/**
	 * Has one slot more than lines: entry i is the byte offset where lines[i] begins, and the last
	 * entry is where the page ends.
	 */
	private int[]    lineOffsets;

	private boolean wrapWords = true;
	private boolean needsLayout;
	private int topMargin;
	private int bottomMargin;
	/**
	 * Passed to Graphics.setColor as 0xRRGGBB, so 128 draws the scroll bar in dark blue.
	 */
	private int  lineColor = 128;

	/**
	 * fontIndex runs from 1 to this value, one step for each font set up in changeFont.
	 */
	private int maxFontIndex = 6;
	private boolean showImages = true;

	public TextViewer() {

		setFullScreenMode(true);
		screenWidth = getWidth();
		screenHeight = getHeight();
		font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
		lineHeight = font.getHeight();
		charCache = FontWidthCache.getCache(font);
		linesPerPage = (screenHeight - 2 * DrawUtils.getSoftBarHeight()) / font.getHeight() - 1;
		lines = new String[linesPerPage];
		lineOffsets = new int[linesPerPage + 1];

		stream = null;
		charReader = null;

		needsLayout = true;
		applyLayout(false);
	}

	/**
	 * Recomputes metrics after changeFont swaps the font; applyLayout then resizes the page arrays
	 * again with margins and rereads the text.
	 */
	private void recalcLayout() {
		lineHeight = font.getHeight();
		charCache = FontWidthCache.getCache(font);
		linesPerPage = (screenHeight - 2 * DrawUtils.getSoftBarHeight()) / font.getHeight() - 1;
		lines = new String[linesPerPage];
		lineOffsets = new int[linesPerPage + 1];
		needsLayout = true;
		applyLayout(false);
	}

	private void applyLayout(boolean force) {

		if (!needsLayout) return;
		needsLayout = false;

		if (!needsLayout) {
			topMargin = bottomMargin = DrawUtils.getSoftBarHeight();
		} else {
			topMargin = bottomMargin = 0;
		}

		// Example: screen height 320, soft bar 20 and font height 16 give (320-20-20-2)/16-1 = 16
		// lines.
		linesPerPage = (screenHeight - topMargin - bottomMargin - 2) / font.getHeight() - 1;
		lines = new String[linesPerPage];
		lineOffsets = new int[linesPerPage + 1];

		if (stream != null) {
			try {
				// Rereading from pageStart keeps the same first line on screen while the page is
				// rewrapped for the new font.
				stream.seek(pageStart);
				readPage(wrapWords);
			} catch (Exception e) { }
		}

		repaint();
	}

	private boolean loadStream(InputStream is, String enc) {

		// Init data structures
		for (int i = 0; i < linesPerPage; i++) {
			lines[i] = null;
			lineOffsets[i] = 0;
		}
		lineOffsets[linesPerPage] = 0;

		// Close old stream (if any)
		if (stream != null) {
			stream = null;
		}

		try {
			stream = new ByteStream(BUFFER_SIZE, is, false);
			if (enc == null) {
				// Fallback used when there is neither a UTF-8 signature nor any UTF-8 Cyrillic
				// vowel.
				encoding = "windows-1251";

				// Support UTF-8 signature
				if ( stream.size >= 3 && stream.data[0] == (byte)0xEF
				  && stream.data[1] == (byte)0xBB
				  && stream.data[2] == (byte)0xBF ) {

					encoding = "UTF-8";
				}
				else {
                    // The non-short-circuit | evaluates both sides, so the Cyrillic probe runs and
                    // resets the cursor even when the title ends with "class".
                    if((containsCyrillic()) | (menuTitle.endsWith("class")))
                        encoding = "UTF-8";
				}

				enc = encoding;
			}

			this.encoding = enc;
			// The reader decodes from the shared stream, so seeks on the stream and char reads
			// move the same position.
			this.charReader = new CharReader(this.stream, enc);

			if (is != null) {
				readPage(wrapWords);
				repaint();
			}

			PPM.dsp.setCurrent(this);
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}

		return true;
	}

	// Looks for UTF-8 encoded Cyrillic vowels in the stream
	private boolean containsCyrillic() {
		if (stream.available() <= 0) return false;
		String textForSearch = "АЕИЙОУЭЮЯаеийоуэюя";
		int n = 0;

		for (int i = 0; i < textForSearch.length(); i++ ) {
			try {
				if (stream.poisk(Encoding.encodeString("" + textForSearch.charAt(i), "UTF-8"))) {
					n++;
				}
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
			// poisk moves the read position, so it is reset to the start after every
			// probe; the next vowel search and the first readPage then begin at byte 0.
			stream.cursor=0;
		}

		// A single matching vowel is enough to choose UTF-8.
		if (n != 0) return true;
		return false;
	}

	public void openFile(String fileName, Displayable caller, String menuTitle) {
		parent = caller;
		this.menuTitle = menuTitle;
		// Loading runs off the UI thread; the title is stored first because paint and keyPressed
		// read it.
		new Thread(new StreamLoader(this, fileName)).start();
	}

	boolean openFor(InputStream is, String fileName) {
		// Passing a null encoding makes loadStream detect it.
		return loadStream(is, null);
	}

	public void closeStream() {

		if (stream != null) {
			try {
				stream.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
			stream = null;
		}

		if(parent != null) {
			PPM.dsp.setCurrent(parent);
			// Clearing parent stops a later call from switching the display again.
			parent = null;
		}

	}

	// Reads one screen-wide line forward, optionally breaking at the last space
	public String readString(boolean rewind) {
		String str = "";
		int chWidth = 0;
		int space = -1;
		int cut = 0;
		// Seven pixels are held back from the screen width, leaving room for the scroll bar at the
		// right edge.
		int maxWidth = screenWidth - 7;
		try {
			if(stream == null || stream.available() <= 0) return null;
			char c;
			do {
				c = charReader.readChar();
				if(c != '\uffff' && c != '\r') {
					str += c;
					chWidth += charCache.charWidth(c);
				}
				// A newline or end of input ends the line early and turns off word wrapping, so
				// nothing is pushed back; the newline itself stays in str and parse later draws it
				// as a space.
				if(c == '\uffff' || c == '\n') {
					rewind = false; break;
				}
				// space counts the characters read after the most recent space, which is how many
				// must be pushed back to break there.
				if(c == ' ') {
					space = 0;
				} else {
					if(space >= 0) {
						space++;
					}
				}
			} while(chWidth < maxWidth);

			// Example: the width runs out after "hello wor"; space is 3, so "hello " is returned
			// and "wor" starts the next line.
			if(rewind && space >= 0) {
				cut = space;
			} else if(chWidth > maxWidth && c != ' ') {
				cut = 1;
			}

			if(cut > 0) {
				str = str.substring(0, str.length() - cut);
				// A single-byte encoding maps one char to one byte, so seeking works; UTF-8 chars
				// vary in length, so they are stepped back one at a time.
				if(encoding.compareTo("UTF-8") != 0) {
					stream.seek(stream.tell() - cut);
				} else {
					for(int i = 0; i < cut; i++) {
						charReader.readCharBack();
					}
				}
			}

			return str;
		} catch (IOException e) { }

		return null;
	}

	// Reads one screen-wide line backwards from the current position
	public String readStringBack(boolean rewind) {
		String str = "";
		int chWidth = 0;
		int space = -1;
		int cut = 0;
		int maxWidth = screenWidth - 7;
		try {
			// Reading backwards starts just before the current position, so nothing can be read at
			// offset 0.
			if (stream == null || stream.tell() <= 0) return null;
			char c;
			do {
				c = charReader.readCharBack();
				if(c != '\uffff' && c != '\r' ) {
					str = c + str;
					chWidth += charCache.charWidth(c);
				}
				// The first char read back is normally the newline ending the previous line; the
				// length check keeps it, and only a second newline stops the loop.
				if(c == '\uffff' || (c == '\n' && str.length() > 1)) {
					rewind = false; break;
				}
				if(c == ' ') {
					// Backwards, the space itself belongs to the cut so the line begins after it.
					// Example: reading back "bc def\n" gives space 3, and "def\n" is kept.
					space = 1;
				} else if(c == '\n') {
					space = 0;
				} else {
					if(space >= 0) {
						space++;
					}
				}
			} while(chWidth < maxWidth);

			if(rewind && space >= 0 && str.length() > space) {
				cut = space;
			} else if((chWidth > maxWidth && c != ' ') || (c == '\n' && str.length() > 1)) {
				cut = 1;
			}

			if(cut > 0) {
				str = str.substring(cut, str.length());
				if(encoding.compareTo("UTF-8") != 0) {
					stream.seek(stream.tell() + cut);
				} else {
					for(int i = 0; i < cut; i++) {
						charReader.readChar();
					}
				}
			}

			return str;
		} catch(IOException e) { }

		return null;
	}

	private void readPage(boolean allowWrap)
	{
		try
		{
			for (int i = 0; i < linesPerPage; i++)
			{
				// Offsets are taken before each read, so an entry equals the stream position where
				// that line began.
				lineOffsets[i] = stream.tell();
				lines[i] = readString(allowWrap);
			}
			lineOffsets[linesPerPage] = stream.tell();

			pageStart = lineOffsets[0];
			pageEnd = lineOffsets[linesPerPage];
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	private void scrollBack() {
		try {			
			if(pageStart > 0) {
				stream.seek(pageStart);

				// The old last line falls off the bottom, so its start becomes the new page end;
				// this must happen before the shift overwrites that entry.
				lineOffsets[linesPerPage] = pageEnd = lineOffsets[linesPerPage - 1];
				for (int i = linesPerPage - 1; i > 0; i--) {
					lineOffsets[i] = lineOffsets[i - 1];
					lines[i] = lines[i - 1];
				}

				// The stream is at the old pageStart here, so reading backwards yields the line
				// just above the page.
				lines[0] = readStringBack(wrapWords);
				pageStart = lineOffsets[0] = stream.tell();
				// Restores the position to pageEnd, which scrollForward depends on.
				stream.seek(pageEnd);
			}
		} catch (IOException e) { }
	}

	private void scrollForward() {
		try {
			// Runs only while unread text remains; the new last line is read from the current
			// position, which is pageEnd.
			if (pageEnd < stream.getCapacity()) {
				pageStart = lineOffsets[1];
				for (int i = 0; i < linesPerPage - 1; i++) {
					lineOffsets[i] = lineOffsets[i + 1];
					lines[i] = lines[i + 1];
				}

				lineOffsets[linesPerPage - 1] = lineOffsets[linesPerPage];
				lines[linesPerPage - 1] = readString(wrapWords);
				pageEnd = lineOffsets[linesPerPage] = stream.tell();
			}
		} catch (IOException e) { }
	}

	private void rewindPage() {
		try {			
			stream.seek(pageStart);
			for (int i = 0; i < linesPerPage; i++) {
				// Steps back one screenful without wrapping, then reads forward from there, which
				// gives the previous page.
				readStringBack(false);
			}
			readPage(wrapWords);
		} catch (Exception e) { }
	}
	
	private void refreshPage() {
		try {			
			// Reads from the current position, which is pageEnd, so this shows the next page.
			if (pageEnd < stream.getCapacity()) {
				readPage(wrapWords);
			}
		} catch (Exception e) { }
	}

	protected void paint(Graphics gr) {
		gr.setColor(P.backgrnd);
		gr.fillRect(0, 0, screenWidth, screenHeight);

		gr.setColor(0, 0, 0);
		gr.setFont(font);
		for (int i = 0; i < linesPerPage; i++) {
			if (lines[i] != null) {
			    // Each row is one pixel taller than the font. If parse throws, for example on a
			    // bad hex color, the raw line is drawn instead.
			    try { parse(gr, lines[i], 2, topMargin + 2 + i * (lineHeight + 1)); }
			    catch (Exception e) {gr.drawString(lines[i], 2, topMargin + 2 + i * (lineHeight + 1), Graphics.LEFT | Graphics.TOP); };
			}
		}


		gr.setColor(lineColor);
		try {
			// Maps byte offsets onto the height between the margins. Example: a span of 280,
			// pageStart 500 and capacity 2000 give y0 = topMargin + 70.
			int y0 = topMargin + (screenHeight - topMargin - bottomMargin) * pageStart / stream.getCapacity();
			int y1 = topMargin + (screenHeight - topMargin - bottomMargin) * pageEnd / stream.getCapacity();
			if (y1 > screenHeight - bottomMargin) y1 = screenHeight - bottomMargin;
			gr.drawLine(screenWidth - 1, y0, screenWidth - 1, y1);
		} catch (Exception e) {};

		// The literal string "null" as a title means no menu bar is drawn; it also enables the
		// FIRE snapshot below.
		if(!menuTitle.equals("null"))
		DrawUtils.drawMenuInterface(gr, menuTitle, L.str[L.Back]);
	}

	protected void keyPressed(int keyCode){
		int act;
		try { act = getGameAction(keyCode); } catch (Exception e) { act = 0; }

        	// Number keys are checked first; the game-action chain below still runs for the same
        	// key.
        	if(keyCode == Canvas.KEY_NUM1){
        	   stream.cursor = 0;
             pageStart = 0;
             readPage(wrapWords);
		    }else if(keyCode == Canvas.KEY_NUM3){                              // change font
        	   fontIndex++;
             // Wraps around: pressing 3 at 6 returns to 1, and pressing 9 at 1 goes to 6.
             if (fontIndex > maxFontIndex) fontIndex = 1;
             changeFont();
		    }else if(keyCode == Canvas.KEY_NUM9){                              // change font
        	   fontIndex--;
             if (fontIndex <= 0) fontIndex = maxFontIndex;
             changeFont();

		    }else if(keyCode == Canvas.KEY_NUM7){
             // Jumps to three bytes before the end (or to the start of a shorter file) so the last
             // page shows the file tail.
             stream.cursor = Math.max(0, stream.size-3);
           	 readPage(wrapWords);
           }

		if (act == Canvas.UP) scrollBack();
		else if (act == Canvas.DOWN) scrollForward();
		else if (act == Canvas.RIGHT) refreshPage();
		else if (act == Canvas.FIRE && menuTitle.equals("null")) {
			// Renders the current screen into an off-screen image and opens it in the editor,
			// creating the editor at that size if it does not exist yet.
			Image image = Image.createImage(screenWidth, screenHeight);
			paint(image.getGraphics());
			if(EditorCanvas.I == null) { PPM.midlet.ed.create(image.getWidth(), image.getHeight()); }
			EditorCanvas.openImage(image);
			PPM.dsp.setCurrent(PPM.midlet.ed);
		}
		else if (act == Canvas.LEFT) rewindPage();
		else if (keyCode == Canvas.KEY_STAR) { showImages = !showImages; }
        else if ((keyCode == KeyCodes.rightSoftKey) || (keyCode == KeyCodes.Back) || (keyCode == Canvas.KEY_NUM0)) closeStream();
		repaint();
	}

	protected void pointerPressed(int x, int y) {
		pointerY = y;
		int skip = DrawUtils.getSoftBarHeight();
		if(x < skip * 2 && y > screenHeight - skip) {
			closeStream();
		} else if(x > screenWidth - skip * 2 && y > screenHeight - skip) {
			closeStream();
		}
	}

	protected void pointerDragged(int x, int y) {
		if(pointerY > y) {
			// Each font height dragged scrolls one line and the remainder carries over. Example:
			// dragging from 200 to 170 with a 16-pixel font scrolls twice and leaves pointerY at
			// 168.
			for( ;pointerY > y; pointerY -= font.getHeight()) {
				scrollForward();
			}
		} else {
			for( ;pointerY < y; pointerY += font.getHeight()) {
				scrollBack();
			}
		}
		repaint();
	}

	protected void keyRepeated(int keyCode){
		int act;
		if((act = getGameAction(keyCode)) == Canvas.UP) scrollBack();
		else if(act == Canvas.DOWN) scrollForward();
		else if(act == Canvas.RIGHT) refreshPage();
		else if(act == Canvas.LEFT) rewindPage();
		repaint();
	}

    public void parse (Graphics g, String strLine, int left, int topLine) {
		// Splitting in plain mode drops empty pieces, so runs of spaces collapse and words are
		// laid out again with single spaces.
		String[] word = TextViewer.split(strLine, ' ', true);

		int wordOffset = 0;
		for(int i = 0; i < word.length; i++) {

			// Only the marker test uses the lowercased word; plain words are drawn as written.
			String current$ = word[i].toLowerCase();
			// FF0047 || #red
			if(current$.startsWith("img")) {

				if(showImages) {
				// Any word beginning with img is treated as an image; the rest of it, lowercased,
				// is the resource name. Images do not advance the text offset.
				Image jpg = loadImage(current$.substring(3).trim());
				g.drawImage(jpg, screenWidth / 2, topLine, Graphics.TOP | Graphics.HCENTER);
				g.drawRect(screenWidth / 2 - jpg.getWidth() / 2, topLine, jpg.getWidth(), jpg.getHeight());
				}
			}
			else if(current$.startsWith("#")) {
				// The color set here stays on the Graphics for the following words and for later
				// lines in the same paint.
				String color$ = current$.substring(1).toLowerCase();
				
				if(color$.equals("yellow")) g.setColor(255, 255, 0);
				else if(color$.equals("pink")) g.setColor(255, 192, 203);
				else if(color$.equals("orange")) g.setColor(255, 165, 0);
				else if(color$.equals("gold")) g.setColor(255, 215, 0);
				else if(color$.equals("lime")) g.setColor(0, 255, 0);
				else if(color$.equals("red")) g.setColor(255, 0, 0);
				else if(color$.equals("green")) g.setColor(0, 128, 0);
				else if(color$.equals("blue")) g.setColor(0, 0, 255);
				else if(color$.equals("black")) g.setColor(0, 0, 0);
				else if(color$.equals("white")) g.setColor(255, 255, 255);
				else if(color$.equals("purple")) g.setColor(128, 0, 128);
				else if(color$.equals("maroon")) g.setColor(128, 0, 0);
				else if(color$.equals("0")) g.setColor(0, 0, 0);

				else if(color$.length() == 6) {
					int color = Integer.parseInt(color$, 16);
					g.setColor(color);
				}

			}
			else {
				// Widths come from the current font rather than the width cache, plus one space
				// per word.
				int wordWidth = font.stringWidth(word[i] + ' ');
				g.drawString(word[i].replace('\n', ' '), wordOffset + left, topLine, Graphics.LEFT | Graphics.TOP);
				wordOffset += wordWidth;
			}
		}
	}

	private static Image loadImage(String fileName) {
		Image img = Image.createImage(1,1);
		try {
			// On failure the 1x1 placeholder is returned, so the caller can still draw it.
			img = Image.createImage(fileName);
		} catch (IOException ex) {
			ex.printStackTrace();
		}
		return img;
	}

	/**
	 * Splits on divider and never keeps empty pieces. When plain is false, each piece gets a
	 * space and the divider appended. Example: "a  b" with ' ' gives ["a","b"].
	 */
	public static String[] split(String s, char divider, boolean plain) {
		Vector<String> result = new Vector<String>();
		int count = s.length();
		char ch = 0;
		String word = "";
		for(int n = 0; n < count; n++) {
			ch = s.charAt(n);
			if(ch == divider) {
				if(word.length() > 0) {
					if(!plain) {
						word += ' ' + String.valueOf(divider);
					}
					result.addElement(word);
					word = "";
				}
			} else {
				word += String.valueOf(ch);
			}
		}

		if(word.length() > 0) {
			if(!plain) {
				word += ' ' + String.valueOf(divider);
			}
			result.addElement(word);
		}

		String[] array = new String[result.size()];
		result.copyInto(array);
		return array;
	}

	private void changeFont()
	{
		// Cases 1 to 6 step through small, medium and large, each plain then bold; every case
		// rebuilds the layout.
		switch (fontIndex)
		{
			case 1 :
				font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
				recalcLayout();
				break;

			case 2 :
				font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL);
				recalcLayout();
				break;

			case 3 :
				font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
				recalcLayout();
				break;

			case 4 :
				font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
				recalcLayout();
				break;

			case 5 :
				font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_LARGE);
				recalcLayout();
				break;

			case 6 :
				font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_LARGE);
				recalcLayout();
				break;
		}
	}
}
