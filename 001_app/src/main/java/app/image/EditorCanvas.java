package app.image;

import Main.KeyCodes;
import Main.L;
import Main.P;
import Main.PPM;

import app.cache.MainMenu;

import ui.DrawUtils;
import ui.EffectMenuCanvas;
import ui.Progress;

import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

import app.editor.PixelEditCanvas;

/**
 * Implements Runnable only so that create can start the endless collector loop in run on its own
 * thread.
 */
public class EditorCanvas extends Canvas implements Runnable {
   /**
    * The picture being edited, in image coordinates. Several operations replace it with a fresh
    * copy, and they always reassign G at the same moment so that later drawing reaches the new
    * image.
    */
   public static Image I;
   /**
    * While true, paint shows only the progress bar and returns early. setCurrentBar clears it once
    * the current step reaches the total.
    */
   public boolean BAR = false; //progress bar
   /**
    * Screen position of the image's top-left corner. A cursor position minus this offset is the
    * image pixel under it. Edge scrolling in paint moves it in steps of 25, so it can become
    * negative.
    */
   private int offsetX = 0;
   private int offsetY = 0;
   /**
    * Holds RgbTriple entries whose x and y are image coordinates. Tool 20 toggles them, and paint
    * draws each one as a full-width and a full-height dotted line.
    */
   private Vector shapes = new Vector(); //guide lines (position and color)

   /**
    * Zoom panel image, rebuilt on every paint while zoomStep is at least 2.
    */
   private Image preview;
   /**
    * The panel magnifies a square of zm/zoomStep image pixels up to zm screen pixels, so 1 turns
    * the panel off and larger values zoom in further. Keys cycle it through 1..9.
    */
   private int zoomStep = 1; //zoom step
   /**
    * Side of the zoom panel in screen pixels. create sets it from P.zm, or to a third of the
    * screen width when P.zm holds -1991.
    */
   public static int zm = 80;
   /**
    * Graphics of I. Every committed edit is drawn through it, so it must always belong to the
    * current I.
    */
   public static Graphics G;


   /**
    * Set by keyRepeated and cleared by keyReleased. While a flag is set, paint moves the cursor on
    * every frame, which gives continuous motion.
    */
   private boolean upHeld, downHeld, leftHeld, rightHeld;
   /**
    * The menu bar hides 5000 ms after this time.
    */
   private long menuOpenedTime;
   private long lastMenuTime;
   /**
    * Time the # key was pressed. paint turns command mode off once more than 1000 ms have passed.
    */
   private long keyPressTime;
   private long nowTime;

   /**
    * Side of the square that tool 11 filters. For that tool it is also used as the cursor size.
    */
   public static int blur = 5;
   public static int cellsize = 5;
   public static byte gradh = 0; //Gradient style
   /**
    * Index into the table of effect numbers in the filter branch of Compare.
    */
   public static int efctr = 0;
   public static int brsmode = 0; //brush mode: 0 pixel, otherwise brush matrix
   /**
    * Brush matrix, indexed [x][y]. Each entry equal to 1 stamps a P.lw-sized square at that cell.
    */
   public static byte[][] brsmtx;

   /**
    * Corner arc size for the rectangle tools, where 0 gives sharp corners. aarc and abrc are the
    * arc angle and start angle passed to the arc and oval calls.
    */
   public static int rrect = 0;
   public static int aarc = 360;
   public static int abrc = 0;
   public static int rasp = 20; //number of random dots
   //warp zoom strength
   public static int wZ = 13;

   /**
    * When true, the zoom marker and the dot cursor use P.curcolor instead of red.
    */
   public static boolean crc = false;
   /**
    * Selects colorfloodfill (true) or colorbgmfill (false) for the fill tool.
    */
   public static boolean fillmode = true;
   /**
    * When set while the menu bar is visible, paint switches the display to the tool list instead
    * of drawing the soft bar.
    */
   public static boolean bMenu = false;
   private boolean menuVisible = false;

   private int hueAngle = 0;
   private boolean commandMode = false; //command mode status (true after # pressed)

   // Instrument list
   public String[] instrum = {L.str[L.point], L.str[L.line], L.str[L.polyline], L.str[L.brush], L.str[L.rect], L.str[L.frect], L.str[L.ell], L.str[L.fell],
           L.str[L.tri], L.str[L.ftri], L.str[L.fill], L.str[L.efctr], L.str[L.colpic], L.str[L.spray], L.str[L.grad], L.str[L.text], L.str[L.sel], L.str[L.scal], L.str[L.cells],
           L.str[L.bezier], L.str[L.labels], L.str[L.lens]};


   /**
    * The position in this list is the mode index passed to ImageBlender.combineImages when
    * pasting. Keys 1 and 3 step through it with wraparound while pasting.
    */
   private String[] blendModes = {"REPLACE", "NORMAL", "MIN", "MAX", "ADD", "SUBTRACT", "DIFFERENCE", "MULTIPLY", "HUE", "SATURATION", "VALUE", "COLOR", "SCREEN", "AVERAGE", "OVERLAY", "CLEAR", "EXCHANGE", "DISSOLVE", "DST_IN"};
   private int blendIndex = 0;

   /**
    * Selects both the branch in Compare and the preview in prevInstr. Values 0..21 also index
    * instrum for the on-screen label.
    */
   public static byte inst = 0; //current instrument
   /**
    * Clipboard placement mode. 1 and 3 place the current clip as it is, and 2 blends it with
    * blendModes[blendIndex]. While set together with chaspressed, it takes precedence over inst in
    * Compare.
    */
   public static byte cinst = 0;

   private byte stepSmall = 1; //step for single key presses
   /**
    * paint overwrites this on every frame: 1 while a shape is pending, 2 otherwise.
    */
   private byte stepSize = 2; //step for held keys
   /**
    * Cursor shape: 0 a cross, 1 a single pixel, 2 a circle, 3 a square.
    */
   public static byte curmode = 0;
   /**
    * Primary ARGB drawing colour. rgb2 is the secondary colour that Clear uses and that gradients,
    * cells and colour replacement take as their second colour.
    */
   public static int rgb1 = 0xff000000;
   public static int rgb2 = 0xffffffff;

   public static byte StrokeStyle = 0; //0 SOLID 1 DOTTED


   /**
    * True between the first and the final press of a multi-press tool. While it is set, paint
    * draws the live preview, uses the finer step and prefixes the label with "+".
    */
   public boolean haspressed = false;
   /**
    * While set, paint previews the current clip at the cursor, and the next Compare places it and
    * clears the flag.
    */
   public static boolean chaspressed = false;
   //Triangle
   public boolean secondStep = false;

   /**
    * First triangle vertex, in image coordinates.
    */
   private int anchorX, anchorY; // triangle anchor X,anchor Y

   private int canvasWidth, canvasHeight;
   /**
    * Image width and height. openImage updates them when a new picture is loaded.
    */
   public static int srcX, srcY;
   private int cursorX = 10;
   private int cursorY = 10;
   public static byte dcur = 4; //cursor size
   /**
    * Image coordinates of a tool's first press. The Bound and Edge helpers span from this point to
    * the cursor.
    */
   private int startX, startY; // starting coordinates for shapes

   /**
    * Undo snapshots, with ist as the next slot to write. undo() fills the slots and the Clear key
    * steps back through them.
    */
   public static Image[] isteps;
   public static int ist = 0;


   /**
    * Up to nine stored clips. bufID counts the filled slots, so the current clip is buf[bufID -
    * 1].
    */
   public static Image[] buf = new Image[9];
   /**
    * Current selection image, valid while mark is true. The select tool, MarkAll and OpenBuffer
    * set it.
    */
   public static Image tbuf;
   /**
    * Region captured by free transformation between its second and third press.
    */
   public static Image tmp;
   public static boolean mark = false;
   /**
    * Set once a clip has been stored. Command mode key 5 needs it to open the paste editor.
    */
   public static boolean copy = false;
   public static byte bufID = 0;
   /**
    * Adjusted by keys 1 and 3 while cinst is 3, wrapping within 0..255.
    */
   public static short alphapaste = 255;
   /**
    * The four Bezier points in image coordinates. polyCount is how many have been collected.
    */
   private int[] polyX = new int[4]; // Bezier control point X
   private int[] polyY = new int[4]; // Bezier control point Y
   private int polyCount = 0;


   /**
    * Allocates a blank image of the requested size and takes its Graphics. When undo is enabled,
    * slot 0 of isteps refers to this same image. For example, a 240-pixel-wide screen with P.zm at
    * -1991 gives a zoom panel of 80.
    */
   public void create(int srcx, int srcy) {
      this.setFullScreenMode(true); //fullscreen enabled
      I = Image.createImage(srcx, srcy);
      G = I.getGraphics(); //get image graphics

      //Undo
      if (P.isUndo) {
         isteps = new Image[P.undo];
         isteps[0] = I;
      }
      G.setColor(rgb1);
      canvasWidth = this.getWidth();
      canvasHeight = this.getHeight();
      if (P.zm == -1991) {
         zm = canvasWidth / 3;
      } else {
         zm = P.zm;
      }
      srcX = srcx;
      srcY = srcy;
      // Starts run, which loops forever and never ends the thread.
      new Thread(this).start();  //thread for garbage collector


   }


