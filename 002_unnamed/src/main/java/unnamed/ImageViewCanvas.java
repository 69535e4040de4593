/*
 * Shows one picture from the file list full screen, either a still image from ImageFileLoader or
 * GIF frames from GifDecoder, and lets keys pan it, turn or mirror it, apply colour effects and
 * step to neighbouring files. A load runs reset, stores the source in imgx, then calls
 * setupBuffers for the screen-sized workImage. Each paint transforms imgx into rotatedImage, draws
 * that into the buffer at the pan offset and shows the buffer. A menu effect sets a pending flag
 * that the next paint applies once, and is logged in effectNames, which the last main menu row
 * replays in order on a full-size transformed copy.
 */
package unnamed;

import app.gif.GifDecoder;
import ftpmid.FtpMid;

import java.io.InputStream;

import javax.microedition.io.Connector;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * Screen state lives in the show flags. keyPressed handles showMainMenu first, then
 * showRotateMenu, then showEffectMenu. Only with none of them set do the arrow, star and number
 * keys pan the picture, fit it or change file. The submenus are opened from the main menu and
 * switch it off, and paint draws every flag that is set on top of the picture.
 */
public final class ImageViewCanvas extends BaseScreen
{
  /**
   * Screen returned to by the exit keys and passed to each ImagePreview this canvas opens; set by
   * every load method.
   */
  private Displayable backScreen;
  /**
   * Decoded source picture, or the current frame while animating; transforms and effects work on
   * copies of it. Null makes paint draw only the icon.
   */
  private Image imgx = null;

  /**
   * Toggled by the pound key; while true, paint draws the bottom info bar with file name, size and
   * transform.
   */
  private boolean showInfo = true;

  private ImageSequenceWriter imageSaver = new ImageSequenceWriter();

  /**
   * Width and height of the picture as drawn, exchanged by swapDimensions for odd rotation values
   * so they match the turned image. reset sets both to -1, and they are used to centre the picture
   * and to limit panning.
   */
  private int imageWidth;
  private int imageHeight;

  /**
   * Highlighted main menu row; applyMenuItem, setRotation and toggleEffect set it back to 0.
   */
  private int menuIndex;
  /**
   * Highlighted rotate menu row; on confirm this row number becomes rotation.
   */
  private int rotateIndex;
  /**
   * Highlighted effect menu row; the row number is the case passed to toggleEffect.
   */
  private int effectIndex;

  /**
   * Full-screen size, read once in the constructor. Menus, info bar and pan limits use these,
   * while setupBuffers and the fit scaling call getWidth and getHeight again.
   */
  public int screenWidth;
  public int screenHeight;

  public GifDecoder decoder;
  /**
   * frameCount is refreshed from the decoder on every step, and frameIndex names the frame
   * advanceFrame loads next.
   */
  public int frameCount;
  public int frameIndex = 0;
  public int frameDelay;
  /**
   * While true, every paint first steps to the next frame; set by loadAnimation and cleared by
   * reset.
   */
  public boolean animating = false;

  /**
   * One-shot effect requests: toggleEffect flips a flag, and paint, when it finds one set,
   * replaces workImage with the effect applied and clears the flag.
   */
  public boolean grayPending;
  public boolean invertPending;
  public boolean darkenPending;
  public boolean brightenPending;
  public boolean blurPending;
  public boolean sepiaPending = false;

  /**
   * Transform index 0 to 7, the same as the rotate menu row. 0 to 3 are Sprite turns of 0, 90, 180
   * and 270 degrees, and 4 to 7 are the mirrored forms. Odd values lie on their side, so width and
   * height are swapped. reset leaves it alone, so a transform carries over to the next file
   * loaded.
   */
  private int rotation = 0;

  /**
   * Screen position of the picture's centre. setupBuffers puts it at the screen centre, and the
   * number keys move it 10 pixels at a time.
   */
  private int offsetX;
  private int offsetY;

  /**
   * Index into FtpMid.FileSelect.names of the shown file. reset takes it from the list cursor, and
   * nextFile and previousFile move it.
   */
  public int fileIndex;

  public Font font;

  /**
   * Log of chosen effects in the order chosen, stored as the tags applyMenuItem matches when it
   * replays them. effectCount is the next free slot, and the array holds 200 tags.
   */
  public String[] effectNames = new String[200];
  public int effectCount = 0;

  /**
   * Screen-sized buffer that paint shows. renderRotated draws into it through bufferGraphics, and
   * an effect replaces it with a new RGB image of the same size.
   */
  private Image workImage = null;
  /**
   * Copy of rotatedImage scaled for the screen, made by the star key or main menu row 2, and shown
   * instead of workImage while showFitPreview is true.
   */
  private Image fitImage;
  /**
   * The transformed source, which renderRotated rebuilds from imgx on every paint; the fit scaling
   * reads it.
   */
  public Image rotatedImage = null;

  /**
   * Graphics of the workImage made in setupBuffers; renderRotated draws only through it.
   */
  private Graphics bufferGraphics = null;

  private boolean showMainMenu;
  private boolean showRotateMenu;
  private boolean showFitPreview;
  private boolean showEffectMenu;

  /**
   * Main menu rows. Row i runs case i of applyMenuItem: rotate menu, effect menu, fit to screen,
   * open what is shown in ImagePreview, and open a full-size render in ImagePreview.
   */
  public static final String[] mainMenuItems = new String[] { 
    Strings.text[162], Strings.text[163], Strings.text[164], Strings.text[20], Strings.text[165] 
  };

  /**
   * Rotate menu rows; setRotation stores the chosen row number as rotation.
   */
  public static final String[] rotateMenuItems = new String[] { 
	"0'","90'","180'","270'","-1'","-90'","-180'","-270'"
  }; 

  /**
   * Effect menu rows, in the order of the cases in toggleEffect: grey, negative, darken, brighten,
   * blur, sepia.
   */
  public static final String[] effectMenuItems = new String[] { 
   Strings.text[166], Strings.text[167], Strings.text[168], Strings.text[169], Strings.text[170], Strings.text[171]
  };

  /**
   * The size is read after setFullScreenMode(true), so it covers the whole display.
   */
  public ImageViewCanvas()
  {
    setFullScreenMode(true);
    screenWidth = getWidth();
    screenHeight = getHeight();
    font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
  }

  /**
   * Clears per-file state before a load. serviceRepaints first lets any queued paint finish, so no
   * paint runs while these fields are being cleared. Pending effect flags, rotation and the menu
   * flags are left as they are.
   */
  private void reset() {
    serviceRepaints();
    animating = false;
    frameIndex = 0;
    effectCount = 0;
    // The shown file is the one the list cursor points at when loading starts.
    fileIndex = FtpMid.FileSelect.cursor;
    imgx = null;
    // -1 marks the size as unknown until setupBuffers reads it from the picture.
    imageWidth = -1;
    imageHeight = -1;
    offsetX = 0;
    offsetY = 0;
  }

  /**
   * Makes a fresh screen-sized workImage. When a picture was decoded, it also centres the picture
   * and takes its size. It runs after every successful load, so the buffer always matches the
   * current screen size.
   */
  private void setupBuffers() {
    workImage = Image.createImage(getWidth(), getHeight());
    bufferGraphics = workImage.getGraphics();
    if (imgx != null) {
      offsetX = getWidth() / 2;
      offsetY = getHeight() / 2;
      imageWidth = imgx.getWidth();
      imageHeight = imgx.getHeight();
      new Sprite(imgx);
      // A rotation left over from the previous file may put the picture on its side, so the stored
      // size is swapped to match; e.g. a 300 x 200 picture with rotation 1 is held as 200 x 300.
      if ((rotation == 1) || 
        (rotation == 3) || 
        (rotation == 5) || 
        (rotation == 7)) {
        swapDimensions();
      }
    }
  }

