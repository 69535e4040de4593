/*
 * Shows one image centred on a black full-screen canvas and lets the arrow keys pan it in 10-pixel
 * steps, never letting an image edge move inside the screen edge it covers. Fire, either soft key
 * or any tap leaves the viewer, going to ret when one was given and otherwise to PPM.midlet.ed.
 */
package app.cache;

import Main.KeyCodes;
import Main.PPM;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class ImageViewCanvas extends Canvas{
    private Image image;
    /**
     * centerX and centerY are where the image centre is drawn; both start at the screen centre.
     */
    private int imageWidth, imageHeight, screenWidth, screenHeight, centerX, centerY, stepX, stepY;
    private Displayable ret=null;
    public ImageViewCanvas(Image img) {
        setFullScreenMode(true);
        screenWidth = getWidth();
        screenHeight = getHeight();
        centerX = screenWidth / 2;
        centerY = screenHeight / 2;
        image = img;
        imageWidth = img.getWidth();
        imageHeight = img.getHeight();
        stepX=10;
        stepY=10;
    }
    public ImageViewCanvas(Image img,Displayable ret) {
        setFullScreenMode(true);
        screenWidth = getWidth();
        screenHeight = getHeight();
        this.ret=ret;
        centerX = screenWidth / 2;
        centerY = screenHeight / 2;
        image = img;
        imageWidth = img.getWidth();
        imageHeight = img.getHeight();
        stepX=10;
        stepY=10;
    }
    public void paint(Graphics g){
        setFullScreenMode(true);
        g.setColor(0);
        g.fillRect(0,0,screenWidth,screenHeight);
        g.drawImage(image,centerX,centerY,Graphics.VCENTER|Graphics.HCENTER);
    }
    public void keyPressed(int keyCode) {
        int gameAction = getGameAction(keyCode);
        // UP raises centerY up to imageHeight/2, where the image top meets the screen top: with a
        // 320-pixel screen and a 400-pixel image it goes 160, 170, 180, 190, 200 and stops. An
        // image no taller than the screen fails this test and the DOWN test, so it never moves
        // vertically.
        if(gameAction==Canvas.UP&&centerY<imageHeight/2){
            centerY=(centerY+stepY<imageHeight/2) ? centerY+stepY : centerY+(imageHeight/2-centerY);
            repaint();
        }else if(gameAction==Canvas.DOWN&&centerY>screenHeight-imageHeight/2){
            centerY=((centerY-stepY)>(screenHeight-imageHeight/2)) ? centerY-stepY : centerY+((screenHeight-imageHeight/2)-centerY);
            repaint();
        }else if(gameAction==Canvas.LEFT&&centerX<imageWidth/2){
            centerX=(centerX+stepX<imageWidth/2) ? centerX+stepX : centerX+(imageWidth/2-centerX);
            repaint();
        }else if(gameAction==Canvas.RIGHT&&centerX>screenWidth-imageWidth/2){
            centerX=((centerX-stepX)>(screenWidth-imageWidth/2)) ? centerX-stepX : centerX+((screenWidth-imageWidth/2)-centerX);
            repaint();
        }else if(gameAction==Canvas.FIRE||keyCode == KeyCodes.rightSoftKey||keyCode==KeyCodes.leftSoftKey){
        if(ret!=null)
            PPM.dsp.setCurrent(ret);
        else
            PPM.dsp.setCurrent(PPM.midlet.ed);
        }
    }
    protected void pointerPressed(int x,int y){
        if(ret!=null)
            PPM.dsp.setCurrent(ret);
        else
            PPM.dsp.setCurrent(PPM.midlet.ed);
    }
    /**
     * Forwarding repeats makes a held arrow keep panning.
     */
    public void keyRepeated(int keyCode){
        keyPressed(keyCode);
    }
}
