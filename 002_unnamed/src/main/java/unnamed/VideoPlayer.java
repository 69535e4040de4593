package unnamed;

import ftpmid.FtpMid;

import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VideoControl;

/**
 * Full-screen video player: plays one file or archive stream with the video drawn on this canvas,
 * centred at its source size, over the file name. Keys as in PlayerCanvas: -7 closes the player
 * and returns, -6 and -8 toggle pause, 4 and 6 seek by 5 seconds. A file that cannot be played
 * leaves only the name on screen.
 */
public final class VideoPlayer extends BaseScreen {
    public Displayable returnScreen;
    public String fileName = "";
    private Player player;

    public VideoPlayer() {
        setFullScreenMode(true);
    }

    public final void playFile(String path, Displayable returnScreen) {
        this.returnScreen = returnScreen;
        // Without a '/' lastIndexOf gives -1, so the whole path becomes the name.
        fileName = path.substring(path.lastIndexOf('/') + 1);
        try {
            start(Manager.createPlayer("file:///" + path));
        } catch (Exception ex) {
            // Without a player every key but -7 does nothing, and paint leaves only the name on
            // screen.
            player = null;
        }
        repaint();
    }

    /**
     * The content type comes from the extension of the selected file name; the stream is closed
     * once the player has read it.
     */
    public final void playStream(InputStream in, Displayable returnScreen) {
        this.returnScreen = returnScreen;
        fileName = FtpMid.currentFile;
        String name = fileName.toLowerCase();
        // Any other extension, .3gp included, is opened as video/3gpp.
        String type = "video/3gpp";
        if (name.endsWith(".mp4")) type = "video/mp4";
        else if (name.endsWith(".mpg") || name.endsWith(".mpeg")) type = "video/mpeg";
        try {
            start(Manager.createPlayer(in, type));
        } catch (Exception ex) {
            player = null;
        }
        // Closed whether or not the player started.
        try { in.close(); } catch (Exception ex) {}
        repaint();
    }

    private void start(Player p) throws Exception {
        player = p;
        // Prefetch realizes the player, which getControl needs before it can hand out the
        // VideoControl.
        p.prefetch();
        VideoControl vc = (VideoControl) p.getControl("VideoControl");
        vc.initDisplayMode(VideoControl.USE_DIRECT_VIDEO, this);
        // Centred at source size: a 176-wide video on a 240-wide screen starts at x = (240 - 176)
        // / 2 = 32. A video wider than the screen gets a negative offset.
        vc.setDisplayLocation((getWidth() - vc.getSourceWidth()) / 2, (getHeight() - vc.getSourceHeight()) / 2);
        vc.setDisplaySize(vc.getSourceWidth(), vc.getSourceHeight());
        vc.setVisible(true);
        p.start();
    }

    public final void paint(Graphics g) {
        g.setColor(0);
        g.fillRect(0, 0, getWidth(), getHeight());
        g.setColor(0xFFFFFF);
        g.drawString(fileName, getWidth() / 2, 4, Graphics.TOP | Graphics.HCENTER);
    }

    public final void keyPressed(int keyCode) {
        // Checked before the null test, so a file that failed to play can still be left.
        if (keyCode == -7) {
            if (player != null) player.close();
            player = null;
            FtpMid.dsp.setCurrent(returnScreen);
            return;
        }
        if (player == null) return;
        try {
            if (keyCode == -6 || keyCode == -8) {
                if (player.getState() == Player.STARTED) player.stop(); else player.start();
            } else if (keyCode == Canvas.KEY_NUM4) {
                // Media time is in microseconds, so 5000000 is 5 seconds; the step back stops at
                // 0.
                player.setMediaTime(Math.max(0, player.getMediaTime() - 5000000));
            } else if (keyCode == Canvas.KEY_NUM6) {
                // The step forward stops at the duration.
                player.setMediaTime(Math.min(player.getDuration(), player.getMediaTime() + 5000000));
            }
        } catch (Exception ex) {}
    }
}