   /**
    * For example, with Progress.all at 10, a call with 3 keeps the bar, while a call with 10 hides
    * it so that the next paint shows the image again.
    */
   public void setCurrentBar(int curbar) {
      Progress.current = curbar;
      if (curbar >= Progress.all) {
         BAR = false;
      }
      repaint();
   }


   public void paint(Graphics g) { //draw operation
      setFullScreenMode(true);
      // The whole canvas is repainted on every frame, so the backdrop is cleared first.
      g.setColor(0xafafaf);
      g.fillRect(0, 0, canvasWidth, canvasHeight);

      if (BAR) {
         ui.DrawUtils.drawProgressBar(g, Progress.current, Progress.all, Progress.str);
         return;
      }

      g.setColor(0x0);
      // The frame sits one pixel outside the image on every side, so it is srcX+2 wide.
      g.drawRect(offsetX - 1, offsetY - 1, srcX + 1, srcY + 1);
      g.drawImage(I, offsetX, offsetY, Graphics.TOP | Graphics.LEFT);

      // A finer step while a shape is pending gives more precise placement of its end point.
      if (this.haspressed) {
         stepSize = 1; //smaller step size
      } else {
         stepSize = 2; //larger step size for faster movement
      }

      // The range test checks the cursor before it moves, so a step can leave it just outside
      // 0..height. The edge scrolling below then pulls it back.
      if (this.upHeld) {
         if (cursorY >= 0 && cursorY <= canvasHeight) {
            cursorY -= stepSize;
         }
      }
      if (this.downHeld) {
         if (cursorY >= 0 && cursorY <= canvasHeight) {
            cursorY += stepSize;
         }
      }
      if (this.leftHeld) {
         if (cursorX >= 0 && cursorX <= canvasWidth) {
            cursorX -= stepSize;
         }
      }
      if (this.rightHeld) {
         if (cursorX >= 0 && cursorX <= canvasWidth) {
            cursorX += stepSize;
         }
      }

      // Within 10 pixels of an edge, the image and the cursor both move by 25, so the image pixel
      // under the cursor stays the same. For example, cursorX 232 on a 240-wide screen becomes 207
      // while offsetX drops by 25.
      if (cursorX > canvasWidth - 10) {
         offsetX -= 25;
         cursorX -= 25;
      }
      if (cursorX < 10) {
         offsetX += 25;
         cursorX += 25;
      }
      if (cursorY > canvasHeight - 10) {
         offsetY -= 25;
         cursorY -= 25;
      }
      if (cursorY < 10) {
         offsetY += 25;
         cursorY += 25;
      }

      // Previews are drawn after the image and before the cursor, so the cursor stays on top.
      if (haspressed) {
         prevInstr(g);
      }
      if (chaspressed) {
         prevCInstr(g);
      }

      // The filter tool sizes the cursor to the blur square, so the cursor shows the area that
      // will be filtered.
      if (inst != 11) {
         drawCursor(g, dcur);
      } else {
         drawCursor(g, blur);
      }


      // Guides are stored in image coordinates and shifted by the offset here, so they scroll with
      // the image.
      if (!shapes.isEmpty()) {
         for (int i = 0; i < shapes.size(); i++) {
            g.setStrokeStyle(Graphics.DOTTED);
            RgbTriple guide = (RgbTriple) shapes.elementAt(i);
            g.setColor(guide.color);
            g.drawLine(0, guide.y + offsetY, canvasWidth, guide.y + offsetY);
            g.drawLine(guide.x + offsetX, 0, guide.x + offsetX, canvasHeight);
            g.setStrokeStyle(Graphics.SOLID);
         }
      }

      //image zoom
      if (zoomStep >= 2) {
         try {

            // Calculate the drawing position for the zoom preview on the canvas. The zoom should be centered
            // at the cursor but still be visible in the window. Therefore, the topleft of the zoom is
            // bounded to always be within the image.
            int zoomtlx = Math.min(Math.max(cursorX - offsetX - (zm / 2 / zoomStep), 0), srcX - zm / zoomStep);
            // For example, with zm 80 and zoomStep 4 the region is 20 pixels wide. The cursor's
            // image x minus 10 is clamped into 0..srcX-20, so image x 5 gives a left edge of 0.
            int zoomtly = Math.min(Math.max(cursorY - offsetY - (zm / 2 / zoomStep), 0), srcY - zm / zoomStep);

            // Create the zoom (or recreate with larger zoomStep if that fails).
            try {
               preview = Image.createImage(I, zoomtlx,
                       zoomtly, zm / zoomStep, zm / zoomStep, Sprite.TRANS_NONE);
            } catch (Exception ex) {
               try {
                  // The increased zoomStep stays in place for later frames as well.
                  zoomStep += 4; // retry with a smaller region
                  preview = Image.createImage(I, zoomtlx,
                          zoomtly, zm / zoomStep, zm / zoomStep, Sprite.TRANS_NONE);
               } catch (Exception e2) {
                  // Last resort: a blank zm square, so the drawing code below still has an image
                  // with a size.
                  preview = Image.createImage(zm, zm);
               }
            }

            int color = 0xffff0000;

            if (crc) {
               color = 0xff000000 | P.curcolor;
            }

            // Mark the pixel under the cursor on the zoom image.
            if (cursorX - offsetX >= 0 && cursorX - offsetX < srcX && cursorY - offsetY >= 0 && cursorY - offsetY < srcY) {
               preview = ImageUtils.changePixel(preview, cursorX - offsetX - (zoomtlx + (zm / zoomStep)), preview.getHeight() - Math.abs((cursorY - offsetY + 1 - (zoomtly + (zm / zoomStep)))), color);
            }


            preview = ImageUtils.Resize(preview, zm, zm);
            // The second argument maps P.az from 0..100 onto -255..0. For example, 100 gives 0 and
            // 50 gives 127-255 = -128.
            preview = ImageUtils.change(preview, 0, P.az * 255 / 100 - 255);
         } catch (Exception e) {
            e.printStackTrace();

            // Create a new empty image to show. Further operations on preview are allowed
            // as the image has size anyway.
            preview = Image.createImage(zm, zm);
         }

         // Draw a preview border and draw the preview.
         g.setColor(rgb1);
         // The border sits one pixel outside the panel, which is right-aligned just below the
         // soft-bar height.
         g.drawRect(canvasWidth - 1 - preview.getWidth(), DrawUtils.getSoftBarHeight() - 1, preview.getWidth() + 2, preview.getHeight() + 2);
         g.drawImage(preview, canvasWidth, DrawUtils.getSoftBarHeight(), Graphics.RIGHT | Graphics.TOP);
      }

      nowTime = System.currentTimeMillis();
      int elapsed = (int) (nowTime - keyPressTime);

      if (elapsed > 1000) {
         commandMode = false;
      }

      if (menuVisible) {
         if (bMenu) {
            // While bMenu stays set, each paint makes the tool list current instead of drawing the
            // soft bar.
            PPM.dsp.setCurrent(new EffectMenuCanvas(PPM.midlet.ins, instrum, 1));
         } else {
            DrawUtils.drawSoftBar(g, L.str[L.tools], L.str[L.menu]);
            lastMenuTime = System.currentTimeMillis();
            int elapsedMenu = (int) (lastMenuTime - menuOpenedTime);
            // The bar hides once 5 seconds have passed since menuOpenedTime.
            if (elapsedMenu > 5000) {
               menuVisible = false;
            }
         }
      }
      int off = 0;
      // The label is nudged by one pixel when P.BOC is set.
      if (P.BOC) {
         off = 1;
      }
      // The label shows the blend mode while pasting, the tool name with "+" while a shape is
      // pending, and the plain tool name otherwise.
      if (cinst == 2) {
         ui.DrawUtils.drawSTRBar(g, blendModes[blendIndex], cursorX - offsetX + off, cursorY - offsetY + off);
      } else if (haspressed) {
         ui.DrawUtils.drawSTRBar(g, "+" + instrum[inst], cursorX - offsetX + off, cursorY - offsetY + off);
      } else {

         ui.DrawUtils.drawSTRBar(g, instrum[inst], cursorX - offsetX + off, cursorY - offsetY + off);
      }
      // Requesting another repaint at the end keeps the redraw loop running, and that loop drives
      // held-key motion and the timeouts.
      repaint();
   }


