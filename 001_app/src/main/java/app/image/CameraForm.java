/*
 * Shows a camera viewfinder, takes one snapshot in an encoding the user picks, and passes the
 * captured image to EditorCanvas.openImage. The constructor fills the encoding list and starts a
 * thread whose run() creates and starts the capture player, puts the viewfinder at form index 0
 * and shows the form. A snapshot replaces index 0 with the image, adds the open command and
 * releases the player. Open and Back both return to PPM.midlet.ed.
 */
package app.image;

import Main.L;
import Main.PPM;

import java.io.ByteArrayInputStream;

import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.ImageItem;
import javax.microedition.lcdui.Item;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.control.VideoControl;

public class CameraForm implements Runnable, CommandListener {
    private Form form;

    private Command openCommand;
    private Command snapshotCommand;
    private Command closeCommand;

    private Player player;

    /**
     * Each entry is the exact encoding string passed to getSnapshot. The list is EXCLUSIVE, so
     * getSelectedIndex in the snapshot handler names one entry.
     */
    private ChoiceGroup encodingChoice = new ChoiceGroup("", Choice.EXCLUSIVE);

    private VideoControl videoControl;

    /**
     * Set by the snapshot command and read by the open command, which is only added once this has
     * been assigned.
     */
    private Image snapshotImage;


    public CameraForm() {
        form = new Form(L.str[L.Camera]);
        String encodings;

        int indx;
        int prev = 0;
        // Splits the property on single spaces: "a b c" gives "a" and "b" inside the loop, and "c"
        // from the append after it. Two spaces in a row would add an empty entry.
        if((encodings = System.getProperty("video.snapshot.encodings")) != null){
            while((indx=encodings.indexOf(" ",prev))!=-1){
                encodingChoice.append(encodings.substring(prev,indx),  null);
                prev = indx+1;
            }
            encodingChoice.append(encodings.substring(prev),null);
        }else{
            // Without the property, "default" is offered; it stands for the default encoding (null).
            encodingChoice.append("default", null);
        }


        closeCommand = new Command(L.str[L.Back], Command.BACK, 1);
        snapshotCommand = new Command(L.str[L.photo], Command.OK, 1);
        // Created here but only added to the form after a snapshot has been decoded.
        openCommand = new Command(L.str[L.accept], Command.SCREEN, 1);

        form.append(encodingChoice);
        form.addCommand(closeCommand);
        form.addCommand(snapshotCommand);
        form.setCommandListener(this);

        (new Thread(this)).start();
    }

    public void run() {
        try{
            player = Manager.createPlayer("capture://video");
            player.realize();
            videoControl = (VideoControl)player.getControl("VideoControl");

            if (videoControl != null) {
                // Inserting at index 0 puts the viewfinder above the encoding list, so that
                // form.set(0, ...) can later replace it with the snapshot. The form is only shown
                // when a VideoControl exists.
                form.insert(0, (Item)videoControl.initDisplayMode(VideoControl.USE_GUI_PRIMITIVE, null));
                videoControl.setDisplayFullScreen(true);
                PPM.dsp.setCurrent(form);
            }
            player.start();
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void commandAction(Command command, Displayable displayable) {
        if (command == closeCommand) {
            // the player is already released after a snapshot
            if (player != null) {
                try {
                    player.stop();
                    player.close();
                }catch (MediaException me){me.printStackTrace();}
            }
            player = null;
            // Asks the VM to reclaim the closed player's memory before returning to the editor.
            System.gc();
            PPM.dsp.setCurrent(PPM.midlet.ed);
        }

        if (command == snapshotCommand) {

            try {
                String encoding = encodingChoice.getString(encodingChoice.getSelectedIndex());

                // The "default" entry becomes null, which requests the default snapshot encoding.
                byte[] imageBytes = videoControl.getSnapshot(encoding.equals("default") ? null : encoding);

                snapshotImage = Image.createImage(new ByteArrayInputStream(imageBytes));

                ImageItem imageItem = new ImageItem("",snapshotImage, ImageItem.LAYOUT_CENTER,"");
                form.set(0,imageItem);
                form.addCommand(openCommand);

            } catch(Exception e) {
                e.printStackTrace();
            }

            // Runs whether or not the capture above succeeded, so the camera is released in both
            // cases.
            if (player != null) {
                try {
                    player.stop();
                    player.close();
                } catch(MediaException me) {
                    me.printStackTrace();
                }
            }
            player = null;
            System.gc();
        }

        if(command == openCommand){
            EditorCanvas.openImage(snapshotImage);
            PPM.dsp.setCurrent(PPM.midlet.ed);
        }
    }
}
