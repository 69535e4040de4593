/*
 * Turns an SVG text stream, plain or gzip-compressed, into a String by mapping each byte to one
 * char, then shows it on an inner canvas that draws it. The canvas splits the text on spaces into
 * tokens. For each token naming a circle, rect, ellipse, line or text tag, it joins up to twenty
 * tokens, reads known attributes into shared fields, draws onto an off-screen image, then zeroes
 * the fields. Drawing runs on a thread started by the constructor, while paint copies the image to
 * the screen, rotated or mirrored by key 9.
 */
package unnamed;

import ftpmid.FtpMid;

import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;
import java.util.zip.GZIPInputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * Keeps only the most recently loaded text; every load builds a new view.
 */
public final class SvgLoader {
  
  /**
   * Текст SVG-файла
   */
  private String svg;
  
  /**
   * Загрузить SVG-файл
   * @param stream входящий поток
   * @param gzipped сжат ли входящий поток
   */
  public final void load(final InputStream stream, final boolean gzipped) {
    // The view starts parsing on its own thread inside its constructor, so it is shown on
    // FtpMid.dsp while shapes may still be being drawn.
    svg = gzipped ? readCompressed(stream) : readPlain(stream);
    final SvgView svgView = new SvgView(svg);
    FtpMid.dsp.setCurrent(svgView);
  }  

  /**
   * Прочитать обыкновенный поток
   * @param inputStream входящий поток
   * @return прочитанная строка
   */
  private static String readPlain(InputStream inputStream) {
    try {
      final StringBuffer buffer = new StringBuffer();
      // Reads one byte at a time until -1. Each byte becomes one char: 0..191 are kept and
      // 192..255 are raised by 848, e.g. 192 becomes 1040 and 255 becomes 1103.
      for (int read; (read=inputStream.read())!=-1; ) { 
        //байты 192..255 переводятся из Windows-1251 в кириллицу Unicode
        buffer.append( (char)(read < 192 || read > 255 ? read : read + 848) );
      }
      inputStream.close();
      return buffer.toString();
    } catch(IOException e) {
      // An IOException from reading or closing yields null, not the partial text.
      return null;
    }
  }

  /**
   * Прочитать сжатый поток
   * @param inputStream входящий поток
   * @return прочитанная строка
   */
  private static String readCompressed(InputStream inputStream) {
    try {      
      // Bytes are taken from the GZIPInputStream wrapper rather than the raw stream. Any
      // exception, not only IOException, makes this method return null.
      final GZIPInputStream inputStream2 = new GZIPInputStream(inputStream);
      final StringBuffer buffer = new StringBuffer();
      // Same byte-to-char mapping as readPlain, applied to the decompressed bytes.
      for (int read; (read=inputStream2.read())!=-1; ) { 
        //байты 192..255 переводятся из Windows-1251 в кириллицу Unicode
        buffer.append( (char)(read < 192 || read > 255 ? read : read + 848) );
      }
      inputStream2.close();
      return buffer.toString();
    } catch(Exception e) {
      return null;
    }
  }
  
  /**
   * Parsed shape values live in shared fields that each element fills and its drawing step zeroes.
   * If an element is not drawn, its values stay for the next element of any kind.
   */
  final class SvgView extends Canvas implements Runnable, CommandListener {
   
	public Vector elements = new Vector(); //элементы SVG-файла
	public Vector attributes = new Vector(); //атрибуты SVG-элементов
	/**
	 * The window includes the tag token itself; an element whose closing token lies past it is not
	 * drawn.
	 */
	private int shiftWindow = 20; //число элементов, анализируемых после начала тега
	public Image buffer; //изображение на которое все отрисовывается
	public Image buffer_rot; //тот же буффер развернутый на 90, 180, 270 градусов или отраженный
	/**
	 * Graphics of buffer; run draws every shape through it and applyColor sets its colour.
	 */
	public Graphics graphics_;
	private int rotation = 0; //угол поворота в градусах на который повернуто буферное изображение (-1 - отражение)
	private String svg;
    
	private String strokeColor = ""; //цвет обводки
	private String fillColor = ""; //цвет фона
	private String text;
	/**
	 * cx and cy also hold the rect width and height and the line end point; x and y hold the rect
	 * or text corner and the line start.
	 */
	private int cx;
	private int cy;
	private int r;
	private int x;
	private int y;
	private int rx;
	private int ry;
    /**
     * Number of extra inner outlines beyond the first, used only when above 1.
     */
    private int strokeWidth;
    private boolean fill;
    private boolean stroke;
    private Command back = new Command("Назад",Command.BACK,0);
    
