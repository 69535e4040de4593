/*
 * Shows a full-screen picker that serves three modes: 1 is a grid of tool icons whose choice goes
 * to EditorCanvas.inst, 2 is a grid of cursor modes whose choice goes to EditorCanvas.curmode, and
 * 3 is an effect screen that previews an image filter and writes it into the editor's picture. Key
 * presses, key repeats, pointer taps and drags change selectedIndex and either the per-effect
 * parameter fields or EditorCanvas's static tool settings. paint reads all of these back to draw
 * hints, value bars, the icon grid or the preview. In mode 3, updatePreview runs an ImageFilter
 * built from the first image passed in, and applyPreview copies the result into EditorCanvas.I.
 * Slow effects wait for a release timestamp from keyReleased or pointerReleased before they are
 * recomputed.
 */
package ui;

import Main.L;
import Main.P;
import Main.PPM;
import Main.KeyCodes;

import app.image.EditorCanvas;
import app.image.ImageUtils;
import app.image.Dither;
import app.image.ImageFilter;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class EffectMenuCanvas extends Canvas{
    
    /**
     * Screen size is read once in the constructor, and the grid layout, hint positions, drag strip
     * and tap zones all use these cached values.
     */
    private int width, height;
    /**
     * Holds one icon per selectable entry. Its length bounds selectedIndex when moving left and
     * right, and the size of its first element sets every grid cell. In mode 3, its first element
     * is also the picture the filter starts from.
     */
    private Image[] images;
    /**
     * Holds the titles indexed by selectedIndex for the header line, so it needs at least as many
     * entries as images.
     */
    private String[] effectNames;
    /**
     * Holds the names of the effects that the tool at index 11 can use, looked up through
     * effectIndexMap. Only the three-argument constructor fills it.
     */
    private String[] optionLabels;
    /**
     * Holds the tool, the cursor mode or the effect number, depending on viewMode. Being a byte,
     * it can only count up to 127 entries.
     */
    private byte selectedIndex = 0;
    /**
     * Holds the number of cells per grid row and is recomputed by every grid paint. UP and DOWN
     * move selectedIndex by this amount, so before the first paint it is 0 and they do not move
     * the selection.
     */
    private int columnCount;
    /**
     * Raised by updatePreview once a rotation or shear preview is built with no mark set. From
     * then on, applyPreview takes the picture size from the preview.
     */
    private boolean shearApplied = false;
    // 1 = tool selection, 2 = cursor mode selection, 3 = effect preview
    private int viewMode;
    /**
     * Holds the last computed effect result. paint draws it, applyPreview copies it into the
     * picture, and the 5 key rebuilds the filter from it.
     */
    private Image preview = null;
    /**
     * Exists only in mode 3. It is built first from the image passed in, and again after each 5
     * press from the applied preview.
     */
    private ImageFilter filter;
    
    /**
     * These are the channel toggles for the inversion at index 10: 1 flips red, UP flips green and
     * 3 flips blue.
     */
    private boolean invertRed;
    private boolean invertGreen;
    private boolean invertBlue;
    /**
     * Sets the mirror direction for index 36 and is toggled by 7. true passes 2 to int2imgMirror
     * and false passes 1.
     */
    private boolean mirrorHorizontal = true;
    
    /**
     * These are the levels for the effects at indices 11 to 14 (effect0Level for 11 through
     * effect3Level for 14). Keys keep each one in 0..255, and each is passed as the second
     * argument of filter.effect.
     */
    private int effect3Level;
    private int effect1Level;
    private int effect2Level;
    private int effect0Level;

    /**
     * These are the per-channel offsets for the RGB correction at index 15, each in -255..255. 1
     * and 7 move red, UP and DOWN move green, and 3 and 9 move blue.
     */
    private int rgbRed;
    private int rgbGreen;
    private int rgbBlue;

    /**
     * These are the per-channel values for brightness at index 21, with the same range and keys as
     * the RGB offsets.
     */
    private int brightnessRed;
    private int brightnessGreen;
    private int brightnessBlue;

    /**
     * Sets the colour count for quantizing at index 25. It starts at 256 and keys keep it in
     * 1..65536.
     */
    private int quantizeColors = 256;
    /**
     * Sets the strength for smoothing at index 27, kept in 1..25.
     */
    private int smoothLevel = 1;
    /**
     * Sets the contrast per channel for index 22, kept in -150..150 by keys. updatePreview divides
     * each value by ten, so the starting 50 reaches the filter as 5.
     */
    private int contrastRed = 50;
    private int contrastGreen = 50;
    private int contrastBlue = 50;
    
    /**
     * Picks one of five 3x3 kernels for index 32. Its range is 0..4, and updatePreview passes it
     * on as 20..24.
     */
    private int boxType = 0;
    /**
     * Sets the rotation for index 16 in whole degrees, 0..359 when changed by keys.
     */
    private int rotateAngle;
    
    /**
     * Sets the hue shift for index 33, 0..359 when changed by keys, and is passed to filter.hsb
     * together with 'H'.
     */
    private int hueAngle = 1;
    /**
     * These are the shear angles for indices 34 and 35, kept in 0.0..90.0 with 45.0 meaning no
     * shear. 45.0 is subtracted before display and before the shear call, so the effective range
     * is -45..45.
     */
    private double shearVAngle = 45.0;
    private double shearHAngle = 45.0;
    /**
     * Sets the bulge for index 37 in 0..400, with 200 as the neutral point. 200 is subtracted for
     * display and for BulgeEffect, giving -200..200.
     */
    private int bulgeAmount = 200;
    /**
     * Is the upper bound for EditorCanvas.gradh when stepping with 7 and 9, so gradh runs 0..8.
     * Only 0, 1 and 2 have names in the hint.
     */
    private int gradientModes = 8;
    // 1-based positions in optionLabels selectable for the tool at index 11
    private byte[] effectIndexMap = new byte[] {1,2,3,4,5,6,7,8,9,12,15,17,18,19,20,21,24,
                                                25,26,27,28,29,30,31,32,34};
    
    // slow effects are only recomputed once input has been idle for a second
    private boolean redrawReady = true;
    /**
     * Holds the time of the last key or pointer release, in milliseconds. It is compared against
     * the current time in paint.
     */
    private long lastInputTime;
    /**
     * Builds the canvas from the midlet's shared tool icons and the editor's tool names. viewMode
     * stays 0, so paint draws the icon grid without any mode-specific hints, and optionLabels and
     * filter stay unset.
     */
    public EffectMenuCanvas() {
        setFullScreenMode(true);
        width = getWidth();
        height = getHeight();
        images = PPM.midlet.ins;
        effectNames = PPM.midlet.ed.instrum;
    }

    /**
     * Builds the canvas for one mode. Mode 1 starts on the editor's current tool, mode 2 on its
     * current cursor mode, and mode 3 wraps btns[0] in an ImageFilter for previews.
     */
    public EffectMenuCanvas(Image[] btns, String[] lbls, int mode) {
        setFullScreenMode(true);
        width = getWidth();
        height = getHeight();
        
        // Order matters here: effectIndexMap entry n names the label at position n-1. Inserting or
        // removing a label shifts which effect each map entry shows.
        optionLabels = new String[] {
            L.str[L.dclr], L.str[L.ngtv], L.str[L.drk], L.str[L.lgt],
            L.str[L.sep], L.str[L.blur], L.str[L.distr], L.str[L.baw],
            L.str[L.paster], L.str[L.solar], L.str[L.chinv],
            L.str[L.sat]+"-", "XOR", "OR", L.str[L.sat]+"+", L.str[L.adj]+" RGB",
            L.str[L.rot], L.str[L.drs], L.str[L.solar]+" 2", L.str[L.edge]+" 1",
            L.str[L.oil], L.str[L.brg], L.str[L.cnt], L.str[118],
            L.str[118], L.str[119], L.str[L.baw], L.str[L.blur]+" 1",
            L.str[L.blur]+" 2", L.str[L.sharp], L.str[L.rais], L.str[L.edge]+" 2",
            L.str[L.motblur], L.str[L.hue], L.str[L.shear]+" "+L.str[L.hor],
            L.str[L.shear]+" "+L.str[L.ver], L.str[L.flip], L.str[L.bulge], "Fractal Julia"
        };
        
        images = new Image[btns.length];
        effectNames = new String[lbls.length];
        viewMode = mode;
        if (mode == 1)
            selectedIndex = EditorCanvas.inst;
        if (mode == 2)
            selectedIndex = EditorCanvas.curmode;
        // Only mode 3 creates a filter. updatePreview is reached only from mode-3 paths, so the
        // other modes never need it.
        if (mode == 3)
            filter = new ImageFilter(btns[0]);
        
        // The arrays are copied element by element, so later changes to btns or lbls do not reach
        // this screen, although the Image objects themselves are shared.
        System.arraycopy(btns, 0, images, 0, btns.length);
        System.arraycopy(lbls, 0, effectNames, 0, lbls.length);
    }

    // adds step, wrapping to min when max is exceeded
    private static int stepUp(int val, int max, int min, int step) {
        int next = val + step;
        // The wrap lands on min rather than carrying the overshoot. Example: stepUp(253, 255, 0,
        // 5) gives 258, which is above 255, so the result is 0 and not 3.
        if (next > max) next = min;
        return next;
    }

    // subtracts step, wrapping to max when below min
    private static int stepDown(int val, int max, int min, int step) {
        int next = val - step;
        // Example: stepDown(2, 359, 0, 10) gives -8, which is below 0, so the result is 359.
        if (next < min) next = max;
        return next;
    }
    
    /**
     * Adds step to a shear angle and wraps to 0.0 once the sum passes 90.0. Example: 89.5 + 2.0 =
     * 91.5 becomes 0.0, while a sum of exactly 90.0 is kept.
     */
    private static double stepUpAngle(double val, double max, double min, double step) {
        double next = val + step;
        if (next > 90.0) next = 0.0;
        return next;
    }
    
    /**
     * Subtracts step and wraps to 90.0 once the result drops below 0.0. Example: 0.5 - 2.0 = -1.5
     * becomes 90.0.
     */
    private static double stepDownAngle(double val, double max, double min, double step) {
        double next = val - step;
        if (next < 0.0) next = 90.0;
        return next;
    }

    /**
     * Draws one of two layouts. For modes other than 3 it draws the icon grid with tool or cursor
     * hints; for mode 3 it draws the effect preview with its parameter readouts and value bar.
     * Both layouts end with the title and the soft-key bar.
     */
    public void paint(Graphics g) {
        setFullScreenMode(true);
        g.setColor(P.backgrnd);
        g.fillRect(0, 0, width, height);
        
        // Each tool hint shows the keys that change that tool's setting and its current value,
        // read from EditorCanvas's static fields. The hint is drawn two soft-bar heights above the
        // bottom.
        if (viewMode == 1){
            // Tools 0 and 3 show the brush mode. On these tools, 7 and 9 open MenuScreen instead
            // of stepping a value.
            if (selectedIndex == 0 || selectedIndex == 3) 
                DrawUtils.drawSTR(g, L.str[L.brush]+" (7,9):", String.valueOf(EditorCanvas.brsmode), "", 0, height-2*DrawUtils.getSoftBarHeight());
            if (selectedIndex == 10) {
                // When fillmode is true only the fill label is shown; when it is false the
                // background-fill label is added.
                String fs = EditorCanvas.fillmode ? "" : " "+L.str[L.bgrfill];
                DrawUtils.drawSTR(g, "(7-,9+):", L.str[L.fill]+fs, "", 0, height - 2 * DrawUtils.getSoftBarHeight());
            }
            // effectIndexMap holds 1-based label positions, hence the -1. Example: efctr 9 reads
            // map entry 12 and shows optionLabels[11].
            if (selectedIndex == 11) DrawUtils.drawSTR(g, L.str[L.size]+" (1<,9+):", String.valueOf(EditorCanvas.blur), optionLabels[effectIndexMap[EditorCanvas.efctr] - 1], 0, height-2*DrawUtils.getSoftBarHeight());
            if (selectedIndex == 14) {
                String grads = String.valueOf(EditorCanvas.gradh);
                // gradh values 3 to 8 have no name, so they keep the number set on the line above.
                switch (EditorCanvas.gradh) {
                    case 0: grads = L.str[L.hor]; break;
                    case 1: grads = L.str[L.ver]; break;
                    case 2: grads = L.str[L.rad]; break;
                }
                DrawUtils.drawSTR(g, L.str[L.grad]+":", grads, "3 - MultiColor", 0, height-2*DrawUtils.getSoftBarHeight());
            }
            if (selectedIndex == 13) DrawUtils.drawSTR(g, L.str[L.spr]+" (7-,9+):", String.valueOf(EditorCanvas.rasp), "", 0, height-2*DrawUtils.getSoftBarHeight());
            if (selectedIndex == 4 || selectedIndex == 5) DrawUtils.drawSTR(g, L.str[L.roun]+" (7-,9+):", String.valueOf(EditorCanvas.rrect), "", 0, height-2*DrawUtils.getSoftBarHeight());
            if (selectedIndex == 6 || selectedIndex == 7) DrawUtils.drawSTR(g, L.str[L.roun]+" (1,7-,3,9+):", String.valueOf(EditorCanvas.aarc), String.valueOf(EditorCanvas.abrc), 0, height-2*DrawUtils.getSoftBarHeight());
            if (selectedIndex == 18) DrawUtils.drawSTR(g, L.str[L.size]+" (7-,9+):", String.valueOf(EditorCanvas.cellsize), "", 0, height-2*DrawUtils.getSoftBarHeight());
            // Because 7 and 9 keep wZ in 2..20, the size shown here runs -8..10.
            if (selectedIndex == 21) DrawUtils.drawSTR(g, L.str[L.size]+" (7-,9+):", String.valueOf(EditorCanvas.wZ - 10), "", 0, height-2*DrawUtils.getSoftBarHeight());
        }
        
        // Every cursor mode except 1 shows and changes dcur.
        if (viewMode == 2 && selectedIndex != 1) DrawUtils.drawSTR(g, L.str[L.size]+" (7-,9+):", String.valueOf(EditorCanvas.dcur), "", 0, height-2*DrawUtils.getSoftBarHeight());
        
        if (viewMode != 3) {
            // Counts the icons placed so far and stops growing once all are drawn, so any leftover
            // cells stay empty.
            int iconIndex = 0;
            int softBar = DrawUtils.getSoftBarHeight();
            
            // Rows start two soft-bar heights from the top and stop before the same margin at the
            // bottom. Every cell uses the size of images[0], so the icons are expected to share
            // one size.
            for (int y = softBar * 2; y < height - softBar * 2; y += images[0].getHeight() + 5) {
                int x = 5;
                // Reset at the start of each row, so after the loops it holds the number of cells
                // per row, which keyPressed uses for UP and DOWN.
                columnCount = 0;
                // Example: with a width of 240 and icons 24 wide, x takes the values 5, 34, 63,
                // 92, 121, 150, 179 and 208 while below 211, giving 8 columns.
                for (x = 5; x < width - 5 - images[0].getWidth(); x += images[0].getWidth() + 5) {
                    // The selection frame is drawn one pixel outside the cell of the selected
                    // icon.
                    if (selectedIndex == iconIndex) {
                        g.setColor(P.obv);
                        g.drawRect(x - 1, y - 1, 1 + images[selectedIndex].getWidth(), 1 + images[selectedIndex].getHeight());
                    }
                    if (iconIndex < images.length) {
                        if (selectedIndex != iconIndex) {
                            DrawUtils.drawRect(g, 0x494949, 0xAEAEAE, x, y, images[iconIndex].getWidth(), images[iconIndex].getHeight());
                            // Unselected icons are passed through ImageUtils.effect with mode 0 on
                            // every paint and framed in grey. The selected icon is drawn unchanged
                            // inside the selection colours.
                            Image effectImage = ImageUtils.effect(images[iconIndex], 0);
                            g.drawImage(effectImage, x, y, Graphics.TOP | Graphics.LEFT);
                        } else {
                            DrawUtils.drawRect(g, P.selup, P.seldn, x, y, images[iconIndex].getWidth(), images[iconIndex].getHeight());
                            g.drawImage(images[iconIndex], x, y, Graphics.TOP | Graphics.LEFT);
                        }
                        iconIndex++;
                    }
                    columnCount++;
                }
            }
        } else {
            // P.isEfView is a static flag, toggled here with 0. When it is off, paint neither
            // computes nor draws a preview, and applyPreview computes one when it is needed.
            if (P.isEfView) {
                // These indices have a tunable parameter and are the ones held back by the idle
                // timer. Every other effect is recomputed on each paint.
                if ((selectedIndex >= 11 && selectedIndex <= 14) || selectedIndex == 16 || selectedIndex == 25 || selectedIndex == 27 || (selectedIndex >= 32 && selectedIndex <= 35) || selectedIndex == 37) {
                    // redrawReady is cleared after one recompute, so each release leads to at most
                    // one recompute of a slow effect.
                    if (redrawReady && System.currentTimeMillis() - lastInputTime > 1000) {
                        updatePreview();
                        redrawReady = false;
                    }
                    // A repaint is requested on every pass through this branch, which keeps paint
                    // polling until the second of idle time has passed.
                    this.repaint();
                } else {
                    updatePreview();
                }
                // The preview is drawn centred on the screen, so a preview larger than the screen
                // is cut off equally on opposite sides.
                g.drawImage(preview, width / 2, height / 2, Graphics.HCENTER | Graphics.VCENTER);
            }
            
            // The readouts name the keys and current values. '2+,8-' refers to 2 and 8, which MIDP
            // keypads commonly report as the UP and DOWN game actions that raise and lower the
            // value.
            if (selectedIndex == 10) DrawUtils.drawSTR(g, "1-Red,2-Green,3-Blue", "", "");
            if (selectedIndex == 11) DrawUtils.drawSTR(g, "2+,8-", String.valueOf(effect0Level), "");
            if (selectedIndex == 12) DrawUtils.drawSTR(g, "2+,8-", String.valueOf(effect1Level), "");
            if (selectedIndex == 13) DrawUtils.drawSTR(g, "2+,8-", String.valueOf(effect2Level), "");
            if (selectedIndex == 14) DrawUtils.drawSTR(g, "2+,8-", String.valueOf(effect3Level), "");
            // Three-channel effects show their red, green and blue values side by side.
            if (selectedIndex == 15) DrawUtils.drawSTR(g, String.valueOf(rgbRed), String.valueOf(rgbGreen), String.valueOf(rgbBlue));
            if (selectedIndex == 16) DrawUtils.drawSTR(g, "2+,8-", String.valueOf(rotateAngle), "");
            if (selectedIndex == 21) DrawUtils.drawSTR(g, String.valueOf(brightnessRed), String.valueOf(brightnessGreen), String.valueOf(brightnessBlue));
            if (selectedIndex == 22) DrawUtils.drawSTR(g, String.valueOf(contrastRed), String.valueOf(contrastGreen), String.valueOf(contrastBlue));
            if (selectedIndex == 25) DrawUtils.drawSTR(g, "2+,8-", String.valueOf(quantizeColors), "");
            if (selectedIndex == 27) DrawUtils.drawSTR(g, "2+,8-", String.valueOf(smoothLevel), "");
            if (selectedIndex == 32) DrawUtils.drawSTR(g, "2+,8-", String.valueOf(boxType), "");
            if (selectedIndex == 33) DrawUtils.drawSTR(g, "2+,8-", String.valueOf(hueAngle), "");
            // Stored angles are centred on 45.0, so the readout shows the shear that is actually
            // applied.
            if (selectedIndex == 34) DrawUtils.drawSTR(g, "2+,8-", String.valueOf(shearHAngle - 45.0), "");
            if (selectedIndex == 35) DrawUtils.drawSTR(g, "2+,8-", String.valueOf(shearVAngle - 45.0), "");
            if (selectedIndex == 36) DrawUtils.drawSTR(g, "7", mirrorHorizontal ? L.str[L.hor] : L.str[L.ver], "");
            if (selectedIndex == 37) DrawUtils.drawSTR(g, "2+,8-", String.valueOf(bulgeAmount - 200), "");
            
            // Each bar scales the value against the maximum passed here. These maxima are the same
            // ones that pointerDragged uses to turn a drag position back into a value.
            switch (selectedIndex) {
                case 11:
                    DrawUtils.drawStatusBar(g, effect0Level, 256);
                    break;
                case 12:
                    DrawUtils.drawStatusBar(g, effect1Level, 256);
                    break;
                case 13:
                    DrawUtils.drawStatusBar(g, effect2Level, 256);
                    break;
                case 14:
                    DrawUtils.drawStatusBar(g, effect3Level, 256);
                    break;
                case 16:
                    DrawUtils.drawStatusBar(g, rotateAngle, 360);
                    break;
                case 25:
                    DrawUtils.drawStatusBar(g, quantizeColors, 65536);
                    break;
                case 27:
                    DrawUtils.drawStatusBar(g, smoothLevel, 25);
                    break;
                case 32:
                    DrawUtils.drawStatusBar(g, boxType, 4);
                    break;
                case 33:
                    DrawUtils.drawStatusBar(g, hueAngle, 360);
                    break;
                case 34:
                    DrawUtils.drawStatusBar(g, (int) shearHAngle, 90);
                    break;
                case 35:
                    DrawUtils.drawStatusBar(g, (int) shearVAngle, 90);
                    break;
                case 37:
                    DrawUtils.drawStatusBar(g, bulgeAmount, 400);
                    break;
            }
        }
        
        // Shows the entry number counted from 1, followed by its name from effectNames.
        DrawUtils.drawTitle(g, String.valueOf(selectedIndex+1)+". "+effectNames[selectedIndex]);
        DrawUtils.drawSoftBar(g, L.str[L.Ok], L.str[L.Canc]);
    }

    /**
     * Every branch is a separate if, so one key can trigger more than one branch. For example, on
     * keypads that map 2, 4, 6, 8 and 5 to game actions, 5 reaches both the FIRE test and the
     * KEY_NUM5 branch.
     */
    public void keyPressed(int keyCode) {
        int action = getGameAction(keyCode);
        
        if (action == Canvas.RIGHT) {
            selectedIndex++;
            // Moving right from the last icon wraps to the first.
            if (selectedIndex >= images.length) selectedIndex = 0;
            repaint();
        }
        if (action == Canvas.LEFT) {
            selectedIndex--;
            // The cast is needed because selectedIndex is a byte.
            if (selectedIndex < 0) selectedIndex = (byte)(images.length - 1);
            repaint();
        }
        // In the grid modes DOWN moves one row. A move that would leave the list is dropped and
        // the selection stays where it is.
        if (action == Canvas.DOWN && viewMode != 3) {
            if (selectedIndex + columnCount < images.length) {
                selectedIndex += columnCount;
            }
            repaint();
        }
        if (action == Canvas.UP && viewMode != 3) {
            if (selectedIndex - columnCount >= 0) {
                selectedIndex -= columnCount;
            }
            repaint();
        }
        
        // In mode 1, 1 steps abrc down for the arc tools and walks efctr back through
        // effectIndexMap. In mode 3, it raises the red channel or toggles red inversion.
        if (keyCode == Canvas.KEY_NUM1) {
            if (viewMode == 1) {
                if (selectedIndex == 6 || selectedIndex == 7) EditorCanvas.abrc = stepDown(EditorCanvas.abrc, 360, 0, 1);
                // The upper bound is the map's last index, so efctr stays a valid index into
                // effectIndexMap and wraps from 0 to 25.
                if (selectedIndex == 11) EditorCanvas.efctr = stepDown(EditorCanvas.efctr, effectIndexMap.length - 1, 0, 1);
            }
            
            if (viewMode == 3) {
                if (selectedIndex == 10) invertRed = !invertRed;
                if (selectedIndex == 15) rgbRed = stepUp(rgbRed, 255, -255, 1);
                if (selectedIndex == 21) brightnessRed = stepUp(brightnessRed, 255, -255, 1);
                if (selectedIndex == 22) contrastRed = stepUp(contrastRed, 150, -150, 1);
            }
            repaint();
        }
        
        // 3 works like 1 in the upward direction: it steps efctr and abrc up, raises blue in mode
        // 3, and on the gradient tool opens the colour picker.
        if (keyCode == Canvas.KEY_NUM3) {
            if (viewMode == 1) {
                if (selectedIndex == 11) EditorCanvas.efctr = stepUp(EditorCanvas.efctr, effectIndexMap.length - 1, 0, 1);
                if (selectedIndex == 6 || selectedIndex == 7) EditorCanvas.abrc = stepUp(EditorCanvas.abrc, 360, 0, 1);
                if (selectedIndex == 14) PPM.dsp.setCurrent(new ColorPickerCanvas2());
            }
            
            if (viewMode == 3) {
                if (selectedIndex == 10) invertBlue = !invertBlue;
                if (selectedIndex == 15) rgbBlue = stepUp(rgbBlue, 255, -255, 1);
                if (selectedIndex == 21) brightnessBlue = stepUp(brightnessBlue, 255, -255, 1);
                if (selectedIndex == 22) contrastBlue = stepUp(contrastBlue, 150, -150, 1);
            }
            repaint();
        }
        
        // In mode 3, UP raises the current parameter by 1 with wrap-around. In the grid modes, UP
        // was already handled above as row movement.
        if (action == Canvas.UP && viewMode == 3) {
            if (selectedIndex == 10) invertGreen = !invertGreen;
            if (selectedIndex == 11) effect0Level = stepUp(effect0Level, 255, 0, 1);
            if (selectedIndex == 12) effect1Level = stepUp(effect1Level, 255, 0, 1);
            if (selectedIndex == 13) effect2Level = stepUp(effect2Level, 255, 0, 1);
            if (selectedIndex == 14) effect3Level = stepUp(effect3Level, 255, 0, 1);
            if (selectedIndex == 15) rgbGreen = stepUp(rgbGreen, 255, -255, 1);
            // Rotation and hue both wrap from 359 to 0.
            if (selectedIndex == 16) rotateAngle = stepUp(rotateAngle, 359, 0, 1);
            if (selectedIndex == 21) brightnessGreen = stepUp(brightnessGreen, 255, -255, 1);
            if (selectedIndex == 22) contrastGreen = stepUp(contrastGreen, 150, -150, 1);
            if (selectedIndex == 25) quantizeColors = stepUp(quantizeColors, 65536, 1, 1);
            if (selectedIndex == 27) smoothLevel = stepUp(smoothLevel, 25, 1, 1);
            if (selectedIndex == 32) boxType = stepUp(boxType, 4, 0, 1);
            if (selectedIndex == 33) hueAngle = stepUp(hueAngle, 359, 0, 1);
            // The shear angle moves in half-degree steps, wrapping as described in stepUpAngle.
            if (selectedIndex == 34) shearHAngle = stepUpAngle(shearHAngle, 90.0, 0.0, 0.5);
            if (selectedIndex == 35) shearVAngle = stepUpAngle(shearVAngle, 90.0, 0.0, 0.5);
            if (selectedIndex == 37) bulgeAmount = stepUp(bulgeAmount, 400, 0, 1);
            repaint();
        }
        
        // DOWN lowers the same parameters by the same steps. Index 10 has no DOWN action.
        if (action == Canvas.DOWN && viewMode == 3) {
            if (selectedIndex == 11) effect0Level = stepDown(effect0Level, 255, 0, 1);
            if (selectedIndex == 12) effect1Level = stepDown(effect1Level, 255, 0, 1);
            if (selectedIndex == 13) effect2Level = stepDown(effect2Level, 255, 0, 1);
            if (selectedIndex == 14) effect3Level = stepDown(effect3Level, 255, 0, 1);
            if (selectedIndex == 15) rgbGreen = stepDown(rgbGreen, 255, -255, 1);
            if (selectedIndex == 16) rotateAngle = stepDown(rotateAngle, 359, 0, 1);
            if (selectedIndex == 21) brightnessGreen = stepDown(brightnessGreen, 255, -255, 1);
            if (selectedIndex == 22) contrastGreen = stepDown(contrastGreen, 150, -150, 1);
            // Going down from 1 wraps to 65536.
            if (selectedIndex == 25) quantizeColors = stepDown(quantizeColors, 65536, 1, 1);
            if (selectedIndex == 27) smoothLevel = stepDown(smoothLevel, 25, 1, 1);
            if (selectedIndex == 32) boxType = stepDown(boxType, 4, 0, 1);
            if (selectedIndex == 33) hueAngle = stepDown(hueAngle, 359, 0, 1);
            if (selectedIndex == 34) shearHAngle = stepDownAngle(shearHAngle, 90.0, 0.0, 0.5);
            if (selectedIndex == 35) shearVAngle = stepDownAngle(shearVAngle, 90.0, 0.0, 0.5);
            if (selectedIndex == 37) bulgeAmount = stepDown(bulgeAmount, 400, 0, 1);
            repaint();
        }
        
        // 9 raises tool settings in mode 1 and the cursor size in mode 2. In mode 3 it lowers the
        // blue channel, the counterpart of 3.
        if (keyCode == Canvas.KEY_NUM9) {
            if (viewMode == 1) {
                if (selectedIndex == 10) EditorCanvas.fillmode = !EditorCanvas.fillmode;
                if (selectedIndex == 11) EditorCanvas.blur = stepUp(EditorCanvas.blur, 100, 3, 1);
                if (selectedIndex == 18) EditorCanvas.cellsize = stepUp(EditorCanvas.cellsize, 100, 2, 1);
                if (selectedIndex == 21) EditorCanvas.wZ = stepUp(EditorCanvas.wZ, 20, 2, 1);
                // The spray step is 10 within 10..400, so 400 + 10 wraps to 10.
                if (selectedIndex == 13) EditorCanvas.rasp = stepUp(EditorCanvas.rasp, 400, 10, 10);
                // The cast back is needed because gradh is a byte.
                if (selectedIndex == 14) EditorCanvas.gradh = (byte) stepUp(EditorCanvas.gradh, gradientModes, 0, 1);
                if (selectedIndex == 4 || selectedIndex == 5) EditorCanvas.rrect = stepUp(EditorCanvas.rrect, 100, 0, 1);
                if (selectedIndex == 6 || selectedIndex == 7) EditorCanvas.aarc = stepUp(EditorCanvas.aarc, 360, 0, 1);
                if (selectedIndex == 0 || selectedIndex == 3) PPM.dsp.setCurrent(new MenuScreen());
            }
            if (viewMode == 2 && selectedIndex != 1) {
                // dcur wraps from 101 back to 3.
                EditorCanvas.dcur++;
                if (EditorCanvas.dcur > 100) EditorCanvas.dcur = 3;
            }
            if (viewMode == 3) {
                if (selectedIndex == 15) rgbBlue = stepDown(rgbBlue, 255, -255, 1);
                if (selectedIndex == 21) brightnessBlue = stepDown(brightnessBlue, 255, -255, 1);
                if (selectedIndex == 22) contrastBlue = stepDown(contrastBlue, 150, -150, 1);
            }
            repaint();
        }
        
        // 7 lowers the settings that 9 raises. In mode 3 it lowers red and flips the mirror
        // direction for index 36.
        if (keyCode == Canvas.KEY_NUM7) {
            if (viewMode == 1) {
                if (selectedIndex == 10) EditorCanvas.fillmode = !EditorCanvas.fillmode;
                if (selectedIndex == 11) EditorCanvas.blur = stepDown(EditorCanvas.blur, 100, 3, 1);
                if (selectedIndex == 18) EditorCanvas.cellsize = stepDown(EditorCanvas.cellsize, 100, 2, 1);
                if (selectedIndex == 21) EditorCanvas.wZ = stepDown(EditorCanvas.wZ, 20, 2, 1);
                if (selectedIndex == 14) EditorCanvas.gradh = (byte) stepDown(EditorCanvas.gradh, gradientModes, 0, 1);
                // Written inline, but it wraps the same way as stepDown(rasp, 400, 10, 10).
                if (selectedIndex == 13) { EditorCanvas.rasp -= 10; if (EditorCanvas.rasp < 10) EditorCanvas.rasp = 400; }
                if (selectedIndex == 4 || selectedIndex == 5) { EditorCanvas.rrect--; if (EditorCanvas.rrect < 0) EditorCanvas.rrect = 100; }
                if (selectedIndex == 6 || selectedIndex == 7) { EditorCanvas.aarc--; if (EditorCanvas.aarc < 0) EditorCanvas.aarc = 360; }
                if (selectedIndex == 0 || selectedIndex == 3) PPM.dsp.setCurrent(new MenuScreen());
            }
            if (viewMode == 2 && selectedIndex != 1) {
                EditorCanvas.dcur--;
                if (EditorCanvas.dcur < 3) EditorCanvas.dcur = 100;
            }
            if (viewMode == 3) {
                if (selectedIndex == 15) rgbRed = stepDown(rgbRed, 255, -255, 1);
                if (selectedIndex == 36) mirrorHorizontal = !mirrorHorizontal;
                if (selectedIndex == 21) brightnessRed = stepDown(brightnessRed, 255, -255, 1);
                if (selectedIndex == 22) contrastRed = stepDown(contrastRed, 150, -150, 1);
            }
            repaint();
        }
        
        // OK is FIRE or the left soft key. A FIRE that comes from 5 is excluded, so 5 reaches only
        // its own branch below, which applies the effect without leaving.
        if (action == Canvas.FIRE && keyCode != Canvas.KEY_NUM5 || keyCode == KeyCodes.leftSoftKey) {
            if (viewMode == 1) {
                // Stores the tool, leaves the menu and clears the editor's haspressed and
                // secondStep flags before showing the editor again.
                EditorCanvas.inst = selectedIndex;
                EditorCanvas.bMenu = false;
                PPM.midlet.ed.haspressed = false;
                PPM.midlet.ed.secondStep = false;
                PPM.dsp.setCurrent(PPM.midlet.ed);
            }
            if (viewMode == 2) {
                EditorCanvas.curmode = selectedIndex;
                PPM.dsp.setCurrent(PPM.midlet.ed);
            }
            if (viewMode == 3) {
                commitPreview();
            }
        }
        
        // 0 shows or hides the live preview. The flag is static, so the choice carries over to
        // later effect screens.
        if (keyCode == Canvas.KEY_NUM0 && viewMode == 3) {
            P.isEfView = !P.isEfView;
            repaint();
        }
        // In modes 1 and 2, 5 acts like OK. In mode 3 it applies the effect and keeps this screen
        // open.
        if (keyCode == Canvas.KEY_NUM5) {
            if (viewMode == 1) {
                EditorCanvas.inst = selectedIndex;
                EditorCanvas.bMenu = false;
                PPM.midlet.ed.haspressed = false;
                PPM.midlet.ed.secondStep = false;
                PPM.dsp.setCurrent(PPM.midlet.ed);
            }
            if (viewMode == 2) {
                EditorCanvas.curmode = selectedIndex;
                PPM.dsp.setCurrent(PPM.midlet.ed);
            }
            // The filter is rebuilt from the preview just applied (the marked part or the whole
            // picture), so the next effect chosen works on the result of this one.
            if (viewMode == 3) {
                // apply the effect and keep the screen open for further effects
                applyPreview();
                filter = new ImageFilter(preview);
                // The preview is recomputed from the new filter, so it now shows the selected
                // effect once more on top of the result just applied.
                updatePreview();
                this.repaint();
            }
        }
        // The right soft key returns to the editor. In mode 3 nothing is applied, and in mode 1
        // the tool stays as it was.
        if (keyCode == KeyCodes.rightSoftKey) {
            if (viewMode == 1) {
                EditorCanvas.bMenu = false;
                PPM.dsp.setCurrent(PPM.midlet.ed);
            }
            if (viewMode == 2) {
                EditorCanvas.curmode = selectedIndex;
                PPM.dsp.setCurrent(PPM.midlet.ed);
            }
            if (viewMode == 3) {
                PPM.dsp.setCurrent(PPM.midlet.ed);
            }
        }
    }

    /**
     * Stamps the release time and allows one more slow recompute. paint then waits a second from
     * this moment before recomputing.
     */
    public void keyReleased(int keyCode) {
        lastInputTime = System.currentTimeMillis();
        redrawReady = true;
    }

    /**
     * Does the same as keyReleased for touch. A drag stamps no time itself; only lifting the
     * pointer does.
     */
    public void pointerReleased(int x, int y) {
        lastInputTime = System.currentTimeMillis();
        redrawReady = true;
    }
    
    /**
     * Turns a drag inside the bar strip into a parameter value: the top of the strip gives values
     * near the maximum and the bottom gives values near 0. The mapping uses the same maxima as the
     * status bars in paint.
     */
    protected void pointerDragged(int x, int y) {
        int barHeight = DrawUtils.getSoftBarHeight();
        // maxHeight is the strip height: the screen minus both soft bars minus a twentieth. relY
        // measures from one soft bar plus a fortieth of the height below the top.
        int maxHeight = height - 2 * barHeight - height / 20;
        int relY = y - (barHeight + height / 40);
        
        // dragging along the status bar at the right edge sets the value
        if (x > width - width / 10 && relY > 0 && x < width - width / 20 && relY < maxHeight) {
            switch (selectedIndex) {
                // The shift by 8 multiplies by 256. Example: with maxHeight 200 and relY 50, 12800
                // / 200 = 64, so the level becomes 192.
                case 11: effect0Level = 256 - (relY << 8) / maxHeight; break;
                case 12: effect1Level = 256 - (relY << 8) / maxHeight; break;
                case 13: effect2Level = 256 - (relY << 8) / maxHeight; break;
                case 14: effect3Level = 256 - (relY << 8) / maxHeight; break;
                case 16: rotateAngle = 360 - (relY * 360) / maxHeight; break;
                // The shift by 16 multiplies by 65536. Because relY stays below maxHeight, the
                // result is always at least 1, the same floor the keys keep.
                case 25: quantizeColors = 65536 - (relY << 16) / maxHeight; break;
                case 27: smoothLevel = 25 - (relY * 25) / maxHeight; break;
                case 32: boxType = 4 - (relY << 2) / maxHeight; break;
                case 33: hueAngle = 360 - (relY * 360) / maxHeight; break;
                // The shear is computed in integer arithmetic, so a drag only sets whole degrees.
                case 34: shearHAngle = 90 - (relY * 90) / maxHeight; break;
                case 35: shearVAngle = 90 - (relY * 90) / maxHeight; break;
                case 37: bulgeAmount = 400 - (relY * 400) / maxHeight; break;
            }
        }
    }
    
    /**
     * Handles taps in the bottom soft-bar band. The left two bar-heights act as OK and the right
     * two as Cancel, with the same effects as the soft keys.
     */
    protected void pointerPressed(int x, int y) {
        int barHeight = DrawUtils.getSoftBarHeight();
        if (x < barHeight * 2 && y > height - barHeight) {
            if (viewMode == 1) {
                EditorCanvas.inst = selectedIndex;
                EditorCanvas.bMenu = false;
                PPM.midlet.ed.haspressed = false;
                PPM.midlet.ed.secondStep = false;
                PPM.dsp.setCurrent(PPM.midlet.ed);
            }
            if (viewMode == 2) {
                EditorCanvas.curmode = selectedIndex;
                PPM.dsp.setCurrent(PPM.midlet.ed);
            }
            if (viewMode == 3) commitPreview();
        } else if (x > width - barHeight * 2 && y > height - barHeight) {
            if (viewMode == 1) {
                EditorCanvas.bMenu = false;
                PPM.dsp.setCurrent(PPM.midlet.ed);
            }
            if (viewMode == 2) {
                EditorCanvas.curmode = selectedIndex;
                PPM.dsp.setCurrent(PPM.midlet.ed);
            }
            if (viewMode == 3) PPM.dsp.setCurrent(PPM.midlet.ed);
        }
    }

    /**
     * Handles held keys. Left and right navigation is the same as for a single press, but
     * parameter steps are larger: 5 for levels and channels, 10 for angles, 16 for the colour
     * count and 2.0 for shear. Grid row movement with UP and DOWN does not repeat.
     */
    public void keyRepeated(int keyCode) {
        int action = getGameAction(keyCode);
        if (action == Canvas.RIGHT) {
            selectedIndex++;
            if (selectedIndex >= images.length) selectedIndex = 0;
            repaint();
        }
        if (action == Canvas.LEFT) {
            selectedIndex--;
            if (selectedIndex < 0) selectedIndex = (byte)(images.length - 1);
            repaint();
        }
        
        if (action == Canvas.UP && viewMode == 3) {
            if (selectedIndex == 10) invertGreen = !invertGreen;
            if (selectedIndex == 11) effect0Level = stepUp(effect0Level, 255, 0, 5);
            if (selectedIndex == 12) effect1Level = stepUp(effect1Level, 255, 0, 5);
            if (selectedIndex == 13) effect2Level = stepUp(effect2Level, 255, 0, 5);
            if (selectedIndex == 14) effect3Level = stepUp(effect3Level, 255, 0, 5);
            if (selectedIndex == 15) rgbGreen = stepUp(rgbGreen, 255, -255, 5);
            if (selectedIndex == 16) rotateAngle = stepUp(rotateAngle, 359, 0, 10);
            if (selectedIndex == 21) brightnessGreen = stepUp(brightnessGreen, 255, -255, 5);
            if (selectedIndex == 22) contrastGreen = stepUp(contrastGreen, 150, -150, 5);
            if (selectedIndex == 25) quantizeColors = stepUp(quantizeColors, 65536, 1, 16);
            // Smoothing and box type still step by 1 when held.
            if (selectedIndex == 27) smoothLevel = stepUp(smoothLevel, 25, 1, 1);
            if (selectedIndex == 32) boxType = stepUp(boxType, 4, 0, 1);
            if (selectedIndex == 33) hueAngle = stepUp(hueAngle, 359, 0, 10);
            if (selectedIndex == 34) shearHAngle = stepUpAngle(shearHAngle, 90.0, 0.0, 2.0);
            if (selectedIndex == 35) shearVAngle = stepUpAngle(shearVAngle, 90.0, 0.0, 2.0);
            if (selectedIndex == 37) bulgeAmount = stepUp(bulgeAmount, 400, 0, 5);
            repaint();
        }
        
        if (action == Canvas.DOWN && viewMode == 3) {
            if (selectedIndex == 11) effect0Level = stepDown(effect0Level, 255, 0, 5);
            if (selectedIndex == 12) effect1Level = stepDown(effect1Level, 255, 0, 5);
            if (selectedIndex == 13) effect2Level = stepDown(effect2Level, 255, 0, 5);
            if (selectedIndex == 14) effect3Level = stepDown(effect3Level, 255, 0, 5);
            if (selectedIndex == 15) rgbGreen = stepDown(rgbGreen, 255, -255, 5);
            if (selectedIndex == 16) rotateAngle = stepDown(rotateAngle, 359, 0, 10);
            if (selectedIndex == 21) brightnessGreen = stepDown(brightnessGreen, 255, -255, 5);
            if (selectedIndex == 22) contrastGreen = stepDown(contrastGreen, 150, -150, 5);
            if (selectedIndex == 25) quantizeColors = stepDown(quantizeColors, 65536, 1, 16);
            if (selectedIndex == 27) smoothLevel = stepDown(smoothLevel, 25, 1, 1);
            if (selectedIndex == 32) boxType = stepDown(boxType, 4, 0, 1);
            if (selectedIndex == 33) hueAngle = stepDown(hueAngle, 359, 0, 10);
            if (selectedIndex == 34) shearHAngle = stepDownAngle(shearHAngle, 90.0, 0.0, 2.0);
            if (selectedIndex == 35) shearVAngle = stepDownAngle(shearVAngle, 90.0, 0.0, 2.0);
            if (selectedIndex == 37) bulgeAmount = stepDown(bulgeAmount, 400, 0, 5);
            repaint();
        }
        
        // Repeats of 1 and 3 act only in mode 3. efctr and abrc change once per press.
        if (keyCode == Canvas.KEY_NUM1) {
            if (viewMode == 3) {
                if (selectedIndex == 15) rgbRed = stepUp(rgbRed, 255, -255, 5);
                if (selectedIndex == 21) brightnessRed = stepUp(brightnessRed, 255, -255, 5);
                if (selectedIndex == 22) contrastRed = stepUp(contrastRed, 150, -150, 5);
            }
            repaint();
        }
        
        if (keyCode == Canvas.KEY_NUM3) {
            if (viewMode == 3) {
                if (selectedIndex == 15) rgbBlue = stepUp(rgbBlue, 255, -255, 5);
                if (selectedIndex == 21) brightnessBlue = stepUp(brightnessBlue, 255, -255, 5);
                if (selectedIndex == 22) contrastBlue = stepUp(contrastBlue, 150, -150, 5);
            }
            repaint();
        }
        
        // A held 9 in mode 1 steps blur, rounding, gradient, spray and arc settings, with cellsize
        // moving by 2. wZ and fillmode do not repeat.
        if (keyCode == Canvas.KEY_NUM9) {
            if (viewMode == 1) {
                if (selectedIndex == 11) { EditorCanvas.blur++; if (EditorCanvas.blur > 100) EditorCanvas.blur = 3; }
                if (selectedIndex == 4 || selectedIndex == 5) { EditorCanvas.rrect++; if (EditorCanvas.rrect > 100) EditorCanvas.rrect = 0; }
                if (selectedIndex == 14) EditorCanvas.gradh = (byte) stepUp(EditorCanvas.gradh, gradientModes, 0, 1);
                if (selectedIndex == 13) { EditorCanvas.rasp += 10; if (EditorCanvas.rasp > 400) EditorCanvas.rasp = 10; }
                if (selectedIndex == 18) EditorCanvas.cellsize = stepUp(EditorCanvas.cellsize, 100, 2, 2);
                if (selectedIndex == 6 || selectedIndex == 7) { EditorCanvas.aarc++; if (EditorCanvas.aarc > 360) EditorCanvas.aarc = 0; }
            }
            if (viewMode == 2 && selectedIndex != 1) {
                EditorCanvas.dcur++;
                if (EditorCanvas.dcur > 100) EditorCanvas.dcur = 3;
            }
            if (viewMode == 3) {
                if (selectedIndex == 15) rgbBlue = stepDown(rgbBlue, 255, -255, 5);
                if (selectedIndex == 21) brightnessBlue = stepDown(brightnessBlue, 255, -255, 5);
                if (selectedIndex == 22) contrastBlue = stepDown(contrastBlue, 150, -150, 5);
            }
            repaint();
        }
        
        // A held 7 mirrors the held 9 downward, with the same wrap points.
        if (keyCode == Canvas.KEY_NUM7) {
            if (viewMode == 1) {
                if (selectedIndex == 11) { EditorCanvas.blur--; if (EditorCanvas.blur < 3) EditorCanvas.blur = 100; }
                if (selectedIndex == 14) EditorCanvas.gradh = (byte) stepDown(EditorCanvas.gradh, gradientModes, 0, 1);
                if (selectedIndex == 13) { EditorCanvas.rasp -= 10; if (EditorCanvas.rasp < 10) EditorCanvas.rasp = 400; }
                if (selectedIndex == 4 || selectedIndex == 5) { EditorCanvas.rrect--; if (EditorCanvas.rrect < 0) EditorCanvas.rrect = 100; }
                if (selectedIndex == 18) EditorCanvas.cellsize = stepDown(EditorCanvas.cellsize, 100, 2, 2);
                if (selectedIndex == 6 || selectedIndex == 7) { EditorCanvas.aarc--; if (EditorCanvas.aarc < 0) EditorCanvas.aarc = 360; }
            }
            if (viewMode == 2 && selectedIndex != 1) {
                EditorCanvas.dcur--;
                if (EditorCanvas.dcur < 3) EditorCanvas.dcur = 100;
            }
            if (viewMode == 3) {
                if (selectedIndex == 15) rgbRed = stepDown(rgbRed, 255, -255, 5);
                if (selectedIndex == 21) brightnessRed = stepDown(brightnessRed, 255, -255, 5);
                if (selectedIndex == 22) contrastRed = stepDown(contrastRed, 150, -150, 5);
            }
            repaint();
        }
    }
    
    // applies the current effect to the picture and returns to the editor
    private void commitPreview() {
        // Applying happens before the editor is shown, so the editor opens on the new picture.
        applyPreview();
        PPM.dsp.setCurrent(PPM.midlet.ed);
    }

    // applies the current effect to the picture
    private void applyPreview() {
        // The editor's undo runs first, while EditorCanvas.I still holds the old picture.
        PPM.midlet.ed.undo();
        
        // With the live preview off, paint never computed preview, so it is computed here before
        // use.
        if (!P.isEfView) updatePreview();
        // A rotation or shear changes the picture size, so when no mark is set, the stored picture
        // size is taken from the preview before the new image is built.
        if (shearApplied) {
            EditorCanvas.srcX = preview.getWidth();
            EditorCanvas.srcY = preview.getHeight();
        }
        
        Image newImage;
        // With a mark, the picture keeps its stored size and the preview covers only the marked
        // region. Without one, the picture takes the preview's size.
        if (EditorCanvas.mark) 
            newImage = Image.createImage(EditorCanvas.srcX, EditorCanvas.srcY);
        else 
            newImage = Image.createImage(preview.getWidth(), preview.getHeight());
        
        EditorCanvas.G = newImage.getGraphics();
        if (EditorCanvas.mark) {
            // The old picture is drawn first, then the preview at the mark's origin P.snx, P.sny,
            // so only the marked region changes.
            EditorCanvas.G.drawImage(EditorCanvas.I, 0, 0, Graphics.TOP | Graphics.LEFT);
            EditorCanvas.G.drawImage(preview, P.snx, P.sny, Graphics.TOP | Graphics.LEFT);
        } else {
            EditorCanvas.G.drawImage(preview, 0, 0, Graphics.TOP | Graphics.LEFT);
        }
        EditorCanvas.I = newImage;
    }
    
    /**
     * Recomputes preview from filter for the current selectedIndex. Most branches convert a pixel
     * result with int2img, while quantize, dither, shear and mirror work on filter's Image. An
     * index above 38 leaves preview unchanged.
     */
    private void updatePreview() {
        // Indices 0 to 9 map straight to filter.effect with the same number.
        if (selectedIndex < 10) preview = filter.int2img(filter.effect(selectedIndex));
        if (selectedIndex == 10) preview = filter.int2img(filter.invert(false, invertRed, invertGreen, invertBlue));
        // Indices 11 to 14 call the two-argument effect with types 0 to 3 and their level.
        if (selectedIndex == 11) preview = filter.int2img(filter.effect(0, effect0Level));
        if (selectedIndex == 12) preview = filter.int2img(filter.effect(1, effect1Level));
        if (selectedIndex == 13) preview = filter.int2img(filter.effect(2, effect2Level));
        if (selectedIndex == 14) preview = filter.int2img(filter.effect(3, effect3Level));
        if (selectedIndex == 15) preview = filter.int2img(filter.RGbCorrection(rgbRed, rgbGreen, rgbBlue));
        if (selectedIndex == 16) preview = filter.int2img(filter.rotate(rotateAngle));
        // Indices 17 and 18 reuse filter.effect with types 11 and 12.
        if (selectedIndex == 17) preview = filter.int2img(filter.effect(11));
        if (selectedIndex == 18) preview = filter.int2img(filter.effect(12));
        if (selectedIndex == 19) preview = filter.int2img(filter.EdgeDetection2());
        if (selectedIndex == 20) preview = filter.int2img(filter.Oil());
        if (selectedIndex == 21) preview = filter.int2img(filter.brightness(brightnessRed, brightnessGreen, brightnessBlue));
        // Integer division by ten means that 50 and 57 both pass 5, and -15 passes -1, so small
        // key steps can leave the preview the same.
        if (selectedIndex == 22) preview = filter.int2img(filter.contrast(contrastRed / 10, contrastGreen / 10, contrastBlue / 10));
        // Indices 23 and 24 share initMatrix, passing flags 1 and 0.
        if (selectedIndex == 23) preview = filter.int2img(filter.initMatrix((byte)1));
        if (selectedIndex == 24) preview = filter.int2img(filter.initMatrix((byte)0));
        // Quantize, dither, shear and mirror work on the filter's image, which after an applied
        // effect is its result.
        if (selectedIndex == 25) preview = ImageUtils.Quantize(filter.getImg(), quantizeColors);
        if (selectedIndex == 26) preview = Dither.toDither(filter.getImg());
        if (selectedIndex == 27) preview = filter.int2img(filter.Smooth(smoothLevel));
        // Indices 28 to 31 select kernels 0 to 3. Example: index 30 passes 2.
        if (selectedIndex >= 28 && selectedIndex <= 31) preview = filter.int2img(filter.initBox3x3((byte)(selectedIndex - 28)));
        // The box type is offset by 20. Example: boxType 3 passes 23.
        if (selectedIndex == 32) preview = filter.int2img(filter.initBox3x3((byte)(20 + boxType)));
        if (selectedIndex == 33) preview = filter.int2img(filter.hsb(hueAngle, 'H'));
        if (selectedIndex == 34) preview = ImageUtils.shearH(filter.getImg(), shearHAngle - 45.0);
        if (selectedIndex == 35) preview = ImageUtils.shearV(filter.getImg(), shearVAngle - 45.0);
        // mirrorHorizontal true passes 2 and false passes 1.
        if (selectedIndex == 36) preview = filter.int2imgMirror(filter.getImg(), mirrorHorizontal ? 2 : 1);
        if (selectedIndex == 37) preview = filter.int2img(filter.BulgeEffect(bulgeAmount - 200));
        if (selectedIndex == 38) preview = filter.int2img(filter.fractaljulia());
        
        // rotating and shearing change the picture size, which the apply code has to take over
        if (!EditorCanvas.mark && (selectedIndex == 16 || selectedIndex == 34 || selectedIndex == 35)) shearApplied = true;
    }
}
