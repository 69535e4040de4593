package unnamed;

import ftpmid.FtpMid;

import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;

/**
 * Interim body until issue 10 gives the file manager its video player: the members its callers
 * use; it shows the file name and any key returns to the calling screen.
 */
public final class VideoPlayer extends BaseScreen {
    public Displayable returnScreen;
    public String fileName = "";

    public VideoPlayer() {
        setFullScreenMode(true);
    }

    public final void playFile(String path, Displayable returnScreen) {
        this.returnScreen = returnScreen;
        fileName = path.substring(path.lastIndexOf('/') + 1);
        repaint();
    }

    public final void playStream(InputStream in, Displayable returnScreen) throws IOException {
        this.returnScreen = returnScreen;
        fileName = FtpMid.currentFile;
        in.close();
        repaint();
    }

    public final void paint(Graphics g) {
        g.setColor(Colors.themeBackColor);
        g.fillRect(0, 0, getWidth(), getHeight());
        g.setColor(Colors.themeBorderWidth);
        g.drawString(fileName, getWidth() / 2, getHeight() / 2, Graphics.TOP | Graphics.HCENTER);
    }

    public final void keyPressed(int keyCode) {
        FtpMid.dsp.setCurrent(returnScreen);
    }
}