   /**
    * The parameter shadows the static field of the same name, and every call here passes that
    * field. Each tool's pending branch comes before its start branch, so one press either stores a
    * point or completes the shape.
    */
   public void Compare(int inst) {
      // Resets G so that every drawing below starts with the primary colour and the chosen stroke
      // style.
      G.setColor(rgb1);
      G.setStrokeStyle(StrokeStyle);
      // Modes 1 and 3 both draw the current clip unblended at the cursor's image position, and
      // placing it ends clipboard mode.
      if (cinst == 1 && chaspressed) { //hold copy;
         undo();
         G.drawImage(buf[bufID - 1], cursorX - offsetX, cursorY - offsetY, Graphics.TOP | Graphics.LEFT);
         cinst = 0;
         chaspressed = false;
      } else if (cinst == 2 && chaspressed) { //paste
         undo();


         try {

            // Takes the image area the clip will cover, blends the clip onto it and draws the
            // result back. If that area runs past the image edge, createImage throws and the catch
            // draws the clip through changecolor instead.
            Image tmpbuf = Image.createImage(I, cursorX - offsetX, cursorY - offsetY, buf[bufID - 1].getWidth(), buf[bufID - 1].getHeight(), Sprite.TRANS_NONE);
            ImageBlender blender = new ImageBlender();

            tmpbuf = blender.combineImages(tmpbuf, buf[bufID - 1], blendIndex);

            G.drawImage(tmpbuf, cursorX - offsetX, cursorY - offsetY, Graphics.TOP | Graphics.LEFT);
         } catch (Exception e) {
            G.drawImage(ImageUtils.changecolor(buf[bufID - 1], rgb1, rgb2), cursorX - offsetX, cursorY - offsetY, Graphics.TOP | Graphics.LEFT);
         }
         cinst = 0;
         chaspressed = false;
      }
      else if (cinst == 3 && chaspressed) { //hold copy;
         undo();
         G.drawImage(buf[bufID - 1], cursorX - offsetX, cursorY - offsetY, Graphics.TOP | Graphics.LEFT);
         cinst = 0;
         chaspressed = false;
      }
      else if (inst == 0) { //pen
         // The pen always stamps solid, whatever StrokeStyle is set, and restores the style
         // afterwards.
         G.setStrokeStyle(Graphics.SOLID);
         undo();
         if (brsmode == 0) {
            drawPixel();
         } else {
            drawBrushStamp();
         }
         G.setStrokeStyle(StrokeStyle);
      }

      else if (inst == 1 && haspressed) { //line
         undo();
         // ImageUtils.checkAlpha on rgb1 chooses between the drawAStrokeLine call, which takes the
         // colour, and drawStrokeLine.
         if (ImageUtils.checkAlpha(new int[]{rgb1})) {
            ImageUtils.drawAStrokeLine(G, startX, startY, cursorX - offsetX, cursorY - offsetY, P.lw, rgb1);
         } else {
            ImageUtils.drawStrokeLine(G, startX, startY, cursorX - offsetX, cursorY - offsetY, P.lw);
         }
         haspressed = false;
      } else if (inst == 1 && !haspressed) {
         startX = cursorX - offsetX;
         startY = cursorY - offsetY;
         haspressed = true;
      }

      else if (inst == 2) { //pencil
         if (haspressed) {
            undo();
            if (ImageUtils.checkAlpha(new int[]{rgb1})) {
               ImageUtils.drawAStrokeLine(G, startX, startY, cursorX - offsetX, cursorY - offsetY, P.lw, rgb1);
            } else {
               ImageUtils.drawStrokeLine(G, startX, startY, cursorX - offsetX, cursorY - offsetY, P.lw);
            }
            haspressed = true;
            startX = cursorX - offsetX;
            startY = cursorY - offsetY;
         } else {
            startX = cursorX - offsetX;
            startY = cursorY - offsetY;
            haspressed = true;
         }
      }

      else if (inst == 3) { //hold brush
         // The snapshot is taken only when the brush is switched on. While it is on, prevInstr
         // stamps into G on every frame, so the whole stroke forms one undo step.
         if (!haspressed) {
            undo();
         }
         haspressed = !haspressed;
      }

      else if (inst == 4 && haspressed) { //empty rect
         undo();
         if (rrect == 0) {
            // The Bound helpers normalise the rectangle, so any corner can come first. For
            // example, start (30,40) and cursor (10,50) give left 10, top 40, width 20 and height
            // 10.
            G.drawRect(leftBound(), topBound(), rightBound() - leftBound(), bottomBound() - topBound());
         } else {
            G.drawRoundRect(leftBound(), topBound(), rightBound() - leftBound(), bottomBound() - topBound(), rrect, rrect);
         }
         haspressed = false;
      } else if (inst == 4 && !haspressed) {
         startX = cursorX - offsetX;
         startY = cursorY - offsetY;
         haspressed = true;
      }
      else if (inst == 5 && haspressed) { //filled rect
         undo();
         if (rrect == 0) {
            G.fillRect(leftBound(), topBound(), rightBound() - leftBound(), bottomBound() - topBound());
         } else {
            G.fillRoundRect(leftBound(), topBound(), rightBound() - leftBound(), bottomBound() - topBound(), rrect, rrect);
         }
         haspressed = false;
      } else if (inst == 5 && !haspressed) {
         startX = cursorX - offsetX;
         startY = cursorY - offsetY;
         haspressed = true;
      }

      else if (inst == 6 && haspressed) { //empty arc
         undo();

         // Draws the outline arc of the box with start angle abrc and extent aarc, at stroke width
         // P.lw.
         ImageUtils.drawStrokeOval(G, leftBound(), topBound(), rightBound() - leftBound(), bottomBound() - topBound(), abrc, aarc, P.lw);
         haspressed = false;
      } else if (inst == 6 && !haspressed) {
         startX = cursorX - offsetX;
         startY = cursorY - offsetY;
         haspressed = true;
      }

      else if (inst == 7 && haspressed) { //filled arc
         undo();
         G.fillArc(leftBound(), topBound(), rightBound() - leftBound(), bottomBound() - topBound(), abrc, aarc);
         haspressed = false;
      } else if (inst == 7 && !haspressed) {
         startX = cursorX - offsetX;
         startY = cursorY - offsetY;
         haspressed = true;
      }

      else if (inst == 8 && haspressed && secondStep) { //empty triangle
         undo();
         ImageUtils.drawStrokeLine(G, anchorX, anchorY, startX, startY, P.lw);
         ImageUtils.drawStrokeLine(G, startX, startY, cursorX - offsetX, cursorY - offsetY, P.lw);
         ImageUtils.drawStrokeLine(G, cursorX - offsetX, cursorY - offsetY, anchorX, anchorY, P.lw);
         secondStep = false;
         haspressed = false;
      } else if (inst == 8 && !haspressed && !secondStep) {
         anchorX = cursorX - offsetX;
         anchorY = cursorY - offsetY;
         haspressed = true;
      } else if (inst == 8 && haspressed && !secondStep) {
         startX = cursorX - offsetX;
         startY = cursorY - offsetY;
         secondStep = true;
      }

      else if (inst == 9 && haspressed && secondStep) { //filled triangle
         undo();
         G.fillTriangle(anchorX, anchorY, startX, startY, cursorX - offsetX, cursorY - offsetY);
         secondStep = false;
         haspressed = false;
      } else if (inst == 9 && !haspressed && !secondStep) {
         anchorX = cursorX - offsetX;
         anchorY = cursorY - offsetY;
         haspressed = true;
      } else if (inst == 9 && haspressed && !secondStep) {
         startX = cursorX - offsetX;
         startY = cursorY - offsetY;
         secondStep = true;
      }

      else if (inst == 10) { //fill

         undo();
         Image canvasImage;

         if (fillmode) {
            canvasImage = ImageUtils.colorfloodfill(I, cursorX - offsetX, cursorY - offsetY, 0, rgb1, -1991);
         } else {
            canvasImage = ImageUtils.colorbgmfill(I, cursorX - offsetX, cursorY - offsetY, rgb1, rgb2);
         }
         Image nt = Image.createImage(canvasImage.getWidth(), canvasImage.getHeight());
         G = nt.getGraphics();
         G.drawImage(canvasImage, 0, 0, Graphics.TOP | Graphics.LEFT);
         I = nt;
      }
      else if (inst == 11) { //filters
         undo();
         // Clamps the blur square inside the image. For example, with blur 5 and image x 1 the
         // left edge is max(-1,0) = 0, and with srcX 100 and x 99 it is min(97,95) = 95.
         int tlx = Math.min(Math.max(cursorX - offsetX - (blur / 2), 0), srcX - blur);
         int tly = Math.min(Math.max(cursorY - offsetY - (blur / 2), 0), srcY - blur);
         // Crops the source square, copies the whole image into nt, and later draws the filtered
         // square over that copy.
         Image src = Image.createImage(I, tlx, tly, blur, blur, Sprite.TRANS_NONE);
         Image nt = Image.createImage(I.getWidth(), I.getHeight());
         G = nt.getGraphics();
         G.drawImage(I, 0, 0, Graphics.TOP | Graphics.LEFT);
         // effect numbers (1-based) offered in the effect list
         byte[] values = {1, 2, 3, 4, 5, 6, 7, 8, 9, 12, 15, 17, 18, 19, 20, 21, 24, 25, 26, 27, 28, 29, 30, 31, 32, 34};
         // efctr indexes the list and the stored numbers are 1-based. Entry 10 (12) becomes effect
         // 11. Each effect in the list has a branch below.
         int effect = values[efctr] - 1;
         Image filtered = null;
         ImageFilter filter = new ImageFilter(src);
         // The tests are independent rather than chained, and each effect number matches at most
         // one of them. For example, efctr 17 reads 25, giving effect 24 and initMatrix(0).
         if (effect < 10) {
            filtered = filter.int2img(filter.effect(effect));
         }
         if (effect == 11) {
            filtered = filter.int2img(filter.effect(0, 127));
         }
         if (effect == 14) {
            filtered = filter.int2img(filter.effect(3, 127));
         }
         if (effect == 16) {
            filtered = filter.int2img(filter.rotate(90));
         }
         if (effect == 17) {
            filtered = filter.int2img(filter.effect(11));
         }
         if (effect == 18) {
            filtered = filter.int2img(filter.effect(12));
         }
         if (effect == 19) {
            filtered = filter.int2img(filter.EdgeDetection2());
         }
         if (effect == 20) {
            filtered = filter.int2img(filter.Oil());
         }
         if (effect == 23) {
            filtered = filter.int2img(filter.initMatrix((byte) 1));
         }
         if (effect == 24) {
            filtered = filter.int2img(filter.initMatrix((byte) 0));
         }
         if (effect == 25) {
            filtered = ImageUtils.Quantize(src, 32);
         }
         if (effect == 26) {
            filtered = Dither.toDither(src);
         }
         if (effect == 27) {
            filtered = filter.int2img(filter.Smooth(1));
         }
         if (effect >= 28 && effect <= 31) {
            // Effects 28..31 pass 0..3, so effect 29 uses box variant 1.
            filtered = filter.int2img(filter.initBox3x3((byte) (effect - 28)));
         }
         if (effect == 33) {
            filtered = filter.int2img(filter.hsb(30, 'H'));
         }
         // The filtered square goes back at the same clamped corner it was cut from.
         G.drawImage(filtered, tlx, tly, Graphics.TOP | Graphics.LEFT);
         I = nt;
      }
      else if (inst == 12) { //color picker
         pickColor();
      }

      else if (inst == 13) { //random dot draw
         undo();
         Random rand = new Random();
         for (int i = 0; i < rasp; i++) {
            // Remainder and division bind left to right, and the Java remainder keeps the sign of
            // the dividend. With dcur 4 the remainder lies in -3..3, so each offset lies in -1..1.
            int rx = (rand.nextInt() % dcur / 2);
            int ry = (rand.nextInt() % dcur / 2);
            if (brsmode == 0) {
               if (ImageUtils.checkAlpha(new int[]{rgb1})) {
                  ImageUtils.drawLine(rgb1, cursorX - offsetX + rx, cursorY - offsetY + ry, cursorX - offsetX + rx, cursorY - offsetY + ry, G);
               } else {
                  G.drawLine(cursorX - offsetX + rx, cursorY - offsetY + ry, cursorX - offsetX + rx, cursorY - offsetY + ry);
               }
            } else {
               for (int x1 = 0; x1 < brsmtx.length; x1++) {
                  for (int y1 = 0; y1 < brsmtx[0].length; y1++) {
                     if (brsmtx[x1][y1] == 1) {
                        if (ImageUtils.checkAlpha(new int[]{rgb1})) {
                           ImageUtils.drawRGBrect(G, rgb1, cursorX - offsetX + x1 * P.lw + rx, cursorY - offsetY + y1 * P.lw + ry, P.lw, P.lw);
                        } else {
                           G.fillRect(cursorX - offsetX + x1 * P.lw + rx, cursorY - offsetY + y1 * P.lw + ry, P.lw, P.lw);
                        }
                     }
                  }
               }
            }
         }
      }
      else if (inst == 14 && haspressed) { //gradient
         undo();
         int[] colors;
         // Multicolour mode uses the first P.multicolors entries of P.multicolor. Otherwise the
         // gradient runs from rgb1 to rgb2.
         if (P.multicolormode) {
            colors = new int[P.multicolors];
            System.arraycopy(P.multicolor, 0, colors, 0, P.multicolors);
         } else {
            colors = new int[]{rgb1, rgb2};
         }
         // A gradh value outside 0..8 draws nothing, but the press still ends the shape.
         if (gradh == 0) { //horizontal
            ImageUtils.drawHGradient(G, colors, leftBound(), topBound(), rightBound() - leftBound(), bottomBound() - topBound());
         } else if (gradh == 1) { //vertical
            ImageUtils.drawVGradient(G, colors, leftBound(), topBound(), rightBound() - leftBound(), bottomBound() - topBound());
         } else if (gradh == 2) { // round
            ImageUtils.drawRoundGradient(G, colors, leftBound(), topBound(), rightBound() - leftBound(), bottomBound() - topBound());
         } else if (gradh == 3) { // rect
            ImageUtils.drawRectGradient(G, colors, leftBound(), topBound(), rightBound() - leftBound(), bottomBound() - topBound());
         } else if (gradh == 4) { // light
            ImageUtils.drawLightGradient(G, colors, leftBound(), topBound(), rightBound() - leftBound(), bottomBound() - topBound());
         } else if (gradh == 5) {
            ImageUtils.drawRadHIOIGradient(G, colors, leftBound(), topBound(), rightBound() - leftBound(), bottomBound() - topBound());
         } else if (gradh == 6) {
            ImageUtils.drawRadVIOIGradient(G, colors, leftBound(), topBound(), rightBound() - leftBound(), bottomBound() - topBound());
         } else if (gradh == 7) {
            ImageUtils.drawHIOIGradient(G, colors, leftBound(), topBound(), rightBound() - leftBound(), bottomBound() - topBound());
         } else if (gradh == 8) {
            ImageUtils.drawVIOIGradient(G, colors, leftBound(), topBound(), rightBound() - leftBound(), bottomBound() - topBound());
         }

         haspressed = false;
      } else if (inst == 14 && !haspressed) {
         startX = cursorX - offsetX;
         startY = cursorY - offsetY;
         haspressed = true;
      }

      else if (inst == 15 && haspressed) { //text
         undo();
         if (P.deffont) {
            G.setFont(P.fnt);
            G.drawString(P.texttool, cursorX - offsetX, cursorY - offsetY, Graphics.TOP | Graphics.LEFT);
         } else {
            P.font.SetColor(rgb1);
            P.font.DrawText(G, cursorX - offsetX, cursorY - offsetY, P.texttool);
         }

         haspressed = false;
      } else if (inst == 15 && !haspressed) {
         new FontSettingsForm();
         haspressed = true;
      }

      else if (inst == 16 && haspressed) { // select
         P.snx = leftBound();
         P.skx = rightBound();
         P.sny = topBound();
         P.sky = bottomBound();
         if (P.snx < 0) {
            P.snx = 0;
         }
         if (P.sny < 0) {
            P.sny = 0;
         }
         if (P.skx >= srcX) {
            P.skx = srcX - 1;
         }
         if (P.sky >= srcY) {
            P.sky = srcY - 1;
         }
         try {
            mark = true;
            tbuf = Image.createImage(I, P.snx, P.sny, P.skx - P.snx + 1, P.sky - P.sny + 1, Sprite.TRANS_NONE);
         } catch (Exception e) {
            tbuf = null;
            mark = false;
         }
         haspressed = false;
      } else if (inst == 16 && !haspressed) {
         startX = cursorX - offsetX;
         // The scroll offset at the first press is kept in P.six and P.siy along with the start
         // point.
         P.six = offsetX;
         startY = cursorY - offsetY;
         P.siy = offsetY;
         haspressed = true;
      }

      else if (inst == 17 && haspressed && secondStep) { //free transformation
         undo();
         G.drawImage(ImageUtils.Resize(tmp, rightBound() - leftBound(), bottomBound() - topBound()), leftBound(), topBound(), Graphics.TOP | Graphics.LEFT);
         tmp = null;
         secondStep = false;
         haspressed = false;
      } else if (inst == 17 && haspressed && !secondStep) {
         // The second press copies the inclusive rectangle into tmp. If the copy fails, the whole
         // tool resets.
         try {
            secondStep = true;
            tmp = Image.createImage(I, leftBound(), topBound(), rightBound() - leftBound() + 1, bottomBound() - topBound() + 1, Sprite.TRANS_NONE);
            secondStep = true;
         } catch (Exception ex) {
            tmp = null;
            secondStep = false;
            haspressed = false;
         }
      } else if (inst == 17 && !haspressed && !secondStep) {
         startX = cursorX - offsetX;
         startY = cursorY - offsetY;
         haspressed = true;
      }

      else if (inst == 18 && haspressed) { //cell
         undo();
         ImageUtils.drawCells(G, leftBound(), topBound(), rightBound() - leftBound(), bottomBound() - topBound(), cellsize, new int[]{rgb1, rgb2});
         haspressed = false;
      } else if (inst == 18 && !haspressed) {
         startX = cursorX - offsetX;
         startY = cursorY - offsetY;
         haspressed = true;
      }

      else if (inst == 19 && haspressed && polyCount == 3) { // bezier curve
         undo();
         polyX[polyCount] = cursorX - offsetX;
         polyY[polyCount] = cursorY - offsetY;
         ImageUtils.drawBezierCurve(G, polyX, polyY);
         polyCount = 0;
         haspressed = false;
      } else if (inst == 19 && haspressed && polyCount < 3) {
         if (polyCount < 4) {
            polyX[polyCount] = cursorX - offsetX;
            polyY[polyCount] = cursorY - offsetY;
            polyCount++;
         }
      } else if (inst == 19 && !haspressed) {
         polyCount = 0; // a new curve: Back or another tool may have left points of the last one
         polyX[polyCount] = cursorX - offsetX;
         polyY[polyCount] = cursorY - offsetY;
         polyCount++;
         haspressed = true;
      }

      else if (inst == 20) { //guide lines: toggle a guide at the cursor
         RgbTriple guide = new RgbTriple(this);
         guide.x = cursorX - offsetX;
         guide.y = cursorY - offsetY;
         guide.color = rgb1;
         // A guide at exactly the same image point is removed instead of added, so pressing twice
         // on one spot clears it. Only the first match is removed.
         if (!shapes.isEmpty()) {
            boolean beAdded = true;
            for (int i = 0; i < shapes.size(); i++) {
               RgbTriple existing = (RgbTriple) shapes.elementAt(i);
               if (existing.x == guide.x && existing.y == guide.y) {
                  shapes.removeElementAt(i);
                  beAdded = false;
                  break;
               }
            }
            if (beAdded) {
               shapes.addElement(guide);
            }
         } else {
            shapes.addElement(guide);
         }
      }

      else if (inst == 21 && haspressed) { //warp zoom
         undo();
         // The filter works on the whole image. Its result is copied into a new mutable image that
         // becomes I.
         ImageFilter filter = new ImageFilter(I);
         // Strength comes from wZ through integer division. For example, wZ 13 gives 1, wZ 8 to 12
         // give 0 and wZ below 8 gives a negative strength, which shrinks.
         filter.warpZoom(startX, startY, cursorX - offsetX, cursorY - offsetY, (wZ - 10) / 3);
         Image focused = filter.getImg();
         Image nt = Image.createImage(focused.getWidth(), focused.getHeight());
         G = nt.getGraphics();
         G.drawImage(focused, 0, 0, Graphics.TOP | Graphics.LEFT);
         I = nt;
         haspressed = false;
      } else if (inst == 21 && !haspressed) {
         startX = cursorX - offsetX;
         startY = cursorY - offsetY;
         haspressed = true;
      }
   }

