/*
 * Full-screen editor that changes pixel alpha in a copy of an image held as an ARGB int array. The
 * picture is drawn over a selectable backdrop colour so that transparency shows, with a crosshair
 * moved by keys or pointer and, at zoom 2 or more, an enlarged crop around the cursor in the
 * top-right corner. FIRE or a tap gives pickedAlpha to every pixel sharing the colour under the
 * cursor, and keys 1 and 3 step alphaValue and reapply it to the whole image. The left soft key
 * writes the result back: in mode 1 to the current EditorCanvas.buf slot, otherwise to P.saveimage
 * before opening a FileBrowser. The mode constructor also sets EditorCanvas.cinst to 3, which
 * enables keys 0 and # to save and switch between neighbouring buffer slots.
 */
package app.editor;

import Main.L;
import Main.P;
import Main.PPM;
import Main.KeyCodes;

import app.image.EditorCanvas;
import app.image.ImageUtils;

import app.cache.FileBrowser;

import ui.DrawUtils;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public class PixelEditCanvas extends Canvas {
    /**
     * Captured once in the constructors after full-screen mode is set; paint and the pointer hit
     * tests rely on them.
     */
    private int canvasWidth, canvasHeight;
    private int imageWidth;          // Shirina izobrazheniya
    private int imageHeight;         // Vysota izobrazheniya
    /**
     * Row-major ARGB, imageWidth per row; edits act on this array and only reach an Image when
     * saved or painted.
     */
    private int[] pixels;            // Massiv pikseley izobrazheniya
    /**
     * Screen position of the image's top-left pixel; the image pixel under the cursor is cursorX -
     * offsetX, cursorY - offsetY.
     */
    private int offsetX = 0;         // Smeschenie izobrazheniya po X
    private int offsetY = 0;         // Smeschenie izobrazheniya po Y
    /**
     * Cursor coordinates are in screen pixels, not image pixels.
     */
    private int cursorX = 10;        // Pozitsiya kursora po X
    private int cursorY = 10;
    private byte cursorRadius = 4;   // Razmer perekrestiya kursora
    private byte moveStep = 1;       // Shag dvizheniya kursora
    private short pickedAlpha = 255; // Znachenie dlya zameny cveta
    private short alphaValue = 255;  // Alfa-kanal
    private int colorIndex = 0;      // Indeks vybrannogo cveta palitry
    private byte editMode;           // Rezhim redaktirovaniya
    /**
     * 1 hides the preview; keys cycle it through 1..9, and paint may raise it by 4 when a crop
     * fails.
     */
    private int zoomLevel = 1;       // Uroven zumirovaniya
    private Image previewImage;      // Predprosmotr pri zumirovanii

    private Displayable parentScreen;
    /**
     * Backdrop colours drawn behind the image and cycled with the star key, so transparent pixels
     * show against each in turn.
     */
    private int[] paletteColors = {0xCCCCCC, 0xFF00FF, 0x444444, 0xEEEE};

    public PixelEditCanvas(Displayable prevScreen) {
        parentScreen = prevScreen;
        setFullScreenMode(true);
        canvasWidth = getWidth();
        canvasHeight = getHeight();
        editMode = 0;

        // Zagruzka izobrazheniya v massiv pikseley
        imageWidth = P.saveimage.getWidth();
        imageHeight = P.saveimage.getHeight();
        pixels = new int[imageWidth * imageHeight];
        P.saveimage.getRGB(pixels, 0, imageWidth, 0, 0, imageWidth, imageHeight);
    }

    public PixelEditCanvas(Displayable prevScreen, byte mode) {
        parentScreen = prevScreen;
        setFullScreenMode(true);
        canvasWidth = getWidth();
        canvasHeight = getHeight();
        editMode = mode;
        EditorCanvas.cinst = 3;
        EditorCanvas.chaspressed = true;

        // Zagruzka izobrazheniya v massiv pikseley
        loadImage(EditorCanvas.buf[EditorCanvas.bufID - 1]);
    }

    public void paint(Graphics g) {
        setFullScreenMode(true);

        // Ochistka ekrana
        g.setColor(0xC0C0C0);
        g.fillRect(0, 0, canvasWidth, canvasHeight);

        // Ustanovka fona dlya izobrazheniya
        g.setColor(paletteColors[colorIndex]);
        // Filling the image area with the backdrop first lets pixels with low alpha show it
        // through.
        g.fillRect(offsetX, offsetY, imageWidth, imageHeight);

        // Otrisovka ramki vokrug izobrazheniya
        g.setColor(0x000000);
        g.drawRect(offsetX - 1, offsetY - 1, imageWidth + 1, imageHeight + 1);

        // Otrisovka izobrazheniya
        g.drawImage(Image.createRGBImage(pixels, imageWidth, imageHeight, true), offsetX, offsetY, Graphics.TOP | Graphics.LEFT);

        if (zoomLevel >= 2) {
            // Without changing zoom, an EditorCanvas.zm of 60 and zoom 3 give a 20-pixel crop
            // scaled up to 60.
            int previewSize = EditorCanvas.zm;
            try {
                // The crop starts half the crop width left of the cursor's image column and is
                // clamped into the image: with the 20-pixel crop and a cursor at image x 5, max(5
                // - 10, 0) gives 0.
                int cropX = Math.min(Math.max(cursorX - offsetX - (previewSize / 2) / zoomLevel, 0), imageWidth - (previewSize / zoomLevel));
                int cropY = Math.min(Math.max(cursorY - offsetY - (previewSize / 2) / zoomLevel, 0), imageHeight - (previewSize / zoomLevel));

                try {
                    previewImage = Image.createImage(Image.createRGBImage(pixels, imageWidth, imageHeight, false), cropX, cropY, previewSize / zoomLevel, previewSize / zoomLevel, Sprite.TRANS_NONE);
                } catch (Exception e) {
                    try {
                        // If the crop fails, for example when the image is narrower than the crop,
                        // zoom rises by 4 to shrink the crop; the raised level stays for later
                        // paints.
                        zoomLevel += 4;
                        previewImage = Image.createImage(Image.createRGBImage(pixels, imageWidth, imageHeight, false), cropX, cropY, previewSize / zoomLevel, previewSize / zoomLevel, Sprite.TRANS_NONE);
                    } catch (Exception ex) {
                        // When the smaller crop fails as well, a blank preview of full size is
                        // used.
                        previewImage = Image.createImage(previewSize, previewSize);
                    }
                }

                // The marker uses the current colour made opaque when EditorCanvas.crc is set,
                // otherwise opaque red.
                int color = EditorCanvas.crc ? 0xff000000 | P.curcolor : 0xffff0000;

                // The marker is drawn only while the cursor lies over the image.
                if (cursorX - offsetX >= 0 && cursorX - offsetX < imageWidth
                        && cursorY - offsetY >= 0 && cursorY - offsetY < imageHeight) {
                    previewImage = ImageUtils.changePixel(previewImage,
                            cursorX - offsetX - (cropX + (previewSize / zoomLevel)),
                            previewImage.getHeight() - Math.abs((cursorY - offsetY) + 1 - (cropY + (previewSize / zoomLevel))),
                            color);
                }

                // Enlarging comes after marking, so the marker pixel scales with the crop.
                previewImage = ImageUtils.Resize(previewImage, previewSize, previewSize);
                // P.az is taken as a percentage: 100 gives 0, and 50 gives 50 * 255 / 100 - 255 =
                // -128.
                previewImage = ImageUtils.change(previewImage, 0, P.az * 255 / 100 - 255);
            } catch (Exception e) {
                e.printStackTrace();
                // Any other failure while building the preview also ends in a blank image, so the
                // drawing below always has a preview to show.
                previewImage = Image.createImage(previewSize, previewSize);
            }

            g.setColor(EditorCanvas.rgb1);
            g.drawRect(canvasWidth - 1 - previewImage.getWidth(), DrawUtils.getSoftBarHeight() - 1, previewImage.getWidth() + 2, previewImage.getHeight() + 2);
            // The preview sits against the right edge, just below the soft-bar height, inside a
            // frame drawn one pixel outside it.
            g.drawImage(previewImage, canvasWidth, DrawUtils.getSoftBarHeight(), Graphics.TOP | Graphics.RIGHT);
        }

        DrawUtils.drawSoftBar(g, L.str[L.Ok], L.str[L.Back]);

        // Within 10 pixels of an edge, image and cursor shift 25 pixels together, keeping the same
        // image pixel under the cursor; on a 132-pixel-wide screen a cursor at 125 moves to 100
        // and offsetX drops by 25. The shift runs after the image is drawn, so it shows on the
        // next repaint.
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

        byte k = cursorRadius;
        g.setColor(P.curcolor);
        g.drawLine(cursorX + 1, cursorY, cursorX + k, cursorY);
        g.drawLine(cursorX - k, cursorY, cursorX - 1, cursorY);
        g.drawLine(cursorX, cursorY - k, cursorX, cursorY - 1);
        g.drawLine(cursorX, cursorY + 1, cursorX, cursorY + k);
        // The label shows pickedAlpha and alphaValue, placed at the cursor's image coordinates
        // rather than its screen position.
        DrawUtils.drawSTRBar(g, pickedAlpha + " | " + alphaValue, cursorX - offsetX, cursorY - offsetY);
    }

    /**
     * Type 0 gives the colour found under the cursor the alpha pickedAlpha throughout the image; type 1
     * applies alphaValue to the whole image.
     */
    private void applyColor(int type) { //Применить цвет
        // Picks the pixel under the cursor by converting its screen position to image coordinates
        // with the current offsets.
        if (type == 0) pixels = ImageUtils.changecolor(pixels,
                ImageUtils.get(pixels, imageWidth, cursorX - offsetX, cursorY - offsetY),
                pickedAlpha);
        if (type == 1) pixels = ImageUtils.changealphacolor(pixels, alphaValue);
    }

    public void keyRepeated(int key) {
        // Forwarding repeats lets a held key keep moving the cursor or stepping values.
        keyPressed(key);
    }

    public void keyPressed(int key) {
        int action = getGameAction(key);

        if (key == KeyCodes.leftSoftKey) { //Сохранить изображение
            // Mode 1 returns the edited image to the editor's buffer slot; any other mode
            // publishes it through P.saveimage and opens the file browser with this canvas as its
            // return screen.
            if (editMode == 1) {
                EditorCanvas.buf[EditorCanvas.bufID - 1] = Image.createRGBImage(pixels, imageWidth, imageHeight, true);
                PPM.dsp.setCurrent(PPM.midlet.ed);
            } else {
                P.saveimage = Image.createRGBImage(pixels, imageWidth, imageHeight, true);
                PPM.dsp.setCurrent(new FileBrowser(P.path, 1, this));
            }
        }
        if (key == KeyCodes.rightSoftKey) { //Возврат на предыдущий экран
            PPM.dsp.setCurrent(parentScreen);
        }

        if (action == Canvas.UP) {
            // The bounds are checked before the step, so the cursor can move one step past an
            // edge; paint then scrolls it back in.
            if (cursorY >= 0 && cursorY <= canvasHeight) cursorY -= moveStep;
        } else if (action == Canvas.DOWN) {
            if (cursorY >= 0 && cursorY <= canvasHeight) cursorY += moveStep;
        } else if (action == Canvas.LEFT) {
            if (cursorX >= 0 && cursorX <= canvasWidth) cursorX -= moveStep;
        } else if (action == Canvas.RIGHT) {
            if (cursorX >= 0 && cursorX <= canvasWidth) cursorX += moveStep;
        } else if (action == Canvas.FIRE) {
            applyColor(0);
        } else if (key == KeyCodes.VolPlus) { //Зум (уровень увеличения)
            zoomLevel++;
            if (zoomLevel > 9) zoomLevel = 1;
        } else if (key == KeyCodes.VolMinus) { //Зум (уровень уменьшения)
            zoomLevel--;
            // Both zoom keys wrap within 1..9.
            if (zoomLevel <= 0) zoomLevel = 9;
        } else if (key == Canvas.KEY_STAR) { //Переключение палитры
            colorIndex++;
            if (colorIndex > (paletteColors.length - 1)) colorIndex = 0;
        } else if (key == Canvas.KEY_NUM7) { //Переключение цвета
            // pickedAlpha and alphaValue each wrap around within 0..255.
            pickedAlpha--;
            // pickedAlpha only sets the value FIRE applies, while alphaValue is reapplied to every
            // pixel at each step.
            if (pickedAlpha < 0) pickedAlpha = 255;
        } else if (key == Canvas.KEY_NUM9) { //Переключение цвета
            pickedAlpha++;
            if (pickedAlpha > 255) pickedAlpha = 0;
        } else if (key == Canvas.KEY_NUM1) { //Изменение прозрачности
            alphaValue--;
            if (alphaValue < 0) alphaValue = 255;
            applyColor(1);
        } else if (key == Canvas.KEY_NUM3) { //Изменение прозрачности
            alphaValue++;
            if (alphaValue > 255) alphaValue = 0;
            applyColor(1);
        } else if (key == Canvas.KEY_NUM0) {
            // Keys 0 and # work only after the mode constructor has set cinst to 3. The current
            // edits are stored in their slot first, then bufID moves only when the neighbouring
            // slot exists and is not null. For example, with bufID 2 and buf[2] filled, bufID
            // becomes 3 and buf[2] loads; at the last filled slot the same image reloads.
            if (EditorCanvas.cinst == 3) {
                EditorCanvas.buf[EditorCanvas.bufID - 1] = (Image.createRGBImage(pixels, imageWidth, imageHeight, true));
                if (EditorCanvas.bufID < EditorCanvas.buf.length && EditorCanvas.buf[EditorCanvas.bufID] != null)
                    EditorCanvas.bufID++;
                loadImage(EditorCanvas.buf[EditorCanvas.bufID - 1]);
            }
        } else if (key == Canvas.KEY_POUND && (EditorCanvas.cinst == 3)) {
            EditorCanvas.buf[EditorCanvas.bufID - 1] = (Image.createRGBImage(pixels, imageWidth, imageHeight, true));
            if (EditorCanvas.bufID > 1 && EditorCanvas.buf[EditorCanvas.bufID - 2] != null)
                EditorCanvas.bufID--;
            loadImage(EditorCanvas.buf[EditorCanvas.bufID - 1]);
        }
        // Every key, including ones that match no branch, ends with a repaint.
        repaint();
    }

    protected void pointerDragged(int x, int y) {
        // Dragging only moves the cursor and requests no repaint.
        cursorX = x;
        cursorY = y;
    }

    protected void pointerPressed(int x, int y) {
        int barHeight = DrawUtils.getSoftBarHeight();
        // Taps in the bottom soft-bar strip act as the soft keys: the left 2 * barHeight pixels
        // save and the right 2 * barHeight pixels go back.
        if (x < 2 * barHeight && y > canvasHeight - barHeight) {
            if (editMode == 1) {
                EditorCanvas.buf[EditorCanvas.bufID - 1] = Image.createRGBImage(pixels, imageWidth, imageHeight, true);
                PPM.dsp.setCurrent(PPM.midlet.ed);
            } else {
                P.saveimage = Image.createRGBImage(pixels, imageWidth, imageHeight, true);
                PPM.dsp.setCurrent(new FileBrowser(P.path, 1, this));
            }
        } else if (x > canvasWidth - 2 * barHeight && y > canvasHeight - barHeight) {
            PPM.dsp.setCurrent(parentScreen);
        } else {
            // Any other tap moves the cursor there and applies pickedAlpha to the colour found at
            // that point.
            cursorX = x;
            cursorY = y;
            applyColor(0);
        }
    }

    protected void pointerReleased(int x, int y) {
        // Release applies the same colour change again at the release point.
        cursorX = x;
        cursorY = y;
        applyColor(0);
    }

    private void loadImage(Image img) { // Zagruzka izuzbrazheniya w pamiat
        // Only the size and pixels are replaced; offsets and cursor stay as they were, so an image
        // of another size keeps the old placement.
        imageWidth = img.getWidth();
        imageHeight = img.getHeight();
        pixels = new int[imageWidth * imageHeight];
        img.getRGB(pixels, 0, imageWidth, 0, 0, imageWidth, imageHeight);
    }
}
