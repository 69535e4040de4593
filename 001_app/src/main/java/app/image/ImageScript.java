/*
 * Runs a small drawing script. The constructor reads the stream, splits it on ';' into commands
 * and sets the default stroke and colours. drawAPS walks the commands in order, and each one reads
 * or replaces the shared image, graphics, colours and stroke width, so state carries over from one
 * command to the next and across calls. A create, keep or open must come before any drawing
 * command, because drawing goes through graphics. Each command is tested against every lower-case
 * prefix, and text that matches none is skipped.
 */
package app.image;

import Main.KeyCodes;

import app.cache.FileUtil;
import app.cache.FileImageHelper;

import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class ImageScript {
	/**
	 * Commands come out trimmed, and separators with nothing between them produce no entry.
	 */
	private String[] script;
	/**
	 * Holds the current canvas, replaced by create, keep, open, fillarea and fillbg and returned
	 * by drawAPS.
	 */
	private Image image = null;
	private Graphics graphics;
	/**
	 * color1 draws shapes and lines, and color2 is the second colour for gradients, cells and
	 * fillbg.
	 */
	private int color1;
	private int color2;
	private int strokeWidth;
	
	public ImageScript(InputStream is) {
		script = split(readStream(is), ';');
		strokeWidth = 1;
		color1 = 0x000000;
		color2 = 0xFFFFFF;
	}
	
	public Image drawAPS() {
		return drawAPS(script);
	}
	
	/**
	 * State left by earlier runs is kept. A command missing some of its space-separated tokens
	 * makes the token array access throw.
	 */
	public Image drawAPS(String[] paramAr) {
		for(int i = 0; i < paramAr.length; i++) {
			// Format is "create W H". W and H can be written with w or h only when an image
			// already exists, since parseSize reads its size.
			if(startsWithIgnoreCase(paramAr[i],"create")) {
				String[] tokens = split(paramAr[i], ' ');
				int w = parseSize(tokens[1]);
				int h = parseSize(tokens[2]);
				
				image = null;
				image = Image.createImage(w,h);
				graphics = image.getGraphics();
			}
			if(startsWithIgnoreCase(paramAr[i],"keep")) {
				// Takes the EditorCanvas.I object itself, so later commands draw directly on that
				// image.
				image = EditorCanvas.I;
				graphics = image.getGraphics();
			}
			if(startsWithIgnoreCase(paramAr[i],"open")) {
				String[] tokens = split(paramAr[i], ' ');
				String url = tokens[1];
				Image imgTmp;
				if(!KeyCodes.Platform.equals("Siemens"))
					imgTmp = FileUtil.getImage(url,"");
				else
					imgTmp = FileImageHelper.getImage(url,"");
				
				// The loaded image is copied onto a new mutable one because getGraphics works only
				// on mutable images.
				image = Image.createImage(imgTmp.getWidth(),
										  imgTmp.getHeight());
				
				graphics = image.getGraphics();
				
				// The copy is anchored at its top-left corner at 0,0.
				graphics.drawImage(imgTmp, 0, 0, Graphics.TOP | Graphics.LEFT);
			}
			if(startsWithIgnoreCase(paramAr[i],"color1")) {
				// Takes hex without a prefix, so "color1 FF0000" gives 0xFF0000. Eight-digit
				// values whose first digit is 8 or above exceed int and make parseInt throw.
				color1 = Integer.parseInt(split(paramAr[i],' ')[1].trim(),16);
			}
			if(startsWithIgnoreCase(paramAr[i],"color2")) {
				color2 = Integer.parseInt(split(paramAr[i],' ')[1].trim(),16);
			}
			if(startsWithIgnoreCase(paramAr[i],"getcolor1")) {
				String[] format = split(paramAr[i],' ');
				int x = parseSize(format[1]);
				int y = parseSize(format[2]);
				
				// Format is "getcolor1 X Y", which samples the current image at that point.
				color1 = ImageUtils.get(image,x,y);
			}
			if(startsWithIgnoreCase(paramAr[i],"getcolor2")) {
				String[] format = split(paramAr[i],' ');
				int x = parseSize(format[1]);
				int y = parseSize(format[2]);
				
				color2 = ImageUtils.get(image,x,y);
			}
			if(startsWithIgnoreCase(paramAr[i],"stroke")) {
				// The width is used by drawarc, line and forline, not by the rectangle or fill
				// commands.
				strokeWidth = Integer.parseInt(split(paramAr[i],' ')[1].trim());
			}
			if(startsWithIgnoreCase(paramAr[i],"drawrect")) {
				String[] tokens = split(paramAr[i], ' ');
				graphics.setColor(color1);
				int x = parseSize(tokens[1]);
				int y = parseSize(tokens[2]);
				int w = parseSize(tokens[3]);
				int h = parseSize(tokens[4]);
				
				graphics.drawRect(x,y,w,h);
			}
			if(startsWithIgnoreCase(paramAr[i],"drawarc")) {
				String[] tokens = split(paramAr[i], ' ');
				graphics.setColor(color1);
				int x = parseSize(tokens[1]);
				int y = parseSize(tokens[2]);
				int w = parseSize(tokens[3]);
				int h = parseSize(tokens[4]);
				int a1 = parseSize(tokens[5]);
				int a2 = parseSize(tokens[6]);
				
				ImageUtils.drawStrokeOval(graphics,
										  x,y,w,h,
										  a1,a2,
										  strokeWidth);
			}
			if(startsWithIgnoreCase(paramAr[i],"fillarc")) {
				String[] tokens = split(paramAr[i], ' ');
				graphics.setColor(color1);
				int x = parseSize(tokens[1]);
				int y = parseSize(tokens[2]);
				int w = parseSize(tokens[3]);
				int h = parseSize(tokens[4]);
				int a1 = parseSize(tokens[5]);
				int a2 = parseSize(tokens[6]);
				
				graphics.fillArc(x,y,w,h,
								 a1,a2);
			}
			if(startsWithIgnoreCase(paramAr[i],"line")) {
				String[] tokens = split(paramAr[i], ' ');
				graphics.setColor(color1);
				int x1 = parseSize(tokens[1]);
				int y1 = parseSize(tokens[2]);
				int x2 = parseSize(tokens[3]);
				int y2 = parseSize(tokens[4]);
				
				// A colour that checkAlpha accepts goes to the alpha-aware line routine, which
				// also receives the colour.
				if(ImageUtils.checkAlpha(new int[] {color1}))
					ImageUtils.drawAStrokeLine(graphics,
											   x1,y1,x2,y2,
											   strokeWidth,color1);
				else
					ImageUtils.drawStrokeLine(graphics,
											  x1,y1,x2,y2,
											  strokeWidth);
			}
			// Format is "fordrawrect VAR MIN MAX STEP X Y W H". VAR runs from MIN to MAX inclusive
			// in steps of STEP, so "fordrawrect i 0 20 10 i i 5 5" draws at 0, 10 and 20. A STEP
			// of 0 or less with MIN <= MAX never ends.
			if(startsWithIgnoreCase(paramAr[i],"fordrawrect")) {
				String[] tokens = split(paramAr[i], ' ');
				graphics.setColor(color1);
				int x,y,w,h;
						
				String var = tokens[1];
				int min = parseSize(tokens[2]);
				int max = parseSize(tokens[3]);
				int shg = parseSize(tokens[4]);
				
				int localvar = min;
				while(localvar <= max) {
					// Substitution is textual and parseSize does no arithmetic, so each token must
					// end up a plain integer.
					x = parseSize(replaceToken(tokens[5],var,String.valueOf(localvar)));
					y = parseSize(replaceToken(tokens[6],var,String.valueOf(localvar)));
					w = parseSize(replaceToken(tokens[7],var,String.valueOf(localvar)));
					h = parseSize(replaceToken(tokens[8],var,String.valueOf(localvar)));
					
					graphics.drawRect(x,y,w,h);

					localvar += shg;
				}
			}
			// Takes the same loop format as fordrawrect, with the last four tokens as line
			// endpoints.
			if(startsWithIgnoreCase(paramAr[i],"forline")) {
				String[] tokens = split(paramAr[i], ' ');
				graphics.setColor(color1);

				int x1,y1,x2,y2;
						
				String var = tokens[1];
				int min = parseSize(tokens[2]);
				int max = parseSize(tokens[3]);
				int shg = parseSize(tokens[4]);
				
				int localvar = min;
				while(localvar <= max) {

					x1 = parseSize(replaceToken(tokens[5],var,String.valueOf(localvar)));
					y1 = parseSize(replaceToken(tokens[6],var,String.valueOf(localvar)));
					x2 = parseSize(replaceToken(tokens[7],var,String.valueOf(localvar)));
					y2 = parseSize(replaceToken(tokens[8],var,String.valueOf(localvar)));
					
					if(ImageUtils.checkAlpha(new int[] {color1}))
						ImageUtils.drawAStrokeLine(graphics,
												   x1,y1,x2,y2,
												   strokeWidth,color1);
					else
						ImageUtils.drawStrokeLine(graphics,
												  x1,y1,x2,y2,
												  strokeWidth);
					localvar += shg;
				}
			}
			if(startsWithIgnoreCase(paramAr[i],"fillrect")) {
				String[] tokens = split(paramAr[i], ' ');
				graphics.setColor(color1);
				int x = parseSize(tokens[1]);
				int y = parseSize(tokens[2]);
				int w = parseSize(tokens[3]);
				int h = parseSize(tokens[4]);
				
				graphics.fillRect(x,y,w,h);
			}
			if(startsWithIgnoreCase(paramAr[i],"fillarea")) {
				String[] tokens = split(paramAr[i], ' ');
				graphics.setColor(color1);
				int x = parseSize(tokens[1]);
				int y = parseSize(tokens[2]);
				
				// Flood-fills from X Y with color1, then copies the result onto a new mutable
				// image so later commands can draw on it.
				Image img = ImageUtils.colorfloodfill(image,x,y,0,color1,-1991);
				image = Image.createImage(img.getWidth(),img.getHeight());
				graphics = image.getGraphics();
				
				graphics.drawImage(img, 0, 0, Graphics.TOP | Graphics.LEFT);
			}
			if(startsWithIgnoreCase(paramAr[i],"fillbg")) {
				String[] tokens = split(paramAr[i], ' ');
				graphics.setColor(color1);
				int x = parseSize(tokens[1]);
				int y = parseSize(tokens[2]);
				
				// Fills using both colours, then copies the result onto a new mutable image as
				// fillarea does.
				Image img = ImageUtils.colorbgmfill(image,x,y,color1,color2);
				image = Image.createImage(img.getWidth(),img.getHeight());
				graphics = image.getGraphics();
				
				graphics.drawImage(img, 0, 0, Graphics.TOP | Graphics.LEFT);
			}
			if(startsWithIgnoreCase(paramAr[i],"grad")) {
				String[] tokens = split(paramAr[i],' ');
				int x = parseSize(tokens[1]);
				int y = parseSize(tokens[2]);
				int w = parseSize(tokens[3]);
				int h = parseSize(tokens[4]);
				// MODE 0 to 8 selects a gradient routine fed with color1 and color2, and any other
				// value draws nothing.
				int md = parseSize(tokens[5]);
				
				int[] colors = new int[] {color1,color2};
				
				if(md == 0)
					ImageUtils.drawHGradient(graphics,
											 colors,
											 x,y,w,h);
				else if(md == 1)
					ImageUtils.drawVGradient(graphics,
											 colors,
											 x,y,w,h);
				else if(md == 2)
					ImageUtils.drawRoundGradient(graphics,
												 colors,
												 x,y,w,h);
				else if(md == 3)
					ImageUtils.drawRectGradient(graphics,
												colors,
												x,y,w,h);
				else if(md == 4)
					ImageUtils.drawLightGradient(graphics,
												 colors,
												 x,y,w,h);
				else if(md == 5)
					ImageUtils.drawRadHIOIGradient(graphics,
											 colors,
											 x,y,w,h);
				else if(md == 6)
					ImageUtils.drawRadVIOIGradient(graphics,
											 colors,
											 x,y,w,h);
				else if(md == 7)
					ImageUtils.drawHIOIGradient(graphics,
											 colors,
											 x,y,w,h);
				else if(md == 8)
					ImageUtils.drawVIOIGradient(graphics,
											 colors,
											 x,y,w,h);
			}
			if(startsWithIgnoreCase(paramAr[i],"cell")) {
				String[] tokens = split(paramAr[i], ' ');
				int x = parseSize(tokens[1]);
				int y = parseSize(tokens[2]);
				int w = parseSize(tokens[3]);
				int h = parseSize(tokens[4]);
				// Format is "cell X Y W H N", and N is passed to drawCells with both colours.
				int cl = parseSize(tokens[5]);
				int[] colors = new int[] {color1,color2};
				
				ImageUtils.drawCells(graphics,x,y,w,h,cl,colors);
			}
		}

		// Returns null if no command created, kept or opened an image.
		return image;
	}

	// Replaces the first occurrence of token in str with value
	private static String replaceToken(String str, String token,
			String value) {
		// matched is not reset between start positions, so a partial match at one position adds to the
		// count at the next.
		int matched = 0;
		// Returns at the first start position where matched reaches the token length, so replacing
		// "w" with "40" in "w" gives "40". An empty token matches at 0 and puts value in front.
		for(int i = 0; i < str.length(); i++) {
			// The match stops at the end of str.
			for(int n = 0; n < token.length() && i + n < str.length() && str.charAt(i + n) == token.charAt(n); n++)
				matched++;

			if(matched == token.length())
				return (new StringBuffer()).append(str.substring(0, i)).append(value).append(str.substring(i + matched)).toString();
		}
		return str;
	}

	/**
	 * Tries a plain integer first, then replaces h and then w with the current height and width.
	 * For a 40x30 image, "w" gives 40, but "w-2" becomes "40-2" and throws. The fallback needs an
	 * image.
	 */
	private int parseSize(String str) {
		int i = 0;
		try {
			i = Integer.parseInt(str.trim());
		} catch (NumberFormatException e) {
			i = Integer.parseInt(replaceToken(replaceToken(str.trim(), "h", 
					String.valueOf(image.getHeight())), "w", 
					String.valueOf(image.getWidth())));
		}
		return i;
	}

	/**
	 * Only str is lower-cased, so prefix must already be lower case.
	 */
	private static boolean startsWithIgnoreCase(String str, String prefix) {
		str = str.toLowerCase();
		if(str.startsWith(prefix)) return true;
		return false;
	}
	
	private static String readStream(InputStream is) {
		StringBuffer sb = new StringBuffer();
		try {
			int ch;
			// Bytes 192..255 are Windows-1251 Cyrillic letters, shifted to their Unicode range
			while((ch = is.read()) != -1)
				if(ch >= 192 && ch <= 255)
					sb.append((char)(ch + 848));
				else
					sb.append((char)ch);

			// The stream is closed only when reading succeeds. On any exception the trace is
			// printed and the text read so far is returned.
			is.close();
		} catch(Exception e) {
			e.printStackTrace();
		}
		return sb.toString();
	}
	
	/**
	 * Repeated separators collapse, so "a;;b;" gives a and b, while a piece made only of spaces
	 * still yields an empty string.
	 */
	private static String[] split(String original, char separator) {
        Vector nodes = new Vector();
        int length = original.length();
        String str = "";
        for(int i=0; i < length; i++) {
            char c = original.charAt(i);
            if(c == separator) {
                if(str.length() > 0) {
                    nodes.addElement(str.trim());
                    str = "";
                }
            }
            else {
                str = str + String.valueOf(c);
            }
        }
        if(str.length() > 0) {
            nodes.addElement(str.trim());
        }
        String[] result = new String[nodes.size()];
        nodes.copyInto(result);
        return result;
    }
}