  /**
   * Loads a GIF through GifDecoder and starts the animation. The whole stream is decoded first and
   * frame 0 becomes imgx, then every paint advances one frame.
   */
  public final void loadAnimation(InputStream stream, Displayable screen) {
    reset();
    backScreen = screen;
    new StringBuffer().append(FtpMid.currentPath)
      .append(FtpMid.FileSelect.names[fileIndex]).toString();
    decoder = new GifDecoder();
    decoder.read(stream);
    imgx = decoder.frame(0);
    // Closing the stream and building the buffers share one try, so a failure in either leaves
    // imgx null.
    try {
      stream.close();
      setupBuffers();
    } catch (Exception e) {
      imgx = null;
    }
    animating = true;
  }

  /**
   * Called from paint while animating. It loads frame frameIndex into imgx, waits for that frame's
   * delay, then steps the index, wrapping to 0 after the last frame; e.g. with 3 frames the order
   * is 0, 1, 2, 0. The closing repaint asks for another paint, which steps again, so the animation
   * keeps running while animating is true.
   */
  private void advanceFrame() {
    frameCount = decoder.frameCount;
    System.out.println(frameIndex);
    imgx = decoder.frame(frameIndex);
    frameDelay = decoder.delay(frameIndex);
    try {
      // The sleep happens inside paint, so this paint's drawing is held up by the delay value in
      // milliseconds.
      Thread.sleep(frameDelay);
    } catch (InterruptedException e) {
      e.printStackTrace();
    }
    if (frameIndex < frameCount - 1)
      ++frameIndex;
    else {
      frameIndex = 0;
    }
    repaint();
  }

  /**
   * Loads a still picture from a stream that is already open. A decode failure, or a failure while
   * closing or building the buffers, ends with imgx null, and paint then shows the icon.
   */
  public final void loadImage(InputStream stream, Displayable screen) {
    reset();
    backScreen = screen;
    new StringBuffer().append(FtpMid.currentPath)
      .append(FtpMid.FileSelect.names[fileIndex]).toString();
    try {
      imgx = ImageFileLoader.decode(stream);
    } catch (Exception e) {
      imgx = null;
    }
    try {
      stream.close();
      setupBuffers();
    } catch (Exception e) {
      imgx = null;
    }
    repaint();
  }

  /**
   * Loads a picture from a file path. loadFileImageWithFallback is tried first, then
   * loadFileImage, which is called a second time if it also returns null. A picture larger than
   * the screen in either direction is loaded again through loadFileImageWithFallback. The
   * scaledWidth test only chooses between branches that make that same call. Buffers are built
   * only when a picture was obtained.
   */
  public final void openFile(String path, Displayable screen)
  {
    reset();
    backScreen = screen;
    if ((imgx = loadFileImageWithFallback(path)) == null) {
      if ((imgx = loadFileImage(path)) == null) {
        imgx = loadFileImage(path);
      }
    }
    if (imgx != null) {
      boolean tooTall = imgx.getHeight() > screenHeight;
      boolean tooWide = imgx.getWidth() > screenWidth;
      if ((tooTall) || (tooWide)) {
        if ((tooTall) && (tooWide)) {
          imgx = loadFileImageWithFallback(path);
          // Width of a box with the screen's proportions and the picture's height; e.g. a 600 x
          // 400 picture on a 240 x 320 screen gives 400*240/320 = 300.
          int scaledWidth = 
            imgx.getHeight() * screenWidth / 
            screenHeight;
          if (scaledWidth < imgx.getWidth())
            if (imgx.getWidth() > imgx.getHeight()) {
              imgx = loadFileImageWithFallback(path);
            }
            else imgx = loadFileImageWithFallback(path);
        }
        else
        {
          if (tooTall || imgx.getWidth() > imgx.getHeight()) {
          }
          imgx = loadFileImageWithFallback(path);
        }
      }
      setupBuffers();
    }
    repaint();
  }

  private static Image loadFileImage(String path) {
    InputStream stream = null;
    Image img;
    try {
      stream = 
        Connector.openInputStream(new StringBuffer().append("file:///")
        .append(path).toString());
      img = ImageFileLoader.decode(stream);
      stream.close();
    } catch (Exception e) {
      img = null;
    }

    return img;
  }

  /**
   * Works like loadFileImage, but sets ImageFileLoader.defaultChar to '0' first. On any exception
   * it sets defaultChar to '*' and loads through ImageFileLoader.loadImage with the same URL.
   * paint puts '* ' before the size line while defaultChar is '*', so the info bar shows which
   * path produced the picture.
   */
  private static Image loadFileImageWithFallback(String path) {
    InputStream stream = null;
    Image img;
    try {
      ImageFileLoader.defaultChar = '0';
      stream = 
        Connector.openInputStream(new StringBuffer().append("file:///")
        .append(path).toString());
      img = ImageFileLoader.decode(stream);
      stream.close();
    } catch (Exception e) {
      ImageFileLoader.defaultChar = '*';
      img = 
        ImageFileLoader.loadImage(new StringBuffer()
        .append("file:///").append(path).toString());
    }

    return img;
  }