   /**
    * Previews the clip at the screen cursor. The blend preview reads the image under the cursor's
    * image position but draws at the screen position, which matches what Compare will commit.
    */
   public void prevCInstr(Graphics graphics) {
      graphics.setColor(rgb1);
      graphics.setStrokeStyle(StrokeStyle);
      if (cinst == 1) { //copy
         graphics.drawImage(buf[bufID - 1], cursorX, cursorY, Graphics.TOP | Graphics.LEFT);
      } else if (cinst == 2) { //paste
         try {

            Image tmpbuf = Image.createImage(I, cursorX - offsetX, cursorY - offsetY, buf[bufID - 1].getWidth(), buf[bufID - 1].getHeight(), Sprite.TRANS_NONE);
            ImageBlender blender = new ImageBlender();
            tmpbuf = blender.combineImages(tmpbuf, buf[bufID - 1], blendIndex);


            graphics.drawImage(tmpbuf, cursorX, cursorY, Graphics.TOP | Graphics.LEFT);
         } catch (Exception e) {
            graphics.drawImage(ImageUtils.changecolor(buf[bufID - 1], rgb1, rgb2), cursorX, cursorY, Graphics.TOP | Graphics.LEFT);
         }

      }
      else if (cinst == 3) { //hold
         graphics.drawImage(buf[bufID - 1], cursorX, cursorY, Graphics.TOP | Graphics.LEFT);
      }

   }

