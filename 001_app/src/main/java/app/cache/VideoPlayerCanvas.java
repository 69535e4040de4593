/*
 * Plays a video file on this canvas through a Player whose VideoControl draws straight onto it,
 * loading as soon as the canvas is built. Fire or the left soft key first grabs a snapshot and
 * stops playback; pressing it again opens the snapshot in the editor and closes the player. The
 * right soft key resumes playback while a snapshot is shown and otherwise closes the player, and
 * LEFT and RIGHT seek. close_player releases the player and file and switches the display to ret.
 */
package app.cache;

import Main.KeyCodes;
import Main.PPM;

import app.image.EditorCanvas;

import java.io.ByteArrayInputStream;
import java.io.InputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.control.VideoControl;

public class VideoPlayerCanvas extends Canvas {
    private Image snapshot;
    private boolean snapshotShown=false;
    private boolean fullScreen=true;
    private Displayable ret;
    private int width, height;
    private InputStream is;
    private FileConnection fc;
    private VideoControl vc;
    private Player p;

    public VideoPlayerCanvas(Displayable ret,String fn) {
        setFullScreenMode(true);
        this.ret=ret;
        width = getWidth();
        height = getHeight();
        load(fn);
    }
    public void load(String fn){
        try {
            // If the file cannot be opened, load returns with p and vc left null.
            fc = (FileConnection) Connector.open("file://"+fn, Connector.READ);
            is = fc.openInputStream();
        } catch (Exception ex2) {
            return;
        }

        String lfn=fn.toLowerCase();
        // unknown extensions pass the lowercased file name as the content type
        String type=lfn;
        if(lfn.endsWith(".3gp"))
            type="video/3gpp";
        else if(lfn.endsWith(".mp4"))
            type="video/mp4";
        else if(lfn.endsWith(".wmv"))
            type="video/x-ms-wmv";
        else if(lfn.endsWith(".mpeg"))
            type="video/mpeg";
        try {
            // Creating the player from the file URL is tried first; only if that throws is the
            // already opened stream used with the type worked out above.
            p = Manager.createPlayer("file://"+fn);
        } catch (Exception ex) {
            try {
                p = Manager.createPlayer(is, type);
            } catch (Exception ex1) {
                return;
            }
        }

        try {
            p.realize();
            vc = (VideoControl) p.getControl("VideoControl");
            vc.initDisplayMode(VideoControl.USE_DIRECT_VIDEO, this);
            vc.setDisplayFullScreen(fullScreen);
            // Places the video centred: a 176 by 144 source on a 240 by 320 screen is put at (32,
            // 88).
            vc.setDisplayLocation(width / 2 - vc.getSourceWidth() / 2 ,height / 2 - vc.getSourceHeight() / 2 );
            try{
                // A failure to set the size is ignored so that the video is still shown and
                // started.
                vc.setDisplaySize(vc.getSourceWidth(), vc.getSourceHeight());
            }catch(Exception e){}
            vc.setVisible(true);
            p.start();
        } catch (Exception ex) {
            return;
        }
    }
    /**
     * Each step shares one try, so the first failure skips the remaining closes. A player that
     * failed to load is skipped. Returning to ret always happens.
     */
    public void close_player(){
        try {
            if (p != null) {
                p.stop();
                p.deallocate();
                p.close();
            }
            is.close();
            fc.close();
            vc = null;
        } catch (Exception e) {
        }
        PPM.dsp.setCurrent(ret);
    }
    public void paint(Graphics g) {
        setFullScreenMode(true);
        g.setColor(0);
        g.fillRect(0, 0, width, height);
        // While playing, only the black fill comes from paint; the picture itself is drawn by the
        // VideoControl in direct video mode.
        if (snapshotShown) {
            g.drawImage(snapshot, width / 2, height / 2, Graphics.VCENTER | Graphics.HCENTER);
        }
    }

    public void keyPressed(int keyCode) {
        int gameAction = getGameAction(keyCode);
        // The '0' key toggles full-screen video.
        if(keyCode==Canvas.KEY_NUM0){
            fullScreen=!fullScreen;
            try {
                vc.setDisplayFullScreen(fullScreen);
            } catch (MediaException ex) {
                ex.printStackTrace();
            }
            repaint();
        }
        if (gameAction == Canvas.FIRE || keyCode==KeyCodes.leftSoftKey) {
            if (!snapshotShown) {
                try {
                    // A failed snapshot leaves snapshotShown false, so the next press tries again,
                    // while the player is stopped either way.
                    this.snapshot = Image.createImage(new ByteArrayInputStream(vc.getSnapshot(null)));
                    snapshotShown = true;
                } catch (Exception ex) {
                }
                try {
                    p.stop();
                } catch (MediaException ex) {
                    ex.printStackTrace();
                }
                // Returning here keeps the same key press from reaching the next block and opening
                // the editor at once.
                return;
            }
        }
        if (gameAction == Canvas.FIRE || keyCode==KeyCodes.leftSoftKey) {
            if (snapshotShown) {
                // The editor is created at the snapshot's size only when no EditorCanvas instance
                // exists yet.
                if(EditorCanvas.I==null)
                    PPM.midlet.ed.create(snapshot.getWidth(), snapshot.getHeight());
                EditorCanvas.openImage(snapshot);
                // Pointing ret at the editor makes close_player switch to it rather than to the
                // screen the player came from.
                ret=PPM.midlet.ed;

                close_player();
            }
        }
        if (gameAction == Canvas.LEFT) {
            try {
                long mt = p.getMediaTime();
                // Seeks in 2 s steps (media time is in microseconds). A seek that would pass either
                // end is ignored, not clamped.
                if (mt - 2000000 > 0) {
                    p.setMediaTime(mt - 2000000);
                }
            } catch (MediaException ex) {
                ex.printStackTrace();
            }
        }
        if (gameAction == Canvas.RIGHT) {
            try {
                long mt = p.getMediaTime();
                if (mt  +  2000000 < p.getDuration()) {
                    p.setMediaTime(mt + 2000000);
                }
            } catch (MediaException ex) {
                ex.printStackTrace();
            }
        }

	// This check must stay before the one below: resuming clears snapshotShown, so in the other
	// order one press would resume and then close.
	if(keyCode==KeyCodes.rightSoftKey&&!snapshotShown){
	    close_player();
	}
	if (keyCode == KeyCodes.rightSoftKey && snapshotShown) {
                snapshotShown = !snapshotShown;
                try {
                    p.start();
                } catch (MediaException ex) {
                    ex.printStackTrace();
                }
	}
    }
}