  /**
   * Draws one frame in a fixed order: advance the animation, clear to black, rebuild the buffer,
   * show it or the fit preview, apply pending effects to the buffer, then draw the menus and the
   * info bar on top. Effects run after the buffer was drawn, so their result appears on the next
   * paint, which each effect block requests. The menu blocks also request a repaint, so paint
   * keeps running while a menu is open.
   */
  public final void paint(Graphics g)
  {
    if (animating) {
      advanceFrame();
    }
    if (imgx != null) {
      g.setColor(0);
      g.fillRect(0, 0, screenWidth, screenHeight);
    }
    else {
      // No image was decoded: the icon is all there is to draw.
      g.drawRegion(Sprites.iconSheet, 0, 0, 32, 
        32, 0, 
        screenWidth / 2 - 16, 
        screenHeight / 2 - 16, Graphics.TOP | Graphics.LEFT);
      return;
    }

    // Builds rotatedImage and redraws the buffer; bufferGraphics and workImage exist here because
    // setupBuffers ran for the loaded picture.
    renderRotated();

    if (showFitPreview) {
      // Centred on the screen both ways: HCENTER anchors x at the middle, and y is the screen
      // middle minus half the image height.
      g.drawImage(fitImage, 
        screenWidth / 2, screenHeight / 2 - 
        fitImage.getHeight() / 2, Graphics.TOP | Graphics.HCENTER);
    }
    else {
      g.drawImage(workImage, 0, 0, Graphics.TOP | Graphics.LEFT);
    }
    if (grayPending) {
      // Greyscale: each channel becomes the plain mean of the three, and alpha is kept; e.g. r=30,
      // g=60, b=90 sum to 180, so all three become 60.
      int[] rgb = new int[workImage.getWidth() * workImage.getHeight()];
      workImage.getRGB(rgb, 
        0, 
        workImage.getWidth(), 
        0, 0, workImage.getWidth(), workImage.getHeight());
      for (int i = 0; i < rgb.length; i++) {
        int a = rgb[i] >> 24 & 0xFF;
        int r = rgb[i] >> 16 & 0xFF;
        int gr = rgb[i] >> 8 & 0xFF;
        int b = rgb[i] & 0xFF;
        int average = r + gr + b;
        rgb[i] = (a << 24 | average / 3 << 16 | average / 3 << 8 | 
          average / 3);
      }
      // createRGBImage makes a new image, so workImage is replaced rather than edited in place.
      workImage = 
        Image.createRGBImage(rgb, workImage.getWidth(), workImage.getHeight(), 
        true);

      repaint();
      grayPending = false;
    }
    if (invertPending) {
      // Negative: each channel becomes 255 minus itself; e.g. r=200 becomes 55.
      int[] rgb = new int[workImage.getWidth() * workImage.getHeight()];
      workImage.getRGB(rgb, 
        0, 
        workImage.getWidth(), 
        0, 0, workImage.getWidth(), workImage.getHeight());
      for (int i = 0; i < rgb.length; i++) {
        int a = rgb[i] >> 24 & 0xFF;
        int r = rgb[i] >> 16 & 0xFF;
        int gr = rgb[i] >> 8 & 0xFF;
        int b = rgb[i] & 0xFF;
        rgb[i] = (a << 24 | (0xFF - r) << 16 | (0xFF - gr) << 8 | 
          (0xFF - b));
      }
      workImage = 
        Image.createRGBImage(rgb, workImage.getWidth(), workImage.getHeight(), 
        true);
      repaint();
      invertPending = false;
    }
    if (darkenPending) {
      // Darken: 20 is taken from each channel, stopping at 0; e.g. 100 becomes 80 and 10 becomes
      // 0.
      int[] rgb = new int[workImage.getWidth() * workImage.getHeight()];
      workImage.getRGB(rgb, 
        0, 
        workImage.getWidth(), 
        0, 0, workImage.getWidth(), workImage.getHeight());
      for (int i = 0; i < rgb.length; i++) {
        int a = rgb[i] >> 24 & 0xFF;
        int r = rgb[i] >> 16 & 0xFF;
        int gr = rgb[i] >> 8 & 0xFF;
        int b = rgb[i] & 0xFF;
        rgb[i] = (a << 24 | (r - 20 < 0 ? 0 : r - 20) << 16 | (gr - 20 < 0 ? 0 : gr - 20) << 
          8 | (b - 20 < 0 ? 0 : b - 20));
      }
      workImage = 
        Image.createRGBImage(rgb, workImage.getWidth(), workImage.getHeight(), 
        true);

      repaint();
      darkenPending = false;
    }
    if (brightenPending) {
      // Brighten: 20 is added to each channel, stopping at 255; e.g. 100 becomes 120 and 250
      // becomes 255.
      int[] rgb = new int[workImage.getWidth() * workImage.getHeight()];
      workImage.getRGB(rgb, 
        0, 
        workImage.getWidth(), 
        0, 0, workImage.getWidth(), workImage.getHeight());
      for (int i = 0; i < rgb.length; i++) {
        int a = rgb[i] >> 24 & 0xFF;
        int r = rgb[i] >> 16 & 0xFF;
        int gr = rgb[i] >> 8 & 0xFF;
        int b = rgb[i] & 0xFF;
        rgb[i] = (a << 24 | (r + 20 > 255 ? 255 : r + 20) << 16 | (gr + 20 > 255 ? 255 : gr + 20) << 
          8 | (b + 20 > 255 ? 255 : b + 20));
      }
      workImage = 
        Image.createRGBImage(rgb, workImage.getWidth(), workImage.getHeight(), 
        true);

      repaint();
      brightenPending = false;
    }
    if (blurPending) {
      // Blur: each pixel becomes the per-channel mean of the 3 x 3 block around it, with alpha
      // taken from the centre pixel. Indices are flat, so the loop starts one row plus one pixel
      // in and stops the same distance from the end, and the first and last rows keep their
      // pixels.
      int[] rgb = new int[workImage.getWidth() * workImage.getHeight()];
      workImage.getRGB(rgb, 
        0, 
        workImage.getWidth(), 
        0, 0, workImage.getWidth(), workImage.getHeight());
      int w = workImage.getWidth();
      // At a row end, the left and right neighbours come by flat index from the adjacent row.
      // Because rgb is written in place, the pixels above and to the left are already averaged
      // when a pixel is computed.
      for (int i = 1 + w; i < rgb.length - 1 - w; i++) {
        int a = rgb[i] >> 24 & 0xFF;
        int r1 = rgb[(i - 1 - w)] >> 16 & 0xFF;
        int g1 = rgb[(i - 1 - w)] >> 8 & 0xFF;
        int b1 = rgb[(i - 1 - w)] & 0xFF;
        int r2 = rgb[(i - w)] >> 16 & 0xFF;
        int g2 = rgb[(i - w)] >> 8 & 0xFF;
        int b2 = rgb[(i - w)] & 0xFF;
        int r3 = rgb[(i + 1 - w)] >> 16 & 0xFF;
        int g3 = rgb[(i + 1 - w)] >> 8 & 0xFF;
        int b3 = rgb[(i + 1 - w)] & 0xFF;
        int r4 = rgb[(i - 1)] >> 16 & 0xFF;
        int g4 = rgb[(i - 1)] >> 8 & 0xFF;
        int b4 = rgb[(i - 1)] & 0xFF;
        int r5 = rgb[i] >> 16 & 0xFF;
        int g5 = rgb[i] >> 8 & 0xFF;
        int b5 = rgb[i] & 0xFF;
        int r6 = rgb[(i + 1)] >> 16 & 0xFF;
        int g6 = rgb[(i + 1)] >> 8 & 0xFF;
        int b6 = rgb[(i + 1)] & 0xFF;
        int r7 = rgb[(i - 1 + w)] >> 16 & 0xFF;
        int g7 = rgb[(i - 1 + w)] >> 8 & 0xFF;
        int b7 = rgb[(i - 1 + w)] & 0xFF;
        int r8 = rgb[(i + w)] >> 16 & 0xFF;
        int g8 = rgb[(i + w)] >> 8 & 0xFF;
        int b8 = rgb[(i + w)] & 0xFF;
        int r9 = rgb[(i + 1 + w)] >> 16 & 0xFF;
        int g9 = rgb[(i + 1 + w)] >> 8 & 0xFF;
        int b9 = rgb[(i + 1 + w)] & 0xFF;
        // Example: nine red values that sum to 900 give a red of 100.
        rgb[i] = (a << 24 | (r1 + r2 + r3 + r4 + r5 + r6 + r7 + r8 + r9) / 9 << 16 | 
          (g1 + g2 + g3 + g4 + g5 + g6 + g7 + g8 + g9) / 9 << 8 | (b1 + b2 + b3 + b4 + b5 + b6 + 
          b7 + b8 + b9) / 9);
      }

      workImage = 
        Image.createRGBImage(rgb, workImage.getWidth(), workImage.getHeight(), 
        true);

      repaint();
      blurPending = false;
    }
    if (sepiaPending) {
      // Sepia: the grey mean becomes blue, red becomes grey plus 80 and green becomes grey plus
      // 40, each capped at 255; e.g. grey 200 gives r=255, g=240, b=200.
      int[] rgb = new int[workImage.getWidth() * workImage.getHeight()];
      workImage.getRGB(rgb, 
        0, 
        workImage.getWidth(), 
        0, 0, workImage.getWidth(), workImage.getHeight());
      for (int i = 0; i < rgb.length; i++) {
        int a = rgb[i] >> 24 & 0xFF;
        int r = rgb[i] >> 16 & 0xFF;
        int gr = rgb[i] >> 8 & 0xFF;
        int b = rgb[i] & 0xFF;
        int gray = (r + gr + b) / 3;
        r = gray + 80;
        gr = gray + 40;
        if (r > 255) {
          r = 255;
        }
        if (gr > 255) {
          gr = 255;
        }
        b = gray;
        rgb[i] = (a << 24 | r << 16 | gr << 8 | b);
      }
      workImage = 
        Image.createRGBImage(rgb, workImage.getWidth(), workImage.getHeight(), 
        true);

      repaint();
      sepiaPending = false;
    }
    // Main menu panel: as wide as the widest row and one font line per row. h adds 6 pixels, so
    // the rows end 36 pixels above the screen bottom, 6 above the info bar. With a 12-pixel font
    // and 5 rows, h is 66 and the panel runs from screenHeight-96 to screenHeight-36.
    if (showMainMenu) {
      int w = font.stringWidth(mainMenuItems[0]);
      int h = font.getHeight() * mainMenuItems.length + 6;
      int rh = font.getHeight();
      for (int i = 0; i < mainMenuItems.length; i++) {
        if (font.stringWidth(mainMenuItems[i]) > w) {
          w = font.stringWidth(mainMenuItems[i]);
        }
      }
      Colors.setFillColor(g, Colors.themeHighlightColor);
      // The fill is drawn with drawRGB and processAlpha true, so the constant alpha in the top
      // byte is blended over the picture. setFillColor loads the theme highlight into
      // Colors.fillRed, fillGreen and fillBlue first.
      int[] rgb = new int[w * (rh * mainMenuItems.length)];
      for (int i = 0; i < rgb.length; i++) {
        int a = -1610612736;
        int r = Colors.fillRed;
        int gr = Colors.fillGreen;
        int b = Colors.fillBlue;
        rgb[i] = (a | r << 16 | gr << 8 | b);
      }
      g.drawRGB(rgb, 0, w, 0, screenHeight - 30 - h, w, 
        rh * mainMenuItems.length, 
        true);
      // All rows are drawn in green, then the selected row is drawn again in the theme light
      // colour and outlined with a rounded box as wide as its text.
      g.setColor(90, 200, 90);
      for (int i = 0; i < mainMenuItems.length; i++) {
        g.drawString(mainMenuItems[i], 0, 
          screenHeight - 30 - h + i * rh, 
          Graphics.TOP | Graphics.LEFT);
      }
      g.setColor(Colors.themeLightColor);
      g.drawString(mainMenuItems[menuIndex], 0, 
        screenHeight - 30 - h + menuIndex * rh, Graphics.TOP | Graphics.LEFT);

      g.drawRoundRect(0, 
        screenHeight - 30 - h + menuIndex * rh, 
        font.stringWidth(mainMenuItems[menuIndex]), rh, 4, 2);

      repaint();
    }
    // Rotate submenu: laid out like the main menu but shifted right by half the width of the first
    // main menu row. It has eight rows, so its top sits higher than the main menu's.
    if (showRotateMenu) {
      int w = font.stringWidth(rotateMenuItems[0]);
      int h = font.getHeight() * rotateMenuItems.length + 6;
      int rh = font.getHeight();
      for (int i = 0; i < rotateMenuItems.length; i++) {
        if (font.stringWidth(rotateMenuItems[i]) > w) {
          w = font.stringWidth(rotateMenuItems[i]);
        }
      }
      Colors.setFillColor(g, Colors.themeHighlightColor);
      int[] rgb = new int[w * (rh * rotateMenuItems.length)];
      for (int i = 0; i < rgb.length; i++) {
        int a = -1610612736;
        int r = Colors.fillRed;
        int gr = Colors.fillGreen;
        int b = Colors.fillBlue;
        rgb[i] = (a | r << 16 | gr << 8 | b);
      }
      g.drawRGB(rgb, 0, w, font.stringWidth(mainMenuItems[0]) / 2, 
        screenHeight - 30 - h, w, rh * rotateMenuItems.length, true);

      g.setColor(90, 200, 90);
      for (int i = 0; i < rotateMenuItems.length; i++) {
        g.drawString(rotateMenuItems[i], 
          font.stringWidth(mainMenuItems[0]) / 2, 
          screenHeight - 30 - h + i * rh, Graphics.TOP | Graphics.LEFT);
      }

      g.setColor(Colors.themeLightColor);
      g.drawString(rotateMenuItems[rotateIndex], font.stringWidth(mainMenuItems[0]) / 2, 
        screenHeight - 30 - h + rotateIndex * rh, Graphics.TOP | Graphics.LEFT);

      g.drawRoundRect(font.stringWidth(mainMenuItems[0]) / 2, 
        screenHeight - 30 - h + rotateIndex * rh, font.stringWidth(rotateMenuItems[rotateIndex]), 
        rh, 4, 2);

      repaint();
    }
    // Effect submenu: the same layout as the rotate submenu, with six rows.
    if (showEffectMenu) {
      int w = font.stringWidth(effectMenuItems[0]);
      int h = font.getHeight() * effectMenuItems.length + 6;
      int rh = font.getHeight();
      for (int i = 0; i < effectMenuItems.length; i++) {
        if (font.stringWidth(effectMenuItems[i]) > w) {
          w = font.stringWidth(effectMenuItems[i]);
        }
      }
      Colors.setFillColor(g, Colors.themeHighlightColor);
      int[] rgb = new int[w * (rh * effectMenuItems.length)];
      for (int i = 0; i < rgb.length; i++) {
        int a = -1610612736;
        int r = Colors.fillRed;
        int gr = Colors.fillGreen;
        int b = Colors.fillBlue;
        rgb[i] = (a | r << 16 | gr << 8 | b);
      }
      g.drawRGB(rgb, 0, w, font.stringWidth(mainMenuItems[0]) / 2, 
        screenHeight - 30 - h, w, rh * effectMenuItems.length, true);

      g.setColor(90, 200, 90);
      for (int i = 0; i < effectMenuItems.length; i++) {
        g.drawString(effectMenuItems[i], 
          font.stringWidth(mainMenuItems[0]) / 2, 
          screenHeight - 30 - h + i * rh, Graphics.TOP | Graphics.LEFT);
      }

      g.setColor(Colors.themeLightColor);
      g.drawString(effectMenuItems[effectIndex], font.stringWidth(mainMenuItems[0]) / 2, 
        screenHeight - 30 - h + effectIndex * rh, Graphics.TOP | Graphics.LEFT);

      g.drawRoundRect(font.stringWidth(mainMenuItems[0]) / 2, 
        screenHeight - 30 - h + effectIndex * rh, font.stringWidth(effectMenuItems[effectIndex]), 
        rh, 4, 2);

      repaint();
    }
    if (showInfo) {
      int[] rgb = new int[screenWidth * (screenHeight - 30)];
      Colors.setFillColor(g, Colors.themeHighlightColor);
      for (int i = 0; i < rgb.length; i++) {
        int a = -1610612736;
        int r = Colors.fillRed;
        int gr = Colors.fillGreen;
        int b = Colors.fillBlue;
        rgb[i] = (a | r << 16 | gr << 8 | b);
      }
      // The info bar is the bottom 30 rows.
      g.drawRGB(rgb, 0, screenWidth, 0, screenHeight - 30, 
        screenWidth, 30, true);
      String title = FtpMid.FileSelect.names[fileIndex];
      g.setFont(font);
      g.setColor(Colors.themeLightColor);
      g.drawString(title, 
        screenWidth / 2, 
        screenHeight - 26, Graphics.TOP | Graphics.HCENTER);


      String size;

      // The size line reads width x height : turn. Values 0 to 3 print rotation*90 and mirrored 4
      // to 7 print -(rotation-4)*90; e.g. a 300 x 200 picture at rotation 5 prints 200 x 300 :
      // -90, since its size is swapped. The '* ' prefix marks the ImageFileLoader.loadImage path.
      if (ImageFileLoader.defaultChar == '*') {
        size = 
          new StringBuffer().append("* ")
          .append(imageWidth)
          .append(" x ")
          .append(imageHeight)
          .append(" : ")
          .append(rotation < 4 ? rotation * 90 : -(rotation - 4) * 90)
          .toString();
      }
      else
      {
        size = 
          new StringBuffer().append(imageWidth)
          .append(" x ")
          .append(imageHeight)
          .append(" : ")
          .append(rotation < 4 ? rotation * 90 : -(rotation - 4) * 90)
          .toString();
      }

      g.setColor(Colors.themeLightColor);
      g.drawString(size, 
        screenWidth / 2, 
        screenHeight - 13, Graphics.TOP | Graphics.HCENTER);
    }
  }