   /**
    * Draws the rubber band of the pending tool on the screen Graphics. Stored image points are
    * shifted by the offset, the cursor is used as it is, and rectangles come from the Edge
    * helpers. paint calls it only while haspressed is set.
    */
   public void prevInstr(Graphics graphics) {
      graphics.setColor(rgb1);
      graphics.setStrokeStyle(StrokeStyle);
      if (inst == 1) {
         graphics.setStrokeStyle(Graphics.SOLID);
         if (ImageUtils.checkAlpha(new int[]{rgb1})) {
            ImageUtils.drawAStrokeLine(graphics, startX + offsetX, startY + offsetY, cursorX, cursorY, P.lw, rgb1);
         } else {
            ImageUtils.drawStrokeLine(graphics, startX + offsetX, startY + offsetY, cursorX, cursorY, P.lw);
         }
         graphics.setStrokeStyle(StrokeStyle);
      }
      if (inst == 2) { //pencil
         if (ImageUtils.checkAlpha(new int[]{rgb1})) {
            ImageUtils.drawAStrokeLine(graphics, startX + offsetX, startY + offsetY, cursorX, cursorY, P.lw, rgb1);
         } else {
            ImageUtils.drawStrokeLine(graphics, startX + offsetX, startY + offsetY, cursorX, cursorY, P.lw);
         }
      }
      // Held brush draws into G, the image itself, not the screen. That is how it keeps painting
      // on every frame while switched on.
      if (inst == 3 && haspressed) {
         G.setStrokeStyle(Graphics.SOLID);
         if (brsmode == 0) {
            drawPixel();
         } else {
            drawBrushStamp();
         }
         G.setStrokeStyle(StrokeStyle);
      }
      if (inst == 4) {
         if (rrect == 0) {
            graphics.drawRect(leftEdge(), topEdge(), rightEdge() - leftEdge(), bottomEdge() - topEdge());
         } else {
            graphics.drawRoundRect(leftEdge(), topEdge(), rightEdge() - leftEdge(), bottomEdge() - topEdge(), rrect, rrect);
         }
      }
      if (inst == 5) {
         if (rrect == 0) {
            graphics.fillRect(leftEdge(), topEdge(), rightEdge() - leftEdge(), bottomEdge() - topEdge());
         }
         graphics.fillRoundRect(leftEdge(), topEdge(), rightEdge() - leftEdge(), bottomEdge() - topEdge(), rrect, rrect);
      }
      if (inst == 6) {
         ImageUtils.drawStrokeOval(graphics, leftEdge(), topEdge(), rightEdge() - leftEdge(), bottomEdge() - topEdge(), abrc, aarc, P.lw);
      }
      if (inst == 7) {
         graphics.fillArc(leftEdge(), topEdge(), rightEdge() - leftEdge(), bottomEdge() - topEdge(), abrc, aarc);
      }
      // Before the second vertex, a single thin line runs from the anchor to the cursor. After it,
      // all three sides follow the cursor.
      if (inst == 8) { // empty triangle
         if (haspressed && !secondStep) {
            graphics.drawLine(anchorX + offsetX, anchorY + offsetY, cursorX, cursorY);
         } else {
            ImageUtils.drawStrokeLine(graphics, anchorX + offsetX, anchorY + offsetY, startX + offsetX, startY + offsetY, P.lw);
            ImageUtils.drawStrokeLine(graphics, startX + offsetX, startY + offsetY, cursorX, cursorY, P.lw);
            ImageUtils.drawStrokeLine(graphics, cursorX, cursorY, anchorX + offsetX, anchorY + offsetY, P.lw);
         }
      }
      if (inst == 9) { //filled triangle
         if (haspressed && !secondStep) {
            graphics.drawLine(anchorX + offsetX, anchorY + offsetY, cursorX, cursorY);
         } else {
            graphics.fillTriangle(anchorX + offsetX, anchorY + offsetY, startX + offsetX, startY + offsetY, cursorX, cursorY);
         }
      }
      if (inst == 14) { //gradient
         int[] colors;
         if (P.multicolormode) {
            colors = new int[P.multicolors];
            System.arraycopy(P.multicolor, 0, colors, 0, P.multicolors);
         } else {
            colors = new int[]{rgb1, rgb2};
         }
         if (gradh == 0) { //horizontal
            ImageUtils.drawHGradient(graphics, colors, leftEdge(), topEdge(), rightEdge() - leftEdge(), bottomEdge() - topEdge());
         } else if (gradh == 1) { //vertical
            ImageUtils.drawVGradient(graphics, colors, leftEdge(), topEdge(), rightEdge() - leftEdge(), bottomEdge() - topEdge());
         } else if (gradh == 2) { //round
            ImageUtils.drawRoundGradient(graphics, colors, leftEdge(), topEdge(), rightEdge() - leftEdge(), bottomEdge() - topEdge());
         } else if (gradh == 3) { //rect
            ImageUtils.drawRectGradient(graphics, colors, leftEdge(), topEdge(), rightEdge() - leftEdge(), bottomEdge() - topEdge());
         } else if (gradh == 4) { //light
            ImageUtils.drawLightGradient(graphics, colors, leftEdge(), topEdge(), rightEdge() - leftEdge(), bottomEdge() - topEdge());
         } else if (gradh == 5) {
            ImageUtils.drawRadHIOIGradient(graphics, colors, leftEdge(), topEdge(), rightEdge() - leftEdge(), bottomEdge() - topEdge());
         } else if (gradh == 6) {
            ImageUtils.drawRadVIOIGradient(graphics, colors, leftEdge(), topEdge(), rightEdge() - leftEdge(), bottomEdge() - topEdge());
         } else if (gradh == 7) {
            ImageUtils.drawHIOIGradient(graphics, colors, leftEdge(), topEdge(), rightEdge() - leftEdge(), bottomEdge() - topEdge());
         } else if (gradh == 8) {
            ImageUtils.drawVIOIGradient(graphics, colors, leftEdge(), topEdge(), rightEdge() - leftEdge(), bottomEdge() - topEdge());
         }
      }

      if (inst == 15) { //text
         if (P.deffont) {
            graphics.setFont(P.fnt);
            graphics.drawString(P.texttool, cursorX, cursorY, Graphics.TOP | Graphics.LEFT);
         } else {
            P.font.SetColor(rgb1);
            P.font.DrawText(graphics, cursorX, cursorY, P.texttool);
         }
      }
      if (inst == 16) { //select
         graphics.setStrokeStyle(Graphics.DOTTED);
         graphics.setColor(0xff0000);
         graphics.drawRect(leftEdge(), topEdge(), rightEdge() - leftEdge(), bottomEdge() - topEdge());
         graphics.setStrokeStyle(StrokeStyle);
      }
      if (inst == 17) { //Free Transformation
         // Before capture, a dotted red frame marks the region. After capture, the captured pixels
         // are shown scaled to the current rectangle.
         if (!secondStep) {
            graphics.setStrokeStyle(Graphics.DOTTED);
            graphics.setColor(0xff0000);
            graphics.drawRect(leftEdge(), topEdge(), rightEdge() - leftEdge(), bottomEdge() - topEdge());
            graphics.setStrokeStyle(StrokeStyle);

         } else {
            graphics.drawImage(ImageUtils.Resize(tmp, rightEdge() - leftEdge(), bottomEdge() - topEdge()), leftEdge(), topEdge(), Graphics.TOP | Graphics.LEFT);
         }
      }

      if (inst == 18) { //Cell
         ImageUtils.drawCells(graphics, leftEdge(), topEdge(), rightEdge() - leftEdge(), bottomEdge() - topEdge(), cellsize, new int[]{rgb1, rgb2});
      }
      if (inst == 19) { //Bezier
         // Marks each collected point with a small square and joins neighbouring points. The last
         // line follows the cursor, and polyCount is at least 1 whenever tool 19 is pending.
         for (int i = 0; i < polyCount; i++) {
            graphics.fillRect(polyX[i] - 1 + offsetX, polyY[i] - 1 + offsetY, 2, 2);
            if (polyCount > 1 && i < polyCount - 1) {
               graphics.drawLine(polyX[i] + offsetX, polyY[i] + offsetY, polyX[i + 1] + offsetX, polyY[i + 1] + offsetY);
            }
         }
         graphics.drawLine(polyX[polyCount - 1] + offsetX, polyY[polyCount - 1] + offsetY, cursorX, cursorY);
      }
      if (inst == 21) { //warp zoom
         ImageUtils.drawOval(graphics, startX + offsetX, startY + offsetY, cursorX, cursorY);
      }
   }

