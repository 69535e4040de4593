/*
 * Splash screen that scales a bundled image to fit the display, centers it, and draws a red
 * progress bar from FtpMid.loadStage over FtpMid.stagesCount. A worker thread started in the
 * constructor repaints every 2.4 seconds until loadStage passes stagesCount, then calls
 * FtpMid.startUI. Scaling uses 8.8 fixed-point bilinear interpolation over the RGB channels.
 */
package unnamed;

import ftpmid.FtpMid;

import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class SplashScreen extends BaseScreen implements Runnable {
    public Thread workerThread;
    public Image splashImage;
    public int screenWidth;
    public int screenHeight;
    public int imageX;
    public int imageY;
    public int imageRight;
    public int imageBottom;
    
    public SplashScreen() {
        setFullScreenMode(true);
        screenWidth = getWidth();
        screenHeight = getHeight();
        // The thread starts before the image is loaded, so paint checks splashImage for null.
        workerThread = new Thread(this);
        workerThread.start();
        splashImage = null;
        try {
            splashImage = Image.createImage("/img/splash176.jpg");
            // Portrait images are scaled to the screen height. Landscape ones are scaled to the
            // height that makes their width match the screen: a 200x100 image on a 240-wide screen
            // gets height 100*240/200 = 120, and scaleImage then gives width 240.
            if (splashImage.getHeight() > splashImage.getWidth()) {
                splashImage = scaleImage(splashImage, 0, screenHeight);
            } else {
                int scaledHeight = splashImage.getHeight() * getWidth() / splashImage.getWidth();
                splashImage = scaleImage(splashImage, 0, scaledHeight);
            }
            // An image larger than the screen is pinned at 0 on that axis; otherwise it is
            // centered.
            if (splashImage.getWidth() > screenWidth) {
                imageX = 0;
            } else {
                imageX = (screenWidth - splashImage.getWidth()) / 2;
            }
            if (splashImage.getHeight() > screenHeight) {
                imageY = 0;
            } else {
                imageY = (screenHeight - splashImage.getHeight()) / 2;
            }
            imageRight = imageX + splashImage.getWidth();
            imageBottom = imageY + splashImage.getHeight();
            // The right and bottom edges are clipped to the screen bounds.
            if (imageRight > screenWidth) {
                imageRight = screenWidth;
            }
            if (imageBottom > screenHeight) {
                imageBottom = screenHeight;
            }
        } catch (IOException e) {
            ;
        }
    }
    
    public final void paint(Graphics graphics) {
        if (splashImage != null) {
            if (screenWidth == 240) {
                // On 240-pixel-wide screens the image is drawn 15 pixels further left.
                graphics.drawImage(splashImage, imageX - 15, imageY, Graphics.TOP | Graphics.LEFT);
            } else {
                graphics.drawImage(splashImage, imageX, imageY, Graphics.TOP | Graphics.LEFT);
            }
        }
        // 16711680 is 0xFF0000, pure red.
        graphics.setColor(16711680);
        // A stage outside 0..stagesCount draws a full bar. Otherwise the width is proportional:
        // with width 176 and stage 3 of 6, (172*3)/6 = 86 pixels.
        if (FtpMid.loadStage > FtpMid.stagesCount || FtpMid.loadStage < 0) {
            graphics.fillRect(2, 2, screenWidth - 4, 3);
        } else {
            graphics.fillRect(2, 2, (screenWidth - 4) * FtpMid.loadStage / FtpMid.stagesCount, 3);
        }
    }
    
    public final void run() {
        try {
            while (FtpMid.loadStage <= FtpMid.stagesCount) {
                Thread.sleep(2400L);
                repaint();
            }
        } catch (Exception e) {
        }
        // This runs after the loop ends or after any exception in it, so the UI always starts.
        FtpMid.startUI();
    }
    
    // 按目标高度等比双线性缩放，源图从第 topOffset 行开始取
    private static Image scaleImage(Image source, int topOffset, int targetHeight) {
        if (source == null) {
            return null;
        } else {
            int sourceHeight = source.getHeight() - topOffset;
            int sourceWidth;
            // One step is used for both axes, so the aspect ratio is kept. step holds source rows
            // per target row in 8.8 fixed point: a source 100 high and a target 200 high give step
            // (100<<8)/200 = 128.
            int targetWidth = (sourceWidth = source.getWidth()) * targetHeight / sourceHeight;
            int step = (sourceHeight << 8) / targetHeight;
            int pixelCount = targetWidth * targetHeight;
            int[] output = new int[0];

            try {
                int[] input = new int[sourceWidth * sourceHeight];
                output = new int[pixelCount];
                source.getRGB(input, 0, sourceWidth, 0, 0, sourceWidth, sourceHeight);

                for (int y = 0; y < targetHeight; y++) {
                    int srcY = clampMax(y * step >> 8, sourceHeight);
                    // Fraction between rows in 0..255: with step 128 and y = 3, 384>>8 = row 1 and
                    // fracY = 384-256 = 128, a halfway blend.
                    int fracY = y * step - (srcY << 8);

                    for (int x = 0; x < targetWidth; x++) {
                        int srcX = clampMax(x * step >> 8, sourceWidth);
                        int fracX = x * step - (srcX << 8);
                        // Neighbours are capped at the last column and row, so edge pixels reuse
                        // themselves.
                        int nextX = clampMax(srcX + 1, sourceWidth - 1);
                        int nextY = clampMax(srcY + 1, sourceHeight - 1);
                        int topLeft = input[sourceWidth * srcY + srcX];
                        int topRight = input[sourceWidth * srcY + nextX];
                        int bottomLeft = input[sourceWidth * nextY + srcX];
                        int bottomRight = input[sourceWidth * nextY + nextX];
                        int index = targetWidth * y + x;
                        output[index] = 0;

                        // Only blue, green and red are blended. Each axis weight pair sums to 255,
                        // so the four products sum to 65025, and dividing by it restores the
                        // 0..255 channel range.
                        for (int shift = 0; shift <= 16; shift += 8) {
                            output[index] += (channelByte(topLeft, shift) * (255 - fracX) * (255 - fracY)
                                    + channelByte(topRight, shift) * fracX * (255 - fracY)
                                    + channelByte(bottomLeft, shift) * (255 - fracX) * fracY
                                    + channelByte(bottomRight, shift) * fracX * fracY) / 65025 << shift;
                        }
                    }
                }
            } catch (Throwable e) {
                ;
            }

            // processAlpha is false, so the zero alpha byte left in each pixel is ignored.
            return Image.createRGBImage(output, targetWidth, targetHeight, false);
        }
    }
    
    /**
     * Caps only the upper end. Callers here pass non-negative values.
     */
    private static int clampMax(int value, int max) {
        return value > max ? max : value;
    }
    
    /**
     * Extracts the 8-bit channel that starts at the given bit shift.
     */
    private static int channelByte(int color, int shift) {
        return (color >> shift & 255);
    }
}