  /**
   * Rebuilds rotatedImage from imgx with the Sprite transform for rotation, then draws it into the
   * buffer centred on the offset. imageWidth and imageHeight are already swapped for odd values,
   * so the corner is placed for the turned size; e.g. offset (120, 160) and a drawn size of 300 x
   * 200 put the top-left at (-30, 60). A rotation outside 0 to 7 keeps the previous rotatedImage.
   */
  private void renderRotated() {
    if (rotation == 0)
    {
      rotatedImage = 
        Image.createImage(imgx, 0, 0, imgx.getWidth(), imgx.getHeight(), 
        Sprite.TRANS_NONE);
    }
    if (rotation == 1)
    {
      rotatedImage = 
        Image.createImage(imgx, 0, 0, imgx.getWidth(), imgx.getHeight(), 
        Sprite.TRANS_ROT90);
    }
    if (rotation == 2)
    {
      rotatedImage = 
        Image.createImage(imgx, 0, 0, imgx.getWidth(), imgx.getHeight(), 
        Sprite.TRANS_ROT180);
    }
    if (rotation == 3)
    {
      rotatedImage = 
        Image.createImage(imgx, 0, 0, imgx.getWidth(), imgx.getHeight(), 
        Sprite.TRANS_ROT270);
    }
    if (rotation == 4)
    {
      rotatedImage = 
        Image.createImage(imgx, 0, 0, imgx.getWidth(), imgx.getHeight(), 
        Sprite.TRANS_MIRROR);
    }
    if (rotation == 5)
    {
      rotatedImage = 
        Image.createImage(imgx, 0, 0, imgx.getWidth(), imgx.getHeight(), 
        Sprite.TRANS_MIRROR_ROT90);
    }
    if (rotation == 6)
    {
      rotatedImage = 
        Image.createImage(imgx, 0, 0, imgx.getWidth(), imgx.getHeight(), 
        Sprite.TRANS_MIRROR_ROT180);
    }
    if (rotation == 7)
    {
      rotatedImage = 
        Image.createImage(imgx, 0, 0, imgx.getWidth(), imgx.getHeight(), 
        Sprite.TRANS_MIRROR_ROT270);
    }
    // The buffer is cleared first, so a pan or a turn leaves nothing of the last position.
    bufferGraphics.setColor(0);
    bufferGraphics.fillRect(0, 0, workImage.getWidth(), workImage.getHeight());
    bufferGraphics.drawImage(rotatedImage, 
      offsetX - imageWidth / 2, 
      offsetY - imageHeight / 2, Graphics.TOP | Graphics.LEFT);
  }