   /**
    * Mode 0 draws four arms that start one pixel from the centre, so the pixel under the cursor
    * stays visible. Modes 2 and 3 centre a circle or square of cursorSize on the cursor.
    */
   private void drawCursor(Graphics g, int cursorSize) {
      if (curmode == 0) {
         g.setColor(P.curcolor);
         g.drawLine(cursorX + 1, cursorY, cursorX + cursorSize, cursorY);
         g.drawLine(cursorX - cursorSize, cursorY, cursorX - 1, cursorY);
         g.drawLine(cursorX, cursorY - cursorSize, cursorX, cursorY - 1);
         g.drawLine(cursorX, cursorY + 1, cursorX, cursorY + cursorSize);
      }
      if (curmode == 1) {
         if (crc) {
            g.setColor(P.curcolor);
         } else {
            g.setColor(0xff0000);
         }
         g.drawLine(cursorX, cursorY, cursorX, cursorY);
      }
      if (curmode == 2) {
         g.setColor(P.curcolor);
         g.drawArc(cursorX - cursorSize / 2, cursorY - cursorSize / 2, cursorSize, cursorSize, 0, 360);
      }
      if (curmode == 3) {
         g.setColor(P.curcolor);
         g.drawRect(cursorX - cursorSize / 2, cursorY - cursorSize / 2, cursorSize, cursorSize);
      }
   }


   /**
    * Key repeats only set held flags, and paint does the moving. Keys 7, 9, 1 and 3 set two flags
    * for diagonal motion.
    */
   public void keyRepeated(int keyCode) {

      int gameAction = getGameAction(keyCode);
      if (gameAction == Canvas.UP) {
         upHeld = true;
      } else if (gameAction == Canvas.DOWN) {
         downHeld = true;
      } else if (gameAction == Canvas.LEFT) {
         leftHeld = true;
      } else if (gameAction == Canvas.RIGHT) {
         rightHeld = true;
      } else if (keyCode == Canvas.KEY_STAR) { //*
         PPM.dsp.setCurrent(new ColorPicker2());
      } else if (keyCode == Canvas.KEY_NUM7) { //7
         downHeld = true;
         leftHeld = true;
      } else if (keyCode == Canvas.KEY_NUM9) { //9
         downHeld = true;
         rightHeld = true;
      } else if (keyCode == Canvas.KEY_NUM1) { //1
         // In mode 3, keys 1 and 3 adjust alphapaste with wraparound instead of moving the cursor.
         if (cinst == 3) {
            alphapaste--;
            if (alphapaste < 0) {
               alphapaste = 255;
            }
         } else {

            upHeld = true;
            leftHeld = true;
         }
      } else if (keyCode == Canvas.KEY_NUM3) { //3
         if (cinst == 3) {
            alphapaste++;
            if (alphapaste > 255) {
               alphapaste = 0;
            }
         } else {
            upHeld = true;
            rightHeld = true;
         }
      }
   }

   /**
    * Each key clears the flags that it set in keyRepeated, so a diagonal key stops both
    * directions.
    */
   public void keyReleased(int keyCode) {


      int gameAction = getGameAction(keyCode);
      if (gameAction == Canvas.UP) {
         upHeld = false;
      } else if (gameAction == Canvas.DOWN) {
         downHeld = false;
      } else if (gameAction == Canvas.LEFT) {
         leftHeld = false;
      } else if (gameAction == Canvas.RIGHT) {
         rightHeld = false;
      } else if (keyCode == Canvas.KEY_NUM7) { //7
         downHeld = false;
         leftHeld = false;
      } else if (keyCode == Canvas.KEY_NUM9) { //9
         downHeld = false;
         rightHeld = false;
      } else if (keyCode == Canvas.KEY_NUM1) { //1
         upHeld = false;
         leftHeld = false;
      } else if (keyCode == Canvas.KEY_NUM3) { //3
         upHeld = false;
         rightHeld = false;
      } else if (keyCode == Canvas.KEY_STAR) { //*
         PPM.dsp.setCurrent(new ColorPicker());
      }
   }