    /**
     * Конструктор SvgView
     */
    public SvgView (String svg_string) {
      setFullScreenMode(true);
      svg = svg_string;
      addCommand(back);
      setCommandListener(this);
      // Off-screen image of the canvas size, taken after full-screen mode is set; run draws here
      // and paint only copies it.
      buffer = Image.createImage(getWidth(), getHeight());
      graphics_= buffer.getGraphics ();
      // Parsing starts at once on a new thread, which writes buffer and the shape fields while
      // paint reads buffer on the UI thread.
      new Thread(this).start();
    }
    
    /**
     * Функция, вызываемая для отображения формы
     */
    public final void paint(Graphics g) {
      setFullScreenMode(true);
      
      int width = buffer.getWidth();
      int height = buffer.getHeight();
         
      // A fresh transformed copy is made on every paint, so shapes drawn since the last one show
      // up. For 90 and 270 the copy has width and height swapped and is centred on the canvas.
      if (rotation == 0) {buffer_rot = Image.createImage(buffer, 0, 0, width, height, Sprite.TRANS_NONE);}
      if (rotation == 90) {buffer_rot = Image.createImage(buffer, 0, 0, width, height, Sprite.TRANS_ROT90);}
      if (rotation == 180) {buffer_rot = Image.createImage(buffer, 0, 0, width, height, Sprite.TRANS_ROT180);}
      if (rotation == 270) {buffer_rot = Image.createImage(buffer, 0, 0, width, height, Sprite.TRANS_ROT270);}
      if (rotation == -1) {buffer_rot = Image.createImage(buffer, 0, 0, width, height, Sprite.TRANS_MIRROR);}
      
      // White fill first, so screen area that a rotated copy does not cover is blank.
      g.setColor(0xFFFFFF);//white
      g.fillRect(0 , 0, width, height);
      g.drawImage(buffer_rot, width/2, height/2, Graphics.HCENTER | Graphics.VCENTER); 
    }
    
    /**
     * Функция, устанавливающая заданный цвет
     */
    private void applyColor(String color) {
      // Names are checked in turn and #rrggbb is parsed as hex, e.g. "#ff8000" gives 0xff8000. An
      // unknown name, "none" or any other length leaves the colour of graphics_ unchanged.
      if (color.equals("yellow")) graphics_.setColor(255, 255, 0);
      if (color.equals("pink")) graphics_.setColor(255, 192, 203);
      if (color.equals("orange")) graphics_.setColor(255, 165, 0);
      if (color.equals("gold")) graphics_.setColor(255, 215, 0);
      if (color.equals("lime")) graphics_.setColor(0, 255, 0);
      if (color.equals("red")) graphics_.setColor(255, 0, 0);
      if (color.equals("green")) graphics_.setColor(0, 128, 0);
      if (color.equals("blue")) graphics_.setColor(0, 0, 255);
      if (color.equals("black")) graphics_.setColor(0, 0, 0);
      if (color.equals("white")) graphics_.setColor(255, 255, 255);
      if (color.equals("purple")) graphics_.setColor(128, 0, 128);
      if (color.equals("maroon")) graphics_.setColor(128, 0, 0);
      if (color.equals("#0")) graphics_.setColor(0, 0, 0);
      if (color.length() == 7 && color.charAt(0) == '#') {
        String rgb = color.substring(1, 7);
        // Non-hex digits make parseInt throw NumberFormatException, which is not caught here.
        int rgb_int = Integer.parseInt(rgb, 16);
        graphics_.setColor(rgb_int);
       }
    }
    public final void keyPressed(final int i) {
	// Key 9 steps rotation 0, 90, 180, 270, then -1 for mirror, then back to 0. From 270 the else
	// branch gives -1, and from -1 it gives 0.
	if (i == KEY_NUM9) {
	if (rotation>=0 && rotation<270) rotation += 90;
	else {
	if (rotation<0) rotation = 0;
	if (rotation>=270) rotation = -1;
	}
	// Repaint rebuilds buffer_rot with the new transform.
	repaint();
	}
    }
    