  /**
   * Runs main menu row index: 0 and 1 open the rotate or effect submenu, 2 builds the fit preview,
   * 3 opens ImagePreview with what is shown, and 4 renders the full-size result and opens it.
   * Every case closes the main menu and resets its highlight.
   */
  private void applyMenuItem(int index)
  {
    if (index == 0) {
      menuIndex = 0;
      showMainMenu = false;
      showRotateMenu = true;
    }
    if (index == 1) {
      menuIndex = 0;
      showMainMenu = false;
      showEffectMenu = true;
    }
    if (index == 2) {
      menuIndex = 0;
      showMainMenu = false;
      // The fit preview scales rotatedImage to a target height, keeping its proportions. On odd
      // rotations the drawn height is imgx's width. A 400 x 300 source turned to 300 x 400 is
      // scaled to height getWidth(), e.g. 240, giving 180 x 240. A 300 x 400 source turned to 400
      // x 300 gets height 300*240/400 = 180 and width 240.
      if ((rotation == 1) || 
        (rotation == 3) || 
        (rotation == 5) || 
        (rotation == 7)) {
        if (imgx.getWidth() > imgx.getHeight()) {
          fitImage = 
            scaleImage(rotatedImage, 
            0, 
            getWidth());
        }
        else
        {
          fitImage = 
            scaleImage(rotatedImage, 
            0, 
            imgx.getWidth() * 
            getWidth() / 
            imgx.getHeight());
        }
      }
      else
      {
        // Unturned: a tall picture is scaled to the screen height. A wide one is scaled to the
        // height that makes its width equal the screen width; e.g. 400 x 300 on a 240-wide screen
        // gives height 180 and width 240.
        if (imgx.getHeight() > imgx.getWidth()) {
          fitImage = 
            scaleImage(rotatedImage, 
            0, 
            getHeight());
        }
        else
        {
          fitImage = 
            scaleImage(rotatedImage, 
            0, 
            imgx.getHeight() * 
            getWidth() / 
            imgx.getWidth());
        }
      }showFitPreview = true;
      repaint();
    }
    // Opens ImagePreview with the fit preview if it is shown. Otherwise it opens the screen
    // buffer, which is screen-sized and holds any effects already applied.
    if (index == 3) {
      menuIndex = 0;
      showMainMenu = false;
      if (showFitPreview) {
        FtpMid.dsp.setCurrent(new ImagePreview(backScreen, fitImage));
      }
      else
        FtpMid.dsp.setCurrent(new ImagePreview(backScreen, workImage));
    }
    // Builds the result at the source's full size: imgx gets the current transform again, then
    // every logged effect runs in the order it was chosen.
    if (index == 4) {
      menuIndex = 0;
      showMainMenu = false;
      Image rotatedImageTemp = null;
      if (rotation == 0)
      {
        rotatedImageTemp = 
          Image.createImage(imgx, 0, 0, imgx.getWidth(), imgx.getHeight(), 
          Sprite.TRANS_NONE);
      }
      if (rotation == 1)
      {
        rotatedImageTemp = 
          Image.createImage(imgx, 0, 0, imgx.getWidth(), imgx.getHeight(), 
          Sprite.TRANS_ROT90);
      }
      if (rotation == 2)
      {
        rotatedImageTemp = 
          Image.createImage(imgx, 0, 0, imgx.getWidth(), imgx.getHeight(), 
          Sprite.TRANS_ROT180);
      }
      if (rotation == 3)
      {
        rotatedImageTemp = 
          Image.createImage(imgx, 0, 0, imgx.getWidth(), imgx.getHeight(), 
          Sprite.TRANS_ROT270);
      }
      if (rotation == 4)
      {
        rotatedImageTemp = 
          Image.createImage(imgx, 0, 0, imgx.getWidth(), imgx.getHeight(), 
          Sprite.TRANS_MIRROR);
      }
      if (rotation == 5)
      {
        rotatedImageTemp = 
          Image.createImage(imgx, 0, 0, imgx.getWidth(), imgx.getHeight(), 
          Sprite.TRANS_MIRROR_ROT90);
      }
      if (rotation == 6)
      {
        rotatedImageTemp = 
          Image.createImage(imgx, 0, 0, imgx.getWidth(), imgx.getHeight(), 
          Sprite.TRANS_MIRROR_ROT180);
      }
      if (rotation == 7)
      {
        rotatedImageTemp = 
          Image.createImage(imgx, 0, 0, imgx.getWidth(), imgx.getHeight(), 
          Sprite.TRANS_MIRROR_ROT270);
      }
      // replay the recorded effects on the full-size image
      for (int effect = 0; effect < effectCount; effect++) {
        System.out.println(effectNames[effect]);
        // The same greyscale as in paint, applied to the full-size copy.
        if (effectNames[effect].equals("efOb")) {
          int[] rgb = new int[rotatedImageTemp.getWidth() * rotatedImageTemp.getHeight()];
          rotatedImageTemp.getRGB(rgb, 
            0, 
            rotatedImageTemp.getWidth(), 
            0, 0, rotatedImageTemp.getWidth(), rotatedImageTemp.getHeight());
          for (int i = 0; i < rgb.length; i++) {
            int a = rgb[i] >> 24 & 0xFF;
            int r = rgb[i] >> 16 & 0xFF;
            int gr = rgb[i] >> 8 & 0xFF;
            int b = rgb[i] & 0xFF;
            int average = r + gr + b;
            rgb[i] = (a << 24 | average / 3 << 16 | average / 3 << 8 | 
              average / 3);
          }
          rotatedImageTemp = 
            Image.createRGBImage(rgb, rotatedImageTemp.getWidth(), rotatedImageTemp.getHeight(), 
            true);
        }

        if (effectNames[effect].equals("efNe")) {
          int[] rgb = new int[rotatedImageTemp.getWidth() * rotatedImageTemp.getHeight()];
          rotatedImageTemp.getRGB(rgb, 
            0, 
            rotatedImageTemp.getWidth(), 
            0, 0, rotatedImageTemp.getWidth(), rotatedImageTemp.getHeight());
          for (int i = 0; i < rgb.length; i++) {
            // The negative the preview shows: each colour channel becomes 255 minus itself.
            rgb[i] = rgb[i] & 0xFF000000 | ~rgb[i] & 0xFFFFFF;
          }
          rotatedImageTemp = 
            Image.createRGBImage(rgb, rotatedImageTemp.getWidth(), rotatedImageTemp.getHeight(), 
            true);
          // The repaint calls in this loop only schedule a paint; the result is shown through
          // ImagePreview below.
          repaint();
        }

        // The same darken by 20 as in paint, stopping at 0.
        if (effectNames[effect].equals("efZa")) {
          int[] rgb = new int[rotatedImageTemp.getWidth() * rotatedImageTemp.getHeight()];
          rotatedImageTemp.getRGB(rgb, 
            0, 
            rotatedImageTemp.getWidth(), 
            0, 0, rotatedImageTemp.getWidth(), rotatedImageTemp.getHeight());
          for (int i = 0; i < rgb.length; i++) {
            int a = rgb[i] >> 24 & 0xFF;
            int r = rgb[i] >> 16 & 0xFF;
            int gr = rgb[i] >> 8 & 0xFF;
            int b = rgb[i] & 0xFF;
            rgb[i] = (a << 24 | (r - 20 < 0 ? 0 : r - 20) << 16 | (gr - 20 < 0 ? 0 : gr - 20) << 
              8 | (b - 20 < 0 ? 0 : b - 20));
          }
          rotatedImageTemp = 
            Image.createRGBImage(rgb, rotatedImageTemp.getWidth(), rotatedImageTemp.getHeight(), 
            true);

          repaint();
        }

        // The same brighten by 20 as in paint, stopping at 255.
        if (effectNames[effect].equals("efOs")) {
          int[] rgb = new int[rotatedImageTemp.getWidth() * rotatedImageTemp.getHeight()];
          rotatedImageTemp.getRGB(rgb, 
            0, 
            rotatedImageTemp.getWidth(), 
            0, 0, rotatedImageTemp.getWidth(), rotatedImageTemp.getHeight());
          for (int i = 0; i < rgb.length; i++) {
            int a = rgb[i] >> 24 & 0xFF;
            int r = rgb[i] >> 16 & 0xFF;
            int gr = rgb[i] >> 8 & 0xFF;
            int b = rgb[i] & 0xFF;
            rgb[i] = (a << 24 | (r + 20 > 255 ? 255 : r + 20) << 16 | (gr + 20 > 255 ? 255 : gr + 20) << 
              8 | (b + 20 > 255 ? 255 : b + 20));
          }
          rotatedImageTemp = 
            Image.createRGBImage(rgb, rotatedImageTemp.getWidth(), rotatedImageTemp.getHeight(), 
            true);

          repaint();
        }

        // The same in-place 3 x 3 mean as in paint, using the full-size width as the row length.
        if (effectNames[effect].equals("efSg")) {
          int[] rgb = new int[rotatedImageTemp.getWidth() * rotatedImageTemp.getHeight()];
          rotatedImageTemp.getRGB(rgb, 
            0, 
            rotatedImageTemp.getWidth(), 
            0, 0, rotatedImageTemp.getWidth(), rotatedImageTemp.getHeight());
          int w = rotatedImageTemp.getWidth();
          for (int i = 1 + w; i < rgb.length - 1 - w; i++) {
            int a = rgb[i] >> 24 & 0xFF;
            int r1 = rgb[(i - 1 - w)] >> 16 & 0xFF;
            int g1 = rgb[(i - 1 - w)] >> 8 & 0xFF;
            int b1 = rgb[(i - 1 - w)] & 0xFF;
            int r2 = rgb[(i - w)] >> 16 & 0xFF;
            int g2 = rgb[(i - w)] >> 8 & 0xFF;
            int b2 = rgb[(i - w)] & 0xFF;
            int r3 = rgb[(i + 1 - w)] >> 16 & 0xFF;
            int g3 = rgb[(i + 1 - w)] >> 8 & 0xFF;
            int b3 = rgb[(i + 1 - w)] & 0xFF;
            int r4 = rgb[(i - 1)] >> 16 & 0xFF;
            int g4 = rgb[(i - 1)] >> 8 & 0xFF;
            int b4 = rgb[(i - 1)] & 0xFF;
            int r5 = rgb[i] >> 16 & 0xFF;
            int g5 = rgb[i] >> 8 & 0xFF;
            int b5 = rgb[i] & 0xFF;
            int r6 = rgb[(i + 1)] >> 16 & 0xFF;
            int g6 = rgb[(i + 1)] >> 8 & 0xFF;
            int b6 = rgb[(i + 1)] & 0xFF;
            int r7 = rgb[(i - 1 + w)] >> 16 & 0xFF;
            int g7 = rgb[(i - 1 + w)] >> 8 & 0xFF;
            int b7 = rgb[(i - 1 + w)] & 0xFF;
            int r8 = rgb[(i + w)] >> 16 & 0xFF;
            int g8 = rgb[(i + w)] >> 8 & 0xFF;
            int b8 = rgb[(i + w)] & 0xFF;
            int r9 = rgb[(i + 1 + w)] >> 16 & 0xFF;
            int g9 = rgb[(i + 1 + w)] >> 8 & 0xFF;
            int b9 = rgb[(i + 1 + w)] & 0xFF;
            rgb[i] = (a << 24 | (r1 + r2 + r3 + r4 + r5 + r6 + r7 + r8 + r9) / 9 << 16 | 
              (g1 + g2 + g3 + g4 + g5 + g6 + g7 + g8 + g9) / 9 << 8 | (b1 + b2 + b3 + b4 + b5 + b6 + 
              b7 + b8 + b9) / 9);
          }

          rotatedImageTemp = 
            Image.createRGBImage(rgb, rotatedImageTemp.getWidth(), rotatedImageTemp.getHeight(), 
            true);
          repaint();
        }

        // The same sepia as in paint.
        if (effectNames[effect].equals("efSp")) {
          int[] rgb = new int[rotatedImageTemp.getWidth() * rotatedImageTemp.getHeight()];
          rotatedImageTemp.getRGB(rgb, 
            0, 
            rotatedImageTemp.getWidth(), 
            0, 0, rotatedImageTemp.getWidth(), rotatedImageTemp.getHeight());
          for (int i = 0; i < rgb.length; i++) {
            int a = rgb[i] >> 24 & 0xFF;
            int r = rgb[i] >> 16 & 0xFF;
            int gr = rgb[i] >> 8 & 0xFF;
            int b = rgb[i] & 0xFF;
            int gray = (r + gr + b) / 3;
            r = gray + 80;
            gr = gray + 40;
            if (r > 255) {
              r = 255;
            }
            if (gr > 255) {
              gr = 255;
            }
            b = gray;
            rgb[i] = (a << 24 | r << 16 | gr << 8 | b);
          }
          rotatedImageTemp = 
            Image.createRGBImage(rgb, rotatedImageTemp.getWidth(), rotatedImageTemp.getHeight(), 
            true);
        }
      }
      // All picture state is dropped before the next screen opens. With imgx null, a later paint
      // shows only the icon, and effectCount starts the next file with an empty log.
      imgx = null;
      workImage = null;
      fitImage = null;
      bufferGraphics = null;
      showFitPreview = false;
      effectCount = 0;
      rotatedImage = null;
      grayPending = false;
      invertPending = false;
      darkenPending = false;
      brightenPending = false;
      blurPending = false;
      sepiaPending = false;
      for (int effect = 0; effect < effectCount; effect++) {
        effectNames[effect] = null;
      }
      // Asks the VM to reclaim the dropped buffers before ImagePreview takes the full-size image.
      System.gc();
      FtpMid.dsp
        .setCurrent(new ImagePreview(backScreen, rotatedImageTemp));
    }
  }