   /**
    * Keys are tested in one else-if chain, so each press takes at most one action there. The Focus
    * key is tested separately afterwards.
    */
   public void keyPressed(int keyCode) {
      int gameAction = getGameAction(keyCode);

      // Command mode: # followed by a key within one second. A key with no case here leaves
      // command mode on until paint's timeout clears it.
      if (commandMode) {
         switch (keyCode) {
            case Canvas.KEY_POUND: //#
               commandMode = false;
               PPM.dsp.setCurrent(new MainMenu((byte) 1, this, I));
               break;


            case Canvas.KEY_NUM0: //0
               // Moves the cursor and the image back to the top-left corner of the screen.
               cursorX = 0;
               cursorY = 0;
               offsetX = 0;
               offsetY = 0;
               commandMode = false;
               break;

            case Canvas.KEY_NUM1: //1
               pickColor();
               commandMode = false;
               break;

            case Canvas.KEY_NUM2: //2 swap
               // Swaps the colours. rgb2 is rebuilt from P.ac, P.rc, P.gc and P.bc, those channels
               // take the old rgb2, and rgb1 becomes the old rgb2.
               int tempColor = rgb2;
               rgb2 = ImageUtils.color(P.ac, P.rc, P.gc, P.bc);

               P.ac = ImageUtils.acolor(tempColor, 'a');
               P.rc = ImageUtils.acolor(tempColor, 'r');
               P.gc = ImageUtils.acolor(tempColor, 'g');
               P.bc = ImageUtils.acolor(tempColor, 'b');
               rgb1 = tempColor;

               commandMode = false;
               break;
            case Canvas.KEY_NUM3: //3
               // Runs changecolor over the whole image with rgb1 and rgb2, then copies the result
               // into a mutable image that becomes I.
               undo();
               Image changed = ImageUtils.changecolor(I, rgb1, rgb2);
               Image nt = Image.createImage(changed.getWidth(), changed.getHeight());
               G = nt.getGraphics();
               G.drawImage(changed, 0, 0, Graphics.TOP | Graphics.LEFT);
               I = nt;
               commandMode = false;
               break;

            case Canvas.KEY_NUM5: //5
               //Paste
               if (copy) {
                  PPM.dsp.setCurrent(new PixelEditCanvas(this, (byte) 1));
               }
               commandMode = false;
               break;
         }
      } else if (keyCode == KeyCodes.leftSoftKey && menuVisible) {
         // Toggles the tool-list flag. Turning it off restarts the 5-second bar timer.
         bMenu = !bMenu;
         if (!bMenu) {
            if (menuVisible) {
               menuOpenedTime = System.currentTimeMillis();
            }
         }
      } else if (keyCode == KeyCodes.Clear) {
         // undo
         if (ist > 0 && P.isUndo) {
            // ist points at the next free slot, so it is decremented first. The snapshot is copied
            // into a new image, so later drawing does not change the stored step.
            ist--;
            Image nt = Image.createImage(isteps[ist].getWidth(), isteps[ist].getHeight());
            G = nt.getGraphics();
            G.drawImage(isteps[ist], 0, 0, Graphics.TOP | Graphics.LEFT);
            I = nt;
         }
      } else if (keyCode == KeyCodes.Back || keyCode == KeyCodes.Call) {
         // Abandons a pending multi-press tool and any clipboard placement. Stored points stay but
         // are reset when the tool starts again.
         haspressed = false;
         secondStep = false;
         chaspressed = false;
         cinst = 0;

      } else if (keyCode == KeyCodes.rightSoftKey && menuVisible) {
         // The main menu receives the selection when one is marked, and the whole image otherwise.
         if (mark) {
            PPM.dsp.setCurrent(new MainMenu((byte) 1, this, tbuf));
         } else {
            PPM.dsp.setCurrent(new MainMenu((byte) 1, this, I));
         }
      }
      else if ((keyCode == KeyCodes.leftSoftKey || keyCode == KeyCodes.rightSoftKey) && !menuVisible) {
         // a soft key shows the menu bar
         menuVisible = !menuVisible;
         if (!bMenu && menuVisible) {
            menuOpenedTime = System.currentTimeMillis();
         }
      }
      else if (gameAction == Canvas.UP) {
         if (cursorY >= 0 && cursorY <= canvasHeight) {
            cursorY -= stepSmall;
         }
      } else if (gameAction == Canvas.DOWN) {
         if (cursorY >= 0 && cursorY <= canvasHeight) {
            cursorY += stepSmall;
         }
      } else if (gameAction == Canvas.LEFT) {
         if (cursorX >= 0 && cursorX <= canvasWidth) {
            cursorX -= stepSmall;
         }
      } else if (gameAction == Canvas.RIGHT) {
         if (cursorX >= 0 && cursorX <= canvasWidth) {
            cursorX += stepSmall;
         }
      } else if (keyCode == Canvas.KEY_NUM1) { //1
         // Key 1 has three roles: alpha down in mode 3, previous blend mode in mode 2, and
         // otherwise an up-left step.
         if (cinst == 3) {
            alphapaste--;
            if (alphapaste < 0) {
               alphapaste = 255;
            }
         } else if (cinst == 2) {
            blendIndex--;
            if (blendIndex < 0) {
               blendIndex = blendModes.length - 1;
            }
         } else {

            if (cursorY >= 0 && cursorY <= canvasHeight) {
               cursorY -= stepSmall;
            }
            if (cursorX >= 0 && cursorX <= canvasWidth) {
               cursorX -= stepSmall;
            }
         }
      } else if (keyCode == Canvas.KEY_NUM7) { //7
         // In clipboard modes, key 7 steps back only to a filled slot.
         if (cinst == 1 || cinst == 2 || cinst == 3) {
            if (bufID > 1 && buf[bufID - 2] != null) {
               bufID--;
            }
         } else if (inst == 14) {
            // With the gradient tool, the gradient is replaced using the colour under the cursor,
            // inside the selection when one is marked. The result is drawn at P.snx,P.sny over a
            // copy of I.
            undo();
            Image tmpbuf;
            if (mark) {
               tmpbuf = ImageUtils.replacegradient(tbuf, ImageUtils.get(I, cursorX - offsetX, cursorY - offsetY), 0, 0, tbuf.getWidth(), tbuf.getHeight(), rgb1, rgb2);
            } else {
               tmpbuf = ImageUtils.replacegradient(I, ImageUtils.get(I, cursorX - offsetX, cursorY - offsetY), 0, 0, I.getWidth(), I.getHeight(), rgb1, rgb2);
            }
            Image nt = Image.createImage(I.getWidth(), I.getHeight());
            G = nt.getGraphics();

            if (mark) {
               G.drawImage(I, 0, 0, Graphics.TOP | Graphics.LEFT);
               G.drawImage(tmpbuf, P.snx, P.sny, Graphics.TOP | Graphics.LEFT);
            } else {
               G.drawImage(tmpbuf, 0, 0, Graphics.TOP | Graphics.LEFT);
            }

            I = nt;
         } else {
            if (cursorY >= 0 && cursorY <= canvasHeight) {
               cursorY += stepSmall;
            }
            if (cursorX >= 0 && cursorX <= canvasWidth) {
               cursorX -= stepSmall;
            }
         }
      } else if (keyCode == Canvas.KEY_NUM9) { //9
         if (cinst == 1 || cinst == 2 || cinst == 3) {
            // Steps forward only when the next slot holds a clip. For example, bufID 2 with buf[2]
            // filled becomes 3, which makes buf[2] current.
            if (bufID < buf.length && buf[bufID] != null) {
               bufID++;
            }
         } else if (inst == 18) {
            if (inst == 18) {
               hueAngle += 2;
               if (hueAngle > 359) {
                  hueAngle = 0;
               }
            }
         } else {

            if (cursorY >= 0 && cursorY <= canvasHeight) {
               cursorY += stepSmall;
            }
            if (cursorX >= 0 && cursorX <= canvasWidth) {
               cursorX += stepSmall;
            }
         }
      } else if (keyCode == Canvas.KEY_NUM3) { //3
         if (cinst == 3) {
            alphapaste++;
            if (alphapaste > 255) {
               alphapaste = 0;
            }
         } else if (cinst == 2) {
            blendIndex++;
            if (blendIndex >= blendModes.length) {
               blendIndex = 0;
            }
         } else {
            if (cursorY >= 0 && cursorY <= canvasHeight) {
               cursorY -= stepSmall;
            }
            if (cursorX >= 0 && cursorX <= canvasWidth) {
               cursorX += stepSmall;
            }
         }
      } else if (gameAction == Canvas.FIRE) {
         Compare(inst);
      }// command mode toggle
      else if (keyCode == Canvas.KEY_POUND) {
         // Starts command mode and records the time for the one-second window.
         commandMode = true;
         keyPressTime = System.currentTimeMillis();
         System.gc();

      }
      else if (keyCode == Canvas.KEY_NUM0 || keyCode == KeyCodes.VolPlus) {
         // Zoom wraps from 9 to 1, which turns the panel off. VolMinus wraps from 1 to 9.
         zoomStep++;
         if (zoomStep > 9) {
            zoomStep = 1;
         }
      } else if (keyCode == KeyCodes.VolMinus) {
         zoomStep--;
         if (zoomStep <= 0) {
            zoomStep = 9;
         }
      } else if (keyCode == -34) {
         new CameraForm();
      }
      if (keyCode == KeyCodes.Focus) {
         // Hands the current image to PixelEditCanvas through P.saveimage.
         P.saveimage = I;
         PPM.dsp.setCurrent(new PixelEditCanvas(this));
      }

   }

   /**
    * Dragging only moves the cursor. Tools are applied on press and on release.
    */
   protected void pointerDragged(int x, int y) {
      cursorX = x;
      cursorY = y;
   }