    /**
     * Параллельно функции paint, рисует и анализирует SVG файл
     */
    public final void run() {
      setFullScreenMode(true);
      // Only spaces split tokens, so a tag followed by a newline or tab stays joined to it and
      // will not equal the tag names below.
      splitElements(svg," ");
      // Each token is compared with all five tag names. Each matching block parses its own window
      // independently, and the outer loop then goes on to token i+1.
      for(int i=0; i<elements.size(); i++) {
        //окружность
        if(elements.elementAt(i).equals("<circle")) {
          String str="";
          
          int max=elements.size();
          // Window is the tag token plus up to 19 later ones, clipped at the list end; e.g. i=5
          // with 12 tokens joins tokens 5 to 11.
          if (i+shiftWindow < max) {
            max = i+shiftWindow;
          }
          for(int j=i; j<max; j++) {
            str += elements.elementAt(j).toString()+" ";
          }
          
          // Splitting the joined window again gives the same tokens, so attribute j is element
          // i+j.
          splitAttributes(str," ");
  
          // Starts at 1 to skip the "<circle" token; the other shapes start at 0, where the tag
          // token matches no prefix.
          for(int j=1; j<attributes.size(); j++) {
            String attribute = attributes.elementAt(j).toString();
            if(attribute.startsWith("cx=")) {
              // The value lies between the quote after "cx=" and the next quote; e.g. cx="40"
              // gives substring(4,6), which is "40". Units or decimals make parseInt throw.
              int valueEnd = attribute.indexOf('"',4);
              cx = Integer.parseInt(attribute.substring(4,valueEnd));
            }else if(attribute.startsWith("cy=")) {
              int valueEnd = attribute.indexOf('"',4);
              cy = Integer.parseInt(attribute.substring(4,valueEnd));
            }else if(attribute.startsWith("r=")) {
              int valueEnd = attribute.indexOf('"',3);
              r = Integer.parseInt(attribute.substring(3,valueEnd));
            }else if(attribute.startsWith("fill=")) {
              int valueEnd = attribute.indexOf('"',6);
              fillColor = attribute.substring(6,valueEnd);
              // fill="none" turns filling off, unless no stroke is set; any other value turns it
              // on.
              if(fillColor.equals("none")) {
                fill = false;
              }else {
                fill = true;
              }
              applyColor(fillColor);
              
            }else if(attribute.startsWith("stroke=")) {
              int valueEnd = attribute.indexOf('"',8);
              strokeColor = attribute.substring(8,valueEnd);
              stroke = true;
              applyColor(strokeColor);
            }else if(attribute.startsWith("stroke-width=")) {
              int valueEnd = attribute.indexOf('"',14);
              strokeWidth = Integer.parseInt(attribute.substring(14,valueEnd));
            }else if(attribute.startsWith("/>")) {
              // Centre and radius become the bounding box the arc calls use; e.g. cx=50, cy=40,
              // r=10 gives corner 40,30 and side 20.
              int X = cx-r;
              int Y = cy-r;
              int R = r*2;
              
              //если не задана обводка, то заливка применяется всегда
              if (stroke==false) {
                fill = true;
              }
              if (fill==true) {
              //Красим саму окружность
                applyColor(fillColor);
                graphics_.fillArc(X, Y, R, R, 0, 360);
              }
              if (stroke==true) {
              //Красим обводку окружности
                applyColor(strokeColor);
                graphics_.drawArc(X, Y, R, R, 0, 360);
                // Extra rings step inward by one pixel each; e.g. strokeWidth 3 adds rings inset
                // by 1, 2 and 3 beside the first.
                if (strokeWidth>1) {
                  for (int l=1; l<strokeWidth+1; l++)
                  graphics_.drawArc(X+l, Y+l, R-2*l, R-2*l, 0, 360);
                }
              }
              
              //сбрасываем все параметры
              fill = false;
              stroke = false;
              x=0;
              y=0;
              cx=0;
              cy=0;
              r=0;
              rx=0;
              ry=0;
              strokeWidth=0;
              strokeColor="";
              fillColor="";
              // Repainting after each shape lets the screen show drawing progress.
              repaint();      
              attributes.removeAllElements();
              // Leaves the attribute loop for this element; the remaining tokens are then tested
              // as tag names by the outer loop.
              break;
            }
          }
        }
        
        //прямоугольник
        if(elements.elementAt(i).equals("<rect")) {
          String str="";
          int max=elements.size();
          if (i+shiftWindow < max) {
            max = i+shiftWindow;
          }
          for(int j=i; j<max; j++) {
            str += elements.elementAt(j).toString()+" ";
          }
          
          splitAttributes(str," ");
          
          // Separate ifs rather than else-if, but at most one prefix matches a token, e.g. "rx="
          // does not start with "x=" and "stroke-width=" does not start with "stroke=".
          for(int j=0; j<attributes.size(); j++) {
            String attribute = attributes.elementAt(j).toString();
            if(attribute.startsWith("x=")) {
              int valueEnd = attribute.indexOf('"',3);
              x = Integer.parseInt(attribute.substring(3,valueEnd));
            }if(attribute.startsWith("y=")) {
              int valueEnd = attribute.indexOf('"',3);
              y = Integer.parseInt(attribute.substring(3,valueEnd));
            }if(attribute.startsWith("rx=")) {
              int valueEnd = attribute.indexOf('"',4);
              rx = Integer.parseInt(attribute.substring(4,valueEnd));
            }if(attribute.startsWith("ry=")) {
              int valueEnd = attribute.indexOf('"',4);
              ry = Integer.parseInt(attribute.substring(4,valueEnd));
            }if(attribute.startsWith("width=")) {
              int valueEnd = attribute.indexOf('"',7);
              cx = Integer.parseInt(attribute.substring(7,valueEnd));
            }if(attribute.startsWith("height=")) {
              int valueEnd = attribute.indexOf('"',8);
              cy = Integer.parseInt(attribute.substring(8,valueEnd));
            }if(attribute.startsWith("fill=")) {
              int valueEnd = attribute.indexOf('"',6);
              fillColor = attribute.substring(6,valueEnd);
              if(fillColor.equals("none")) {
                fill = false;
              }else {
                fill = true;
              }
              applyColor(fillColor);
            }if(attribute.startsWith("stroke=")) {
              int valueEnd = attribute.indexOf('"',8);
              strokeColor = attribute.substring(8,valueEnd);
              stroke = true;
              applyColor(strokeColor);
            }if(attribute.startsWith("stroke-width=")) {
              int valueEnd = attribute.indexOf('"',14);
              strokeWidth = Integer.parseInt(attribute.substring(14,valueEnd));
            }
            
            if(attribute.startsWith("/>")) {
              //если не задана обводка, то заливка применяется всегда
              if (stroke==false) {
                fill = true;
              }
              if (fill==true) {
              //Красим сам прямоугольник
                applyColor(fillColor);
                // rx and ry are passed as the corner arc width and height; both zero draws square
                // corners.
                graphics_.fillRoundRect(x, y, cx, cy, rx, ry);
              }
              if (stroke==true) {
              //Красим обводку прямоугольника
                applyColor(strokeColor);
                graphics_.drawRoundRect(x, y, cx, cy, rx, ry);
                // Extra outlines are plain rectangles inset one pixel per step, without rounded
                // corners.
                if (strokeWidth>1) {
                  for (int l=1; l<strokeWidth+1; l++)
                  graphics_.drawRect(x+l, y+l, cx-2*l, cy-2*l);
                }
              }
              
              //сбрасываем все параметры
              fill = false;
              stroke = false;
              x=0;
              y=0;
              cx=0;
              cy=0;
              r=0;
              rx=0;
              ry=0;
              strokeWidth=0;
              strokeColor="";
              fillColor="";
              // Attributes are not emptied here; the next splitAttributes call empties the vector
              // first.
              repaint();
              break;
            }
          }
        }
        
        //эллипс
        if(elements.elementAt(i).equals("<ellipse")) {
          String str="";
          
          int max=elements.size();
          if (i+shiftWindow < max) {
            max = i+shiftWindow;
          }
          for(int j=i; j<max; j++) {
            str += elements.elementAt(j).toString()+" ";
          }
          
          splitAttributes(str," ");
  
          for(int j=0; j<attributes.size(); j++) {
            String attribute = attributes.elementAt(j).toString();
            if(attribute.startsWith("cx=")) {
              int valueEnd = attribute.indexOf('"',4);
              cx = Integer.parseInt(attribute.substring(4,valueEnd));
            }if(attribute.startsWith("cy=")) {
              int valueEnd = attribute.indexOf('"',4);
              cy = Integer.parseInt(attribute.substring(4,valueEnd));
            }if(attribute.startsWith("rx=")) {
              int valueEnd = attribute.indexOf('"',4);
              rx = Integer.parseInt(attribute.substring(4,valueEnd));
            }if(attribute.startsWith("ry=")) {
              int valueEnd = attribute.indexOf('"',4);
              ry = Integer.parseInt(attribute.substring(4,valueEnd));
            }if(attribute.startsWith("fill=")) {
              int valueEnd = attribute.indexOf('"',6);
              fillColor = attribute.substring(6,valueEnd);
              if(fillColor.equals("none")) {
                fill = false;
              }else {
                fill = true;
              }
              applyColor(fillColor);
            }if(attribute.startsWith("stroke=")) {
              int valueEnd = attribute.indexOf('"',8);
              strokeColor = attribute.substring(8,valueEnd);
              stroke = true;
              applyColor(strokeColor);
            }if(attribute.startsWith("stroke-width=")) {
              int valueEnd = attribute.indexOf('"',14);
              strokeWidth = Integer.parseInt(attribute.substring(14,valueEnd));
            }            
            if(attribute.startsWith("/>")) {
              // Centre and radii become the bounding box; e.g. cx=60, cy=30, rx=20, ry=10 gives
              // corner 40,20, width 40 and height 20.
              int X = cx-rx;
              int Y = cy-ry;
              int RX = rx*2;
              int RY = ry*2;
              //если не задана обводка, то заливка применяется всегда
              if (stroke==false) {
                fill = true;
              }
              if (fill==true) {
              //Красим сам эллипс
                applyColor(fillColor);
                graphics_.fillArc(X, Y, RX, RY, 0, 360);
              }
              // Ellipses get a single outline whatever strokeWidth is.
              if (stroke==true) {
              //Красим обводку эллипса
                applyColor(strokeColor);
                graphics_.drawArc(X, Y, RX, RY, 0, 360);
              }
              //сбрасываем все параметры
              fill = false;
              stroke = false;
              x=0;
              y=0;
              cx=0;
              cy=0;
              r=0;
              rx=0;
              ry=0;
              strokeWidth=0;
              strokeColor="";
              fillColor="";
              repaint();      
              attributes.removeAllElements();
              break;
            }
          }
        }
        
        //прямая
        if(elements.elementAt(i).equals("<line")) {
          String str="";
          int max=elements.size();
          if (i+shiftWindow < max) {
            max = i+shiftWindow;
          }
          for(int j=i; j<max; j++) {
            str += elements.elementAt(j).toString()+" ";
          }
          
          splitAttributes(str," ");
          for(int j=0; j<attributes.size(); j++) {
            String attribute = attributes.elementAt(j).toString();
            if(attribute.startsWith("x1=")) {
              int valueEnd = attribute.indexOf('"',4);
              // x1,y1 go to x,y and x2,y2 to cx,cy.
              x = Integer.parseInt(attribute.substring(4,valueEnd));
            }if(attribute.startsWith("y1=")) {
              int valueEnd = attribute.indexOf('"',4);
              y = Integer.parseInt(attribute.substring(4,valueEnd));
            }if(attribute.startsWith("x2=")) {
              int valueEnd = attribute.indexOf('"',4);
              cx = Integer.parseInt(attribute.substring(4,valueEnd));
            }if(attribute.startsWith("y2=")) {
              int valueEnd = attribute.indexOf('"',4);
              cy = Integer.parseInt(attribute.substring(4,valueEnd));
            }if(attribute.startsWith("stroke=")) {
              int valueEnd = attribute.indexOf('"',8);
              strokeColor = attribute.substring(8,valueEnd);
              stroke = true;
              applyColor(strokeColor);
            }if(attribute.startsWith("stroke-width=")) {
              int valueEnd = attribute.indexOf('"',14);
              strokeWidth = Integer.parseInt(attribute.substring(14,valueEnd));
            }
            if(attribute.startsWith("/>")) {
              // Lines ignore fill; without a stroke attribute nothing is drawn.
              if (stroke==true) {
                applyColor(strokeColor);
                graphics_.drawLine (x, y, cx, cy);
                if (strokeWidth>1) {
                  // Extra lines are copies shifted diagonally by one pixel per step; e.g.
                  // stroke-width 2 adds copies moved by (1,1) and (2,2).
                  for (int l=1; l<strokeWidth+1; l++) {
                    graphics_.drawLine (x+l, y+l, cx+l, cy+l);
                  }
                }
              }
              //сбрасываем все параметры
              fill = false;
              stroke = false;
              x=0;
              y=0;
              cx=0;
              cy=0;
              r=0;
              rx=0;
              ry=0;
              strokeWidth=0;
              strokeColor="";
              fillColor="";
              repaint();
              break;
            }
          }
        }
        
        //текст
        if(elements.elementAt(i).equals("<text")) {
          String str="";
          int max=elements.size();
          if (i+shiftWindow < max) {
            max = i+shiftWindow;
          }
          for(int j=i; j<max; j++) {
            str += elements.elementAt(j).toString()+" ";
          }
          
          splitAttributes(str," ");
          for(int j=0; j<attributes.size(); j++) {
            String attribute = attributes.elementAt(j).toString();
            if(attribute.startsWith("x=")) {
              int valueEnd = attribute.indexOf('"',3);
              x = Integer.parseInt(attribute.substring(3,valueEnd));
            }if(attribute.startsWith("y=")) {
              int valueEnd = attribute.indexOf('"',3);
              y = Integer.parseInt(attribute.substring(3,valueEnd));
            }if(attribute.startsWith("fill=")) {
              int valueEnd = attribute.indexOf('"',6);
              fillColor = attribute.substring(6,valueEnd);
              if(fillColor.equals("none")) {
                fill = false;
              }else {
                fill = true;
              }
              applyColor(fillColor);
              //текст берется между '>' и '<'; пробелы в тексте разбили его на следующие элементы (атрибут j - это элемент i+j)
              for (int k=i+j+1; attribute.indexOf('<',6) < 0 && k < elements.size(); k++) attribute += " "+elements.elementAt(k);
              // e.g. fill="red">Hi</text> gives tagEnd 10 and textEnd 13, so text is "Hi".
              int tagEnd = attribute.indexOf('>',6);
              int textEnd = attribute.indexOf('<',6);
              text = attribute.substring(tagEnd+1,textEnd);
              if (fill==true) {
                applyColor(fillColor);
                // Small monospace font; the anchor puts the bottom of the text at y.
                Font font = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN, Font.SIZE_SMALL);
                graphics_.setFont(font);
                graphics_.drawString (text, x, y, Graphics.LEFT | Graphics.BOTTOM);
              }
              
              //сбрасываем все параметры
              fill = false;
              stroke = false;
              text = "";
              x=0;
              y=0;
              cx=0;
              cy=0;
              r=0;
              rx=0;
              ry=0;
              strokeColor="";
              fillColor="";
              repaint();    
              break;
            }
          }
        }
      }
   }
   