  /**
   * Makes rot the transform; the rotate submenu calls it and stays open. Width and height swap
   * only when odd or even changes: from 0 to 3 they swap, but from 1 to 3 they do not.
   */
  private void setRotation(int rot)
  {
    menuIndex = 0;
    showMainMenu = false;
    // Turning onto the other side exchanges the drawn width and height, as setupBuffers does.
    if ((rot & 1) != (rotation & 1)) {
      swapDimensions();
    }
    rotation = rot;
    System.out.println(new StringBuffer().append("rotate:")
      .append(rotation).toString());
    repaint();
  }

  /**
   * Flips the pending flag for the chosen effect, which paint then applies once to the buffer. It
   * also appends the effect's tag to effectNames so the last main menu row can replay it. Choosing
   * an effect twice logs two tags.
   */
  private void toggleEffect(int effectId)
  {
    menuIndex = 0;
    showMainMenu = false;
    switch (effectId) {
    case 0:
      grayPending = (!grayPending);
      effectNames[effectCount] = "efOb";
      effectCount += 1;
      break;
    case 1:
      invertPending = (!invertPending);
      effectNames[effectCount] = "efNe";
      effectCount += 1;
      break;
    case 2:
      darkenPending = (!darkenPending);
      effectNames[effectCount] = "efZa";
      effectCount += 1;
      break;
    case 3:
      brightenPending = (!brightenPending);
      effectNames[effectCount] = "efOs";
      effectCount += 1;
      break;
    case 4:
      blurPending = (!blurPending);
      effectNames[effectCount] = "efSg";
      effectCount += 1;
      break;
    case 5:
      sepiaPending = (!sepiaPending);
      effectNames[effectCount] = "efSp";
      effectCount += 1;
    }

    repaint();
  }

