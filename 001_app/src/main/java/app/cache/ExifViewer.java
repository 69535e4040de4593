/*
 * Holds two separate tools. One is a form that asks for a frame delay and a file name and passes
 * them, with the source file's extension, to the platform's saveAnimation. The other is a static
 * helper that lays all frames of a GIF side by side in one strip. The constructor shows the form
 * at once, and commands return to the previous screen on Back or after a save.
 */
package app.cache;

import Main.L;
import Main.PPM;
import Main.KeyCodes;

import app.image.ImageUtils;

import app.gif.GifDecoder;

import java.io.InputStream;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextField;

/**
 * Form asking for a frame delay and a file name, then saving the animation at animationPath with the
 * platform's file helper.
 */
public class ExifViewer implements CommandListener
{
        private String sourceName;
        private Displayable previous;
        private String animationPath;
        private Form form;
        private TextField delayField;
        private TextField nameField;
        private Command backCommand;
        private Command saveCommand;

        public ExifViewer(Displayable _previous, String path, String name)
        {
            // The lower priority number ranks higher, so OK (1) is preferred over Back (3) for the
            // main soft key.
            backCommand = new Command(L.str[L.Back], Command.BACK, 3);
            saveCommand = new Command(L.str[L.Ok], Command.SCREEN, 1);
            form = new Form(L.str[L.gif]);
            animationPath = path;
            sourceName = name;
            previous = _previous;
            // Starts the delay at 1000 and limits the numeric field to six characters.
            delayField = new TextField(L.str[L.slp], "1000", 6, TextField.NUMERIC);
            nameField = new TextField(L.str[L.imgnm], PPM.midlet.imgname, 60, TextField.ANY);
            form.append(delayField);
            form.append(nameField);
            form.addCommand(backCommand);
            form.addCommand(saveCommand);
            form.setCommandListener(this);
            PPM.dsp.setCurrent(form);
        }

        public void commandAction(Command c, Displayable d)
        {
            if(c == backCommand)
                PPM.dsp.setCurrent(previous);
            // SELECT_COMMAND is accepted too, but only when the event comes from this form.
            if((c == saveCommand || c == List.SELECT_COMMAND) && d == form)
            {
                // An empty delay field counts as no delay.
                int delay = delayField.size() == 0 ? 0 : Integer.parseInt(delayField.getString());
                // The extension keeps its dot, so a sourceName of "anim.gif" passes ".gif".
                // Siemens devices use FileImageHelper and all others use FileUtil.
                if (KeyCodes.Platform.equals("Siemens")) FileImageHelper.saveAnimation(sourceName.substring(sourceName.lastIndexOf('.')), animationPath, delay, nameField.getString());
                else
                FileUtil.saveAnimation(sourceName.substring(sourceName.lastIndexOf('.')), animationPath, delay, nameField.getString());
                animationPath = null;
                delayField = null;
                nameField = null;
                PPM.dsp.setCurrent(previous);
            }
        }
        // Lays out all GIF frames side by side in one image
        public static Image AniGif2Png(InputStream input)
        {
            GifDecoder gifDecoder = new GifDecoder();
            gifDecoder.read(input);
            int numFrames = gifDecoder.getFrameCount();
            // Frame 0 fixes the cell size, so every frame is drawn at x = i times that width;
            // three 40x30 frames give a 120x30 strip with frame 2 at x = 80.
            Image temp = gifDecoder.getFrame(0);
            Image animation = null;
            // If the strip cannot be allocated, for example when it is too large, null is returned
            // instead of an image.
            try{animation = Image.createImage(temp.getWidth() * numFrames, temp.getHeight());}
            catch (Exception e){ return null;}
            Graphics gg = animation.getGraphics();
            // Fills the strip with the key colour 0xFE00FD, so any area the frames leave undrawn
            // keeps that colour. changecolor is then called with the same key and zeros for the
            // rest of its arguments.
            gg.setColor(0xfe, 0, 0xfd);
            gg.fillRect(0, 0, animation.getWidth(), animation.getHeight());
            for (int i = 0; i < numFrames; i++)
            {
                gg.drawImage(gifDecoder.getFrame(i), i * temp.getWidth(), 0, Graphics.TOP | Graphics.LEFT);
            }
            animation = ImageUtils.changecolor(animation, 0xfe, 0, 0xfd, 0, 0, 0, 0);
            return animation;
        }
}