    /**
     * Функция, разбивающая строку на элементы
     * @param inStr строка элементов
     * @param delimiter разделитель
     */
    private void splitElements(String inStr, String delimiter) {
      // Splits on the first character of delimiter only; runs of it make no empty tokens, e.g. "a
      // b " gives "a" and "b".
      elements.removeAllElements();
      int i=0;
      
      char delim;
      delim = delimiter.charAt(0);
      String tempstr="";
      int strlen = inStr.length();
      char ch;
      while(i < strlen) {
        ch = inStr.charAt(i);
        if(ch == delim) {
          if(tempstr.length() > 0) {
            elements.addElement(tempstr);
            tempstr="";
          }
        }else {
          tempstr += String.valueOf(ch);
        }
        i++;
      }
      
      if(tempstr.length() > 0) {
        elements.addElement(tempstr);
      }
    }
    
    /**
     * Функция, отделяющая атрибуты элемента от самого элемента
     * @param inStr входящая строка
     * @param delimiter разделитель
     */
    private void splitAttributes(String inStr, String delimiter) {
      // Same splitting as splitElements, but into attributes, which are emptied first.
      attributes.removeAllElements();
      int i=0;
      
      char delim;
      delim = delimiter.charAt(0);
      String tempstr="";
      int strlen = inStr.length();
      char ch;
      while(i < strlen) {
        ch = inStr.charAt(i);
        if(ch == delim) {
          if(tempstr.length() > 0) {
            attributes.addElement(tempstr);
            tempstr="";
          }
        }else {
          tempstr += String.valueOf(ch);
        }
        i++;
      }
      
      if(tempstr.length() > 0) {
        attributes.addElement(tempstr);
      }
    }
    
    /**
     * Обработчик команды
     */
    public final void commandAction(final Command c, final Displayable d) {
      // Back asks for garbage collection and shows FtpMid.FileSelect; the drawing thread is not
      // stopped here.
      if (c.equals(back)) {
        System.gc();
        FtpMid.dsp.setCurrent(FtpMid.FileSelect);
      }
    }
  }
}