  /**
   * Exchanges the stored drawn width and height, used whenever a picture goes onto or off its
   * side.
   */
  private void swapDimensions() {
    int temp = imageHeight;
    imageHeight = imageWidth;
    imageWidth = temp;
  }

  /**
   * The capture keys are tested before any menu state, so they act
   * even with a menu open. Each menu branch returns, so panning and file keys do nothing while a
   * menu is shown.
   */
  public final void keyPressed(int key) {
    // Key 0 calls ImageSequenceWriter.begin(10) and vibrates. Like the next two capture keys, it
    // returns at once without a repaint.
    if (key == KEY_NUM0) {
      ImageSequenceWriter.begin(10);
      FtpMid.dsp.vibrate(100);
      return;
    }
    else if (key == -8) {
      // The sequence is written to the current directory as a .gif named by
      // FileOps.formatCurrentTimestamp.
      ImageSequenceWriter.saveToFile(
        new StringBuffer().append("file:///")
        .append(FtpMid.currentPath)
        .append(FileOps.formatCurrentTimestamp()).append(".gif")
        .toString());
      FtpMid.dsp.vibrate(200);
      return;
    }
    else if (key == -36) {
      // Passes 1000 to writeValue, then adds the current screen buffer to the sequence.
      ImageSequenceWriter.writeValue(1000);
      ImageSequenceWriter.addImage(workImage);
      FtpMid.dsp.vibrate(100);
      return;
    }
    else if (key == KEY_POUND) {
      // The pound key falls through to the repaint at the end.
      showInfo = (!showInfo);
    }
    else if (showMainMenu) {
      // Up, down, 2 and 8 move the highlight but stop at the first and last rows; 5, fire, 6 and
      // right run the row.
      if ((key == keyUp) && 
        (menuIndex > 0)) {
        menuIndex -= 1;
      }
      if ((key == keyDown) && 
        (menuIndex < mainMenuItems.length - 1)) {
        menuIndex += 1;
      }
      if ((key == KEY_NUM5) || (key == keyFire) || (key == KEY_NUM6) || (key == keyRight)) {
        applyMenuItem(menuIndex);
      }
      if ((key == KEY_NUM2) && 
        (menuIndex > 0)) {
        menuIndex -= 1;
      }
      if ((key == KEY_NUM8) && 
        (menuIndex < mainMenuItems.length - 
        1)) {
        menuIndex += 1;
      }
      // This branch is reached only with showMainMenu true, so key -6 here always closes the menu.
      if (key == -6) {
        if (showMainMenu) {
          showMainMenu = false;
        }
        else {
          showMainMenu = true;
        }
      }
      return;
    }
    else if (showRotateMenu) {
      if ((key == keyUp) && 
        (rotateIndex > 0)) {
        rotateIndex -= 1;
      }
      if ((key == keyDown) && 
        (rotateIndex < rotateMenuItems.length - 1)) {
        rotateIndex += 1;
      }
      if ((key == KEY_NUM5) || (key == keyFire) || (key == KEY_NUM6) || (key == keyRight)) {
        setRotation(rotateIndex);
      }
      if ((key == KEY_NUM2) && 
        (rotateIndex > 0)) {
        rotateIndex -= 1;
      }
      if ((key == KEY_NUM8) && 
        (rotateIndex < rotateMenuItems.length - 1)) {
        rotateIndex += 1;
      }
      // Key -6 closes the submenu and the main menu; -11, left and 4 go back to the main menu.
      if (key == -6) {
        menuIndex = 0;
        showMainMenu = false;
        rotateIndex = 0;
        showRotateMenu = false;
      }
      if ((key == -11) || (key == keyLeft) || 
        (key == KEY_NUM4)) {
        showMainMenu = true;
        showRotateMenu = false;
      }
      return;
    }
    else if (showEffectMenu) {
      if ((key == keyUp) && 
        (effectIndex > 0)) {
        effectIndex -= 1;
      }
      if ((key == keyDown) && 
        (effectIndex < effectMenuItems.length - 1)) {
        effectIndex += 1;
      }
      if ((key == KEY_NUM5) || (key == keyFire) || (key == KEY_NUM6) || (key == keyRight)) {
        toggleEffect(effectIndex);
      }
      if ((key == KEY_NUM2) && 
        (effectIndex > 0)) {
        effectIndex -= 1;
      }
      if ((key == KEY_NUM8) && 
        (effectIndex < effectMenuItems.length - 1)) {
        effectIndex += 1;
      }
      if (key == -6) {
        menuIndex = 0;
        showMainMenu = false;
        effectIndex = 0;
        showEffectMenu = false;
      }
      if ((key == -11) || (key == keyLeft) || 
        (key == KEY_NUM4)) {
        showMainMenu = true;
        showEffectMenu = false;
      }
      return;
    }
    else if (key == keyDown) {
      // With no menu open, down and up open the next or previous list entry of type 2.
      nextFile();
      return;
    }
    else if (key == keyUp)
    {
      previousFile();
      return;
    }
    else if (key == KEY_STAR && imgx != null) {
      // Star builds the fit preview by the same rules as main menu row 2. The preview stays on
      // until the file changes, the canvas is left or the full-size render runs.
      if ((rotation == 1) || 
        (rotation == 3) || 
        (rotation == 5) || 
        (rotation == 7)) {
        if (imgx.getWidth() > imgx.getHeight()) {
          fitImage = 
            scaleImage(rotatedImage, 
            0, 
            getWidth());
        }
        else
        {
          fitImage = 
            scaleImage(rotatedImage, 
            0, 
            imgx.getWidth() * 
            getWidth() / 
            imgx.getHeight());
        }
      }
      else
      {
        if (imgx.getHeight() > imgx.getWidth()) {
          fitImage = 
            scaleImage(rotatedImage, 
            0, 
            getHeight());
        }
        else
        {
          fitImage = 
            scaleImage(rotatedImage, 
            0, 
            imgx.getHeight() * 
            getWidth() / 
            imgx.getWidth());
        }
      }showFitPreview = true;
    }
    else if ((key == -11) || (key == -7)) {
      // The exit keys drop the picture and buffers, ask for garbage collection and return to
      // backScreen.
      imgx = null;
      imgx = null;
      workImage = null;
      fitImage = null;
      bufferGraphics = null;
      showFitPreview = false;
      System.gc();
      FtpMid.dsp.setCurrent(backScreen);
      return;
    } else if ((key == KEY_NUM2) && (offsetY < imageHeight / 
      2)) {
      // Panning moves the centre 10 pixels at a time while that edge of the picture is off screen.
      // Key 2 needs the top edge, offsetY - imageHeight/2, above 0; with a height of 400 it runs
      // until offsetY reaches 200. A 100-tall picture centred at 160 on a 320 screen cannot pan,
      // since 160 < 50 and 160 > 270 both fail.
      offsetY += 10;
    }
    else if ((key == KEY_NUM8) && 
      (offsetY > screenHeight - imageHeight / 
      2)) {
      // Key 8 needs the bottom edge, offsetY + imageHeight/2, below the screen bottom. Because of
      // the 10-pixel steps, the last step can go up to 9 pixels past that limit.
      offsetY -= 10;
    }
    else if ((key == KEY_NUM4) && (offsetX < imageWidth / 
      2)) {
      offsetX += 10;
    }
    else if ((key == KEY_NUM6) && 
      (offsetX > screenWidth - imageWidth / 
      2)) {
      offsetX -= 10;
    }
    else if (key == KEY_NUM5) {
      // Key 5 centres the picture on the screen again.
      offsetX = (getWidth() / 2);
      offsetY = (getHeight() / 2);
    }
    else
    {
      // Keys not matched above return without a repaint. Key -6 toggles the main menu, which has
      // nothing to act on while no image is shown.
      if (key != -6 || imgx == null) {
        return;
      }
      if (showMainMenu)
        showMainMenu = false;
      else {
        showMainMenu = true;
      }
    }

    repaint();
  }