   /**
    * Each soft-key area is a square of soft-bar height in a bottom corner of the screen.
    */
   protected void pointerPressed(int cursorPx, int cursorPy) {

      // Check if the user is using the touchscreen on the soft bar.
      // If so, act like the matching soft key.
      int sbh = DrawUtils.getSoftBarHeight();
      if (cursorPx > canvasWidth - sbh && cursorPy > canvasHeight - sbh) { // right soft key
         if (mark) {
            PPM.dsp.setCurrent(new MainMenu((byte) 1, this, tbuf));
         } else {
            PPM.dsp.setCurrent(new MainMenu((byte) 1, this, I));
         }
      } else if (cursorPx < sbh && cursorPy > canvasHeight - sbh) { // left soft key
         PPM.dsp.setCurrent(new EffectMenuCanvas(PPM.midlet.ins, instrum, 1));
      } else { // a tap on the canvas
         cursorX = cursorPx;
         cursorY = cursorPy;
         Compare(inst);
      }

   }

   /**
    * Together with pointerPressed, this runs Compare twice per touch. A two-press tool takes its
    * start on press and its end on release, so dragging draws the shape.
    */
   protected void pointerReleased(int x, int y) {
      cursorX = x;
      cursorY = y;
      Compare(inst);
   }

   /**
    * At width 1 it draws one pixel as a zero-length line. Wider pens fill a P.lw square whose
    * top-left corner is the cursor.
    */
   private void drawPixel() {
      if (P.lw == 1) {
         if (ImageUtils.checkAlpha(new int[]{rgb1})) {
            ImageUtils.drawLine(rgb1, cursorX - offsetX, cursorY - offsetY, cursorX - offsetX, cursorY - offsetY, G);
         } else {
            G.drawLine(cursorX - offsetX, cursorY - offsetY, cursorX - offsetX, cursorY - offsetY);
         }
      } else {
         if (ImageUtils.checkAlpha(new int[]{rgb1})) {
            ImageUtils.drawRGBrect(G, rgb1, cursorX - offsetX, cursorY - offsetY, P.lw, P.lw);
         } else {
            G.fillRect(cursorX - offsetX, cursorY - offsetY, P.lw, P.lw);
         }
      }
   }

   /**
    * Each 1 in the matrix fills a P.lw square at x*P.lw, y*P.lw from the cursor, so a 3x3 matrix
    * at width 2 covers 6x6. Every column is taken to be as long as the first.
    */
   private void drawBrushStamp() {
      for (int x = 0; x < brsmtx.length; x++) {
         for (int y = 0; y < brsmtx[0].length; y++) {
            if (brsmtx[x][y] == 1) {
               if (ImageUtils.checkAlpha(new int[]{rgb1})) {
                  ImageUtils.drawRGBrect(G, rgb1, cursorX - offsetX + x * P.lw, cursorY - offsetY + y * P.lw, P.lw, P.lw);
               } else {
                  G.fillRect(cursorX - offsetX + x * P.lw, cursorY - offsetY + y * P.lw, P.lw, P.lw);
               }
            }
         }
      }
   }

   /**
    * Makes the pixel under the cursor the primary colour and stores its four channels in P.ac,
    * P.rc, P.gc and P.bc.
    */
   private void pickColor() {
      rgb1 = ImageUtils.get(I, cursorX - offsetX, cursorY - offsetY);
      P.ac = ImageUtils.acolor(rgb1, 'a');
      P.rc = ImageUtils.acolor(rgb1, 'r');
      P.gc = ImageUtils.acolor(rgb1, 'g');
      P.bc = ImageUtils.acolor(rgb1, 'b');
   }

   /**
    * The four Bound helpers give the rectangle between start and cursor in image coordinates,
    * taking the smaller or larger value on each axis.
    */
   private int rightBound() {
      if (cursorX - offsetX > startX) {
         return cursorX - offsetX;
      }
      return startX;
   }

   private int bottomBound() {
      if (cursorY - offsetY > startY) {
         return cursorY - offsetY;
      }
      return startY;
   }

   private int leftBound() {
      if (cursorX - offsetX < startX) {
         return cursorX - offsetX;
      }
      return startX;
   }

   private int topBound() {
      if (cursorY - offsetY < startY) {
         return cursorY - offsetY;
      }
      return startY;
   }


   /**
    * Same as the Bound helpers but in screen coordinates, for the previews drawn by prevInstr.
    */
   private int rightEdge() {
      if (cursorX > startX + offsetX) {
         return cursorX;
      }
      return startX + offsetX;
   }

   private int bottomEdge() {
      if (cursorY > startY + offsetY) {
         return cursorY;
      }
      return startY + offsetY;
   }

   private int leftEdge() {
      if (cursorX < startX + offsetX) {
         return cursorX;
      }
      return startX + offsetX;
   }

   private int topEdge() {
      if (cursorY < startY + offsetY) {
         return cursorY;
      }
      return startY + offsetY;
   }


   /**
    * Copies the picture into a new mutable image, adopts its size and drops any selection through
    * PPM.midlet.ed.
    */
   public static void openImage(Image nt) {

      Image img = Image.createImage(nt.getWidth(), nt.getHeight());
      G = img.getGraphics();
      G.drawImage(nt, 0, 0, Graphics.TOP | Graphics.LEFT);
      I = img;
      srcX = nt.getWidth();
      srcY = nt.getHeight();
      PPM.midlet.ed.Unselect();
      System.gc();

   }

   /**
    * Records the current image before an edit rather than restoring it. It stores the result of
    * ImageUtils.effect(I, 10) in isteps[ist] and advances ist. With P.undo 3, calls leave ist at
    * 1, 2, then 3. The next call shifts the slots left, dropping the oldest, stores at 2 and ends
    * at 3 again.
    */
   public void undo() {
      if (!P.isUndo) {
         return;
      }

      if (ist > P.undo - 1) {
         for (int i = 0; i < P.undo - 1; i++) {
            isteps[i] = isteps[i + 1];
         }
         ist--;
      }
      isteps[ist] = ImageUtils.effect(I, 10);
      ist = ist > P.undo - 1 ? 0 : ist + 1;
   }

   public static void MarkAll() {
      mark = true;
      // a copy, as the select tool makes: the clip must not change with later drawing
      tbuf = Image.createImage(I, 0, 0, I.getWidth(), I.getHeight(), Sprite.TRANS_NONE);
   }

   /**
    * Stores the selection as the newest clip. At bufID 8 the clip goes to buf[8], the array shifts
    * left, and bufID ends at 8 again with the clip in buf[7].
    */
   public static void Copy() {

      buf[bufID] = tbuf;
      copy = true;
      if (bufID + 1 >= buf.length) {
         for (int i = 0; i < buf.length - 1; i++) {
            buf[i] = buf[i + 1];
         }
         bufID--;
      }
      bufID++;
   }

   /**
    * Fills with rgb2, over the whole image or, while a selection is marked, over the inclusive
    * rectangle from the last start point to the cursor.
    */
   public void Clear() {
      undo();

      G.setColor(rgb2);
      if (!mark) {
         G.fillRect(0, 0, srcX, srcY);
      } else {
         G.fillRect(leftBound(), topBound(), rightBound() - leftBound() + 1, bottomBound() - topBound() + 1);
      }
   }

   public void Crop() {
      // The selection becomes the whole picture, and the view and cursor return to the start
      // position.
      undo();
      openImage(tbuf);
      mark = false;
      copy = false;
      cursorX = 10;
      cursorY = 10;
      offsetX = 0;
      offsetY = 0;
   }

   public void Unselect() {
      tbuf = null;
      mark = false;
      System.gc();
   }

   /**
    * Empties every clip and the selection and resets bufID, so buf[bufID - 1] is not valid until
    * the next Copy.
    */
   public void DelBuf() {
      tbuf = null;
      for (int i = 0; i < buf.length; i++) {
         buf[i] = null;
      }
      bufID = 0;
      mark = false;
      copy = false;
      System.gc();

   }

   /**
    * Makes img both the marked selection and the newest clip, using the same push-and-shift as
    * Copy.
    */
   public static void OpenBuffer(final Image img) {
      P.snx = 0;
      P.sny = 0;
      P.six = 0;
      P.siy = 0;
      P.skx = img.getWidth();
      P.sky = img.getHeight();
      tbuf = img;
      buf[bufID] = tbuf;
      mark = true;
      copy = true;
      if (bufID + 1 >= buf.length) {
         for (int i = 0; i < buf.length - 1; i++) {
            buf[i] = buf[i + 1];
         }
         bufID--;
      }
      bufID++;
   }

   /**
    * Every P.heap seconds it requests garbage collection. Exceptions are ignored, so the loop
    * never stops.
    */
   public void run() {
      while (true) {
         try {

            System.gc();
            Runtime.getRuntime().gc();
            Thread.currentThread().setPriority(Thread.MAX_PRIORITY);
            Thread.currentThread();
            Thread.sleep(1000 * P.heap);
         } catch (Exception ex) {
         }

      }
   }


}