  /**
   * Held number keys pan by the same limits as keyPressed and repaint after each step; the menu
   * flags are not checked here.
   */
  public final void keyRepeated(int key) {
    if ((key == KEY_NUM2) && (offsetY < imageHeight / 2)) {
      offsetY += 10;
      repaint();
    }
    else if ((key == KEY_NUM8) && 
      (offsetY > screenHeight - imageHeight / 
      2)) {
      offsetY -= 10;
      repaint();
    }
    else if ((key == KEY_NUM4) && (offsetX < imageWidth / 2)) {
      offsetX += 10;
      repaint();
    }
    else if ((key == KEY_NUM6) && 
      (offsetX > screenWidth - imageWidth / 
      2)) {
      offsetX -= 10;
      repaint();
    }
  }

  /**
   * Drops the current picture, buffers, fit preview and effect log. It then moves the file list
   * cursor to the next entry of type 2 through FtpMid.FileSelect.findNextOfType and calls
   * openEntry. rotation is kept, so the next picture opens with the same transform.
   */
  private void nextFile() {
    imgx = null;
    workImage = null;
    fitImage = null;
    bufferGraphics = null;
    showFitPreview = false;
    effectCount = 0;
    rotatedImage = null;
    grayPending = false;
    invertPending = false;
    darkenPending = false;
    brightenPending = false;
    blurPending = false;
    sepiaPending = false;
    for (int effect = 0; effect < effectCount; effect++) {
      effectNames[effect] = null;
    }
    System.gc();
    fileIndex = FtpMid.FileSelect.findNextOfType(fileIndex, 2);
    FtpMid.FileSelect.setCursor(fileIndex);
    new StringBuffer().append(FtpMid.currentPath).append(
      FtpMid.FileSelect.names[fileIndex]).toString();
    FtpMid.currentFile = FtpMid.FileSelect.names[fileIndex];
    FtpMid.FileSelect.openEntry();
  }

  /**
   * Works like nextFile, but steps back with findPrevOfType.
   */
  private void previousFile() {
    imgx = null;
    workImage = null;
    fitImage = null;
    bufferGraphics = null;
    showFitPreview = false;
    effectCount = 0;
    rotatedImage = null;
    grayPending = false;
    invertPending = false;
    darkenPending = false;
    brightenPending = false;
    blurPending = false;
    sepiaPending = false;
    for (int effect = 0; effect < effectCount; effect++) {
      effectNames[effect] = null;
    }
    System.gc();
    fileIndex = FtpMid.FileSelect.findPrevOfType(fileIndex, 2);
    FtpMid.FileSelect.setCursor(fileIndex);
    new StringBuffer().append(FtpMid.currentPath).append(
      FtpMid.FileSelect.names[fileIndex]).toString();
    FtpMid.currentFile = FtpMid.FileSelect.names[fileIndex];
    FtpMid.FileSelect.openEntry();
  }

  // bilinear scaling to the given height, keeping the aspect ratio
  private static Image scaleImage(Image imgx, int mm, int newHeight) {
    // A null image gives null.
    if (imgx == null) {
      return null;
    }

    // mm rows are left out at the bottom of the source; every caller here passes 0.
    int height = imgx.getHeight() - mm;
    int width = imgx.getWidth();
    // The width follows the height ratio; e.g. a 300 x 400 source scaled to height 240 gives
    // 300*240/400 = 180.
    int newwidth = width * newHeight / height;
    // source step per output pixel, 8.8 fixed point
    int step = (height << 8) / newHeight;
    // One step serves both axes because the proportions are kept; for the example above, (400 <<
    // 8)/240 = 426, about 1.66 source pixels per output pixel.
    int newSize = newwidth * newHeight;

    int[] outPixels = new int[0];
    // Any Throwable, such as running out of memory, ends the scaling quietly. Output pixels not
    // yet written at that point stay 0 and come out black.
    try
    {
      int[] inPixels = new int[width * height];
      outPixels = new int[newSize];

      imgx.getRGB(inPixels, 0, width, 0, 0, width, height);

      for (int y = 0; y < newHeight; y++) {
        // py and fy are the whole part and the fraction (0 to 255) of the source row; e.g. y = 10
        // gives 4260, so py = 16 and fy = 164.
        int py = min(y * step >> 8, height);
        int fy = y * step - (py << 8);

        for (int x = 0; x < newwidth; x++) {
          int px = min(x * step >> 8, width);
          int fx = x * step - (px << 8);
          // The right and lower neighbours are clamped to the last column and row.
          int px1 = min(px + 1, width - 1);
          int py1 = min(py + 1, height - 1);

          int rgb1 = inPixels[(width * py + px)];
          int rgb2 = inPixels[(width * py + px1)];
          int rgb3 = inPixels[(width * py1 + px)];
          int rgb4 = inPixels[(width * py1 + px1)];

          int index = newwidth * y + x;
          outPixels[index] = 0;

          // Only the blue, green and red bytes are blended, and the image is made with
          // processAlpha false, so the source alpha is dropped. The weights are 255 - f and f, and
          // dividing by 65025 = 255*255 brings each sum back into 0 to 255.
          for (int shift = 0; shift <= 16; shift += 8) {
            outPixels[index] += 
              (getColorI(rgb1, shift) * (255 - fx) * (255 - fy) + 
              getColorI(rgb2, shift) * fx * (255 - fy) + 
              getColorI(rgb3, shift) * (255 - fx) * fy + 
              getColorI(rgb4, shift) * fx * fy) / 
              65025 << 
              shift;
          }
        }
      }
    }
    catch (Throwable e) {
    }
    return 
      Image.createRGBImage(outPixels, newwidth, newHeight, false);
  }

  private static int min(int n1, int n2) {
    return n1 <= n2 ? n1 : n2;
  }

  /**
   * Returns the 8-bit channel at bit offset shift; e.g. shift 8 of 0x00FF8040 gives 0x80.
   */
  private static int getColorI(int argb, int shift) {
    return argb >> shift & 0xFF;
  }
}
