/*
 * Plays one audio file or stream at a time and draws a full-screen player around it, with time, a
 * progress bar, volume, metadata and an animated line visualizer. open or openStream builds the
 * shared static player, and each starts the background thread when none is running. That thread's
 * run starts playback and repaints every 300 ms. paint reads the player on every frame, and
 * drawVisualizer carries its colors and wave offsets in fields from one frame to the next. Keys
 * pause, seek, change volume and mute through the shared Flags values, step through the FtpMid
 * file list, and go back to returnScreen.
 */
package unnamed;

import ftpmid.FtpMid;

import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.MetaDataControl;
import javax.microedition.media.control.VolumeControl;

public final class PlayerCanvas extends BaseScreen implements PlayerListener, Runnable {
    /**
     * Screen shown again when either close key is pressed; open and openStream replace it on each
     * call.
     */
    public Displayable returnScreen;    
    /**
     * Static, so it is shared by every instance and by the key, paint and playback threads; null
     * means no playable media, and paint then draws nothing.
     */
    private static Player player;
    public VolumeControl volumeControl;
    public long lastMediaTime;
    /**
     * Forward offset in microseconds built up while key '6' repeats; keyReleased applies it with
     * seekBy and resets it to 0.
     */
    public long seekPosition;    
    /**
     * True for media opened from a stream, which turns off the left and right keys that step
     * through files.
     */
    private boolean fromStream;

    public int frame;
    public int scrollOffset;  
    /**
     * Holds seconds after paint has run, not microseconds, so the progress bar computed at the
     * start of the next paint uses the time from the previous frame.
     */
    public long mediaTime;    
    public long progressWidth;   
    public String timeLabel;
    public String timeText;        
    public String secondsText;  
    public boolean seekHeld;
    
    public int red;
    public int green;
    public int blue;
    public boolean redDown;
    public boolean greenDown;
    public boolean blueDown;
    /**
     * Color cycle stage of the visualizer, from 1 to 7; stage 7 wraps back to 1.
     */
    public int phase;
    public static float lineStartX;
    public static float lineStartY;
    public static float lineEndX;
    public static float lineEndY;
    public static float angle;
    public static float angleStep;
    public static float waveScale;
    /**
     * Visualizer drawing style from 1 to 7; keys '1' and '3' step through it and run() sometimes
     * picks one at random.
     */
    public int effectMode;
    /**
     * Visualizer palette; keys '7' and '9' cycle it from 1 to 14, run() can set it from 0 to 13,
     * and values without a branch in drawVisualizer keep the stage color.
     */
    public int colorMode;
    /**
     * Divisor for how far the first wave offset moves each frame, so 10 moves it slower than 1.
     */
    public int speed;
    /**
     * Number of spokes drawn from the clip center; angleStep divides the full circle by it.
     */
    private int segments; 
    /**
     * One offset per point along each spoke; index 0 is driven by the random angle and each later
     * one follows the one before it.
     */
    public float waveOffsets[];
    private int waveCount;
    
    public String filePath;
    public String fileName;
    public boolean scrollingBack;    
    public boolean running;    
    /**
     * Set by key -11, which leaves the screen with the player still open; the next open or
     * openStream closes that player first.
     */
    private boolean closePending;
    public boolean paused;
    /**
     * Null when no thread is running, so open starts a new one; the close keys null it after
     * clearing running, which lets the old loop end.
     */
    public Thread playbackThread;         
    
    public int width;
    public int height;
    public int center_x;
    public int center_y;    
    public Font font;  
    public long durationSeconds;   
    public String mimeType;
    public String metaKeys[];
    public String metaValues[];
    public int fileIndex;
    public boolean visualizing;

    public PlayerCanvas() {
        seekHeld = false;
        seekPosition = 0L;
        fromStream = false;
        red = 0;
        green = 0;
        blue = 0;
        phase = 1;
        effectMode = 1;
        colorMode = 1;
        speed = 5;
        segments = 15;
        waveCount = 18;
        waveOffsets = new float[waveCount];
        visualizing = false;
        frame = 0;
        scrollOffset = 0;
        mediaTime = 0L;
        timeLabel = "0:00";
        playbackThread = null;
        mimeType = "";
        closePending = false;
       
        // Full-screen mode is switched on before the size is read, so width, height and the center
        // point describe the whole screen.
        setFullScreenMode(true);
        width = getWidth();
        height = getHeight();
        center_x = width / 2;
        center_y = height / 2;        
        font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL);
    }
    
    public final void open(String path, Displayable returnScreen) {
        // The player left open by key -11 is closed here, before the static field is overwritten
        // and its reference lost.
        if (closePending) { closePending = false; closePlayer(); }
        this.returnScreen = returnScreen;
        fromStream = false;
        player = null;
        // Remembering the list cursor lets nextFile and previousFile search onward from the file
        // now playing.
        fileIndex = FtpMid.FileSelect.cursor;
        filePath = path;
        fileName = filePath.substring(filePath.lastIndexOf('/') + 1);
        try {
            // Any exception from here on, including one caused by a player that offers no volume
            // control, is caught below and leaves player null.
            player = Manager.createPlayer("file:///" + path);
            player.realize();
            player.prefetch();
            volumeControl = (VolumeControl)player.getControl("VolumeControl");
            volumeControl.setLevel(Flags.volume);
            volumeControl.setMute(Flags.muted);
            MetaDataControl mdc = (MetaDataControl)player.getControl("MetaDataControl");
            // The control is optional; without it the file plays with no metadata box.
            if (mdc != null) {
                metaKeys = mdc.getKeys();
                metaValues = new String[metaKeys.length];
                for (int i = 0; i < metaKeys.length; i++) metaValues[i] = mdc.getKeyValue(metaKeys[i]);
            }
            player.addPlayerListener(this);
            // A loop count of -1 repeats the media without end.
            player.setLoopCount(-1);
            // Starts the file name scroll from its first character for the new file.
            scrollOffset = 0;
        } catch (Exception ex) {
            player = null;
        }
        // Only the first open starts the thread, whose run() calls play(); later opens made while
        // it still runs rely on the caller to start playback.
        if (playbackThread == null) { playbackThread = new Thread(this); playbackThread.start(); }
    }

    public final void openStream(InputStream inputStream, Displayable returnScreen) {
        if (closePending) { closePending = false; closePlayer(); }
        this.returnScreen = returnScreen;
        fromStream = true;
        player = null;
        fileIndex = FtpMid.FileSelect.cursor;
        // For a stream, the name comes from the list entry under the cursor rather than from a
        // path argument.
        filePath = FtpMid.FileSelect.names[fileIndex];
        fileName = filePath.substring(filePath.lastIndexOf('/') + 1);
        String lowerPath = filePath.toLowerCase();
        try {
            // unknown extensions leave the lower-cased path as the content type
            String value;
            // The content type is picked from the file extension alone; for example "Song.MP3"
            // lower-cases to "song.mp3" and gets audio/mpeg.
            if ((value = mimeType = lowerPath).endsWith(".mid") || value.endsWith(".kar") || value.endsWith(".midi")) mimeType = "audio/midi";
            else if (value.endsWith(".imy")) mimeType = "audio/imy";
            else if (value.endsWith(".bas")) mimeType = "audio/bas";
            else if (value.endsWith(".wav") || value.endsWith(".wave")) mimeType = "audio/x-wav";
            else if (value.endsWith(".amr")) mimeType = "audio/amr";
            else if (value.endsWith(".mp3")) mimeType = "audio/mpeg";
            else if (value.endsWith(".m4a")) mimeType = "audio/m4a";
            else if (value.endsWith(".aac")) mimeType = "audio/aac";
            else if (value.endsWith(".wma")) mimeType = "audio/x-ms-wma";
            player = Manager.createPlayer(inputStream, mimeType);
            player.realize();
            player.prefetch();
            volumeControl = (VolumeControl)player.getControl("VolumeControl");
            volumeControl.setLevel(Flags.volume);
            volumeControl.setMute(Flags.muted);
            player.addPlayerListener(this);
            player.setLoopCount(-1);
        } catch (Exception ex) {
            player = null;
        }
        // The stream is closed even when the player could not be built; if closing fails, the
        // player is dropped and the playback loop is told to stop.
        try { inputStream.close(); } catch (Exception ex) { player = null; running = false; }
        repaint();
        if (playbackThread == null) { playbackThread = new Thread(this); playbackThread.start(); }
    }
        
    public final void paint(Graphics g) {       
        // The key and playback threads may drop the player during a paint, so the paint keeps its
        // own reference; nothing is drawn while open or a file switch has no player yet.
        Player player = PlayerCanvas.player;
        if (player == null) return;
        if (visualizing && !this.paused) drawVisualizer(g, 1);
        // getDuration gives microseconds, so this gives whole seconds; an unknown duration of -1
        // becomes 0.
        durationSeconds = player.getDuration() / 1000000L;
        // The bar width is scaled by the share of the track already played; for a 240-pixel
        // screen, a 200-second track and 50 seconds played, 230 / (200 / 50.00001) is about 57.5
        // and gives 57 pixels. The tiny addend keeps the divisor from being zero at the start.
        progressWidth = (long)((width - 10) / (durationSeconds / (mediaTime + 1e-05)));
        // The gradient background is only painted in the small view; in the full visualizer view
        // the faded earlier frames stay on screen.
        if (!visualizing) Sprites.fillGradient(g, 85, 55, 85, 55, 85, 55, 0, 0, width, height);
        // In the small view the visualizer is drawn at a third of the size, behind the controls.
        if (!visualizing && !this.paused) drawVisualizer(g, 3);                  
        g.setColor(Colors.frameColor);
        // The frame and fill around the time are sized from the label of the previous frame, since
        // timeLabel is only updated further down.
        g.drawRect(width / 2 - font.stringWidth(timeLabel) - 1, height - height / 10 - font.getHeight(), font.stringWidth(timeLabel) * 2 + 5, font.getHeight() + 2);
        // The bar track sits at three quarters of the height in the small view and near the bottom
        // edge in the full visualizer view.
        if (!visualizing) { g.fillRect(5, center_y + center_y / 2 - 2, width - 10, 4); } else { g.fillRect(5, height - center_y / 8 - 2, width - 10, 4); }
        g.setColor(Colors.barColor);
        g.fillRect(width / 2 - font.stringWidth(timeLabel), height - height / 10 - font.getHeight() + 1, font.stringWidth(timeLabel) * 2 + 4, font.getHeight() + 1);
        if (!visualizing) { g.fillRect(5, center_y + center_y / 2 - 1, (int)progressWidth, 2); } else { g.fillRect(5, height - center_y / 8 - 1, (int)progressWidth, 2); }
        mediaTime = player.getMediaTime();
        // getMediaTime returns -1 when the time is unknown, and 0:00 is shown then.
        if (mediaTime != -1L) {
            mediaTime /= 1000000L;
            secondsText = String.valueOf(mediaTime % 60L);
            // Pads the seconds to two digits; for example 125 seconds gives "2:05".
            if (secondsText.length() == 1) secondsText = "0" + secondsText;
            timeText = String.valueOf(mediaTime / 60L) + ":" + secondsText;
        } else {
            timeText = "0:00";
        }
        timeLabel = timeText;
        g.setColor(Colors.timeColor);
        g.drawString(timeLabel, width / 2 - font.stringWidth(timeLabel) / 2 + 4, height - height / 10 - font.getHeight() + 1, Graphics.TOP|Graphics.LEFT);
        if (!visualizing) {
            // Draws the left icon and the right icon; the left one is overdrawn below while the
            // player is started.
            g.drawRegion(Sprites.icons, 0, 0, 22, 22, Sprite.TRANS_NONE, 7, height - 30, Graphics.TOP|Graphics.LEFT);
            g.drawRegion(Sprites.icons, 44, 0, 22, 22, Sprite.TRANS_NONE, width - 29, height - 30, Graphics.TOP|Graphics.LEFT);
            g.setColor(0x000080);
            // Volume 0 draws the icon with index 30 and a flat line instead of bars.
            if (Flags.volume == 0) {
                Sprites.drawIcon(g, 30, center_x - 32, center_y + 23);
                g.fillRect(center_x + 4, height - 11, 10, 1);
            } else {
                if (!Flags.muted) { Sprites.drawIcon(g, 29, center_x - 32, center_y + 23); } else { Sprites.drawIcon(g, 30, center_x - 32, center_y + 23); }
                // One bar for every 25 steps of volume, each 3 pixels higher than the last, so
                // volume 100 draws four bars and volume 25 draws one.
                for (int x = 0; x < Flags.volume; x += 25) g.fillRect(center_x + 20, center_y + 34 - (x / 25) * 3, 10, 2);
            }
            g.setFont(font);
            g.setColor(Colors.textColor);
            // The second icon is drawn over the first one only while
            // playing.
            if (player.getState() == Player.STARTED) g.drawRegion(Sprites.icons, 22, 0, 22, 22, Sprite.TRANS_NONE, 7, height - 30, Graphics.TOP|Graphics.LEFT);
            // random level bars of the spectrum display
            int barWidth = width / 24;
            Random random = new Random();
            for (int x = 1; x <= width / 3 - barWidth / 2; x = x + barWidth + 1) {
                // Masking the sign bit keeps the height non-negative, below one fifth of the
                // screen height.
                int barHeight = (random.nextInt() & Integer.MAX_VALUE) % (height / 5);
                int barRed = 0;
                int barGreen = 0xFF;
                // Each bar is drawn from the bottom in 2-pixel steps, moving red up by 16 per line
                // and, once red is full, green down by 16, so tall bars run from green through
                // yellow to red.
                for (int y = 20; y > 20 - barHeight; y -= 2) {
                    g.setColor(barRed, barGreen, 0);
                    g.drawLine(center_x - width / 6 + x, center_y + y, center_x - width / 6 + (x + barWidth) - 1, center_y + y);
                    if (barRed < 255) barRed += 16;
                    if (barRed >= 255 & barGreen > 0) { barRed = 255; barGreen -= 16; if (barGreen < 0) barGreen = 0; }
                }
            }
            if (metaKeys != null) {
                int boxWidth = 0;
                // The box is as wide as the widest metadata value plus one pixel.
                for(int x = 0; x < metaValues.length; x++) if(font.stringWidth(metaValues[x]) > boxWidth) boxWidth = font.stringWidth(metaValues[x]);
                boxWidth++;
                g.setColor(Colors.infoFrameColor);
                g.drawRect(width / 2 - boxWidth / 2 - 1, 3, boxWidth + 1, metaValues.length * font.getHeight() + 2);
                Colors.setFillColor(g, Colors.primaryColor);
                Colors.setStrokeColor(g, Colors.secondaryColor);
                Sprites.fillGradient(g, Colors.fillRed, Colors.strokeRed, Colors.fillGreen, Colors.strokeGreen, Colors.fillBlue, Colors.strokeBlue, width / 2 - boxWidth / 2, 4, boxWidth, metaValues.length * font.getHeight() + 1);
                g.setColor(Colors.textColor);
                for (int x = 0; x < metaValues.length; x++) {
                    g.drawString(metaValues[x], this.center_x, 4 + (x + 1) * font.getHeight() + 1, Graphics.BOTTOM|Graphics.HCENTER);
                    // Ends the loop early once the row count times the font height exceeds the
                    // screen width.
                    if (x * font.getHeight() > width) x = metaValues.length;
                }
            } else {
                g.setColor(0xFFFFFF);
                // Without metadata, the file name is shown in a 20-character window that moves on
                // each paint.
                g.drawString(scrollText(fileName, 20), center_x, 4, Graphics.TOP|Graphics.HCENTER);
            }
        }
    }

    public final void playerUpdate(Player p, String event, Object obj) {
        // Keeps the shared volume level in step when the player reports a volume change.
        if (event == "volumeChanged") Flags.volume = volumeControl.getLevel();
    }

    /**
     * Starts playback, then repaints every 300 ms while a player exists, until running is cleared
     * by the close keys.
     */
    public final void run() {
        running = true;
        play();
        while (running) {
            if (player != null) {
                if (player.getState() == Player.STARTED) {
                    frame = (frame + 1) % 4;
                    // now and then switch palette, effect and speed at random
                    Random random = new Random();
                    // The value falls between 0 and 255, and each window below covers four values,
                    // so each kind of change has a 4 in 256 chance on a tick while playing.
                    int randomValue = (random.nextInt() >>> 1) % 256;
                    if (randomValue > 13 && randomValue < 18) colorMode = (random.nextInt() >>> 1) % 14;
                    // Gives a random effect from 1 to 7.
                    if (randomValue > 113 && randomValue < 118) effectMode = ((random.nextInt() >>> 1) % 7) + 1;
                    if (randomValue > 163 && randomValue < 168) speed = 1;
                    if (randomValue > 173 && randomValue < 178) speed = 10;
                    System.out.println(speed);
                }                
                // Repaints on every tick while a player exists, even when paused, so the time and
                // bars stay current.
                repaint();
            }
            // Sets the 300 ms pace of the loop; running is checked again only after each sleep.
            try { Thread.sleep(300L); } catch (InterruptedException exception) {}
        }
    }

    public final void keyPressed(int keyCode) {
        // Key code -7 closes the player at once, ends the playback loop and returns to the
        // previous screen.
        if (keyCode == -7) {
            closePlayer();
            running = false;
            playbackThread = null;
            FtpMid.dsp.setCurrent(returnScreen);
            return;
        }
        // Key code -11 returns to the previous screen with the player still open and leaves
        // closing it to the next open or openStream.
        if (keyCode == -11) {
            metaKeys = null;
            metaValues = null;
            closePending = true;
            running = false;
            playbackThread = null;
            FtpMid.dsp.setCurrent(returnScreen);
            return;
        }
        // Key codes -6 and -8 toggle between started and prefetched, the state a stopped player
        // goes back to.
        if ((keyCode == -6 || keyCode == -8) && player != null) {
            if (player.getState() == Player.STARTED) {
                pause();
            } else if (player.getState() == Player.PREFETCHED) {
                play();
            }
        } else if ((keyCode == keyUp || keyCode == '2') && player != null) {
            // Volume moves in steps of 25 between 0 and 100; for example 75 goes to 100, and at
            // 100 the test fails and nothing changes. Nothing changes while muted.
            if (Flags.volume <= 75 && !Flags.muted) {
                Flags.volume += 25;
                volumeControl.setLevel(Flags.volume);
                return;
            }
        } else if ((keyCode == keyDown || keyCode == '8') && player != null) {
            if (Flags.volume >= 25 && !Flags.muted) {
                Flags.volume -= 25;
                volumeControl.setLevel(Flags.volume);
                return;
            }
        } else if ((keyCode == keyFire || keyCode == '5') && player != null) {
            Flags.muted = !Flags.muted;
            volumeControl.setMute(Flags.muted);
            return;
        } else if (keyCode == keyRight && !fromStream) {
            closePlayer();
            nextFile();
        } else if (keyCode == '6' && player != null) {
            // Media time is in microseconds, so this jumps 5 seconds forward or back.
            seekBy(5000000);
        } else if (keyCode == '4' && player != null) {
            seekBy(-5000000);
        } else if (keyCode == '3' && !visualizing) {
            visualizing = true;
            effectMode = 1;
        } else if (keyCode == '1' && !visualizing) {
            visualizing = true;
            effectMode = 7;
        } else if (keyCode == '3' && visualizing && effectMode == 7) visualizing = false;
        else if (keyCode == '1' && visualizing && effectMode == 1) visualizing = false;
        else if (keyCode == '3' && visualizing && effectMode < 7) effectMode++;
        else if (keyCode == '1' && visualizing && effectMode > 1) effectMode--;
        else if (keyCode == '7' && visualizing && colorMode == 14) colorMode = 1;
        else if (keyCode == '9' && visualizing && colorMode == 1) colorMode = 14;
        else if (keyCode == '7' && visualizing && colorMode < 14) colorMode++;
        else if (keyCode == '9' && visualizing && colorMode > 1) colorMode--;
        else if (keyCode == keyLeft && !fromStream) { closePlayer(); previousFile(); }
    }

    /**
     * Metadata is cleared first so the file name shows for the next file; the stop and close
     * happen inside the try, so a null player ends the method without error.
     */
    private void closePlayer() {
        try {
            metaKeys = null; metaValues = null;
            player.stop(); player.close(); player = null;
        } catch (Exception ex) {}
    }

    public final void keyRepeated(int keyCode) {
        // Each repeat event of key '6' adds 777216 microseconds to seekPosition, which is passed
        // in as its own starting value; three repeats give 2331648.
        if (keyCode == '6' && player != null) { seekHeld = true; accumulateSeek(seekPosition, 777216); }
    }

    public final void keyReleased(int keyCode) {
        // On release, the total is applied as one forward jump from the current time and
        // seekPosition goes back to 0.
        if (seekHeld && keyCode == '6') { seekHeld = false; seekBy((int)seekPosition); seekPosition = 0L; }
    }

    private void pause() {
        try {
            // Sets paused only after stop() succeeds; paint then skips the visualizer.
            player.stop();
            paused = true;
            repaint();
        } catch (Exception ex) { }
    }

    private void play() {
        try {
            // Called by run() and after a file switch; on failure, paused keeps its old value.
            player.start();
            paused = false;
            repaint();
        } catch (Exception ex) {}
    }

    // returns a window of the text that moves back and forth on each call
    private String scrollText(String text, int visibleWidth) {       
        String displayText = text;
        int len;
        // For example, a 25-character name in a 20-character window gives a highest start of 5.
        int maxOffset = (len = text.length()) - visibleWidth;
        if (len > visibleWidth) {
            displayText = text.substring(scrollOffset, scrollOffset + visibleWidth);
            // The offset moves one character per call in the current direction.
            if (scrollingBack) scrollOffset--; else scrollOffset++;
            // Stepping past either end undoes the step and reverses the direction, so the window
            // at each end is shown twice in a row.
            if (scrollOffset > maxOffset) { scrollOffset--; scrollingBack = !scrollingBack; }
            else if (scrollOffset < 0) { scrollOffset = 0; scrollingBack = !scrollingBack; }
        }
        return displayText;
    }

    private void nextFile() {
        // Finds the next matching entry after the current one, moves the list cursor there and
        // stores the index.
        FtpMid.FileSelect.setCursor(fileIndex = FtpMid.FileSelect.findNextOfType(fileIndex, 1));
        filePath = FtpMid.currentPath + FtpMid.FileSelect.names[FtpMid.FileSelect.cursor];
        // open reuses the running thread, so playback has to be started here.
        open(filePath, returnScreen);        
        play();
    }

    private void previousFile() {
        // Same as nextFile, searching backward from the current index.
        FtpMid.FileSelect.setCursor(fileIndex = FtpMid.FileSelect.findPrevOfType(fileIndex, 1));
        filePath = FtpMid.currentPath + FtpMid.FileSelect.names[FtpMid.FileSelect.cursor];
        open(filePath, returnScreen);        
        play();
    }

    private void seekBy(int offset) {
        // Seeks only while playing; a zero offset does nothing.
        if (player.getState() != Player.STARTED || offset == 0x0) return;
        long cur = player.getMediaTime();
        long dur = player.getDuration();
        // Either time being unknown (-1) stops the seek.
        if (cur == -1L || dur == -1L) return;
        long target = cur + offset;
        // A backward seek is clamped to the start; a forward one that would reach or pass the end
        // is dropped, not clamped.
        if (offset < 0) { if (target < 0L) target = 0L; }
        else { if (target >= dur) return; }
        try { player.setMediaTime(target); } catch (Exception e) {}
        repaint();
    }

    private void accumulateSeek(long current, int offset) {
        // Follows the same rules as seekBy, but only moves seekPosition, which keyReleased applies
        // later.
        if (player.getState() != Player.STARTED || offset == 0x0) return;
        long dur = player.getDuration();
        if (lastMediaTime == -1L || dur == -1L) return;
        long target = current + offset;
        if (offset < 0) { if (target < 0L) target = 0L; }
        else { if (seekPosition >= dur) return; }
        seekPosition = target;
        repaint();
    }

  private void drawVisualizer(Graphics graphics_, int denominator) {  
    // Each stage fades one color or a mix of colors up by 1 per frame to 254, then down by a net 1
    // per frame; the drop below 18 zeroes the colors and moves to the next stage. Stage 7 fades
    // all three colors and goes back to stage 1.
    if (phase == 1) {
      red = red + 1;
      // Reaching 254 takes that step back and turns the direction downward in the same call, so
      // red goes 254, 253, then 251 after the next line.
      if(red > 253) { red = red - 1; redDown = true; }
      if(redDown) { red = red - 2; }
      if(red < 18 && redDown == true) { red = 0; redDown = false; phase = phase + 1; }
    }
    if (phase == 2) {
      green = green + 1;
      if(green > 253) { green = green - 1; greenDown = true; }
      if(greenDown) { green = green - 2; }
      if(green < 18 && greenDown == true) { green = 0; greenDown = false; phase = phase + 1; }
    }
    if (phase == 3) {
      blue = blue + 1;
      if(blue > 253) { blue = blue - 1; blueDown = true; }
      if(blueDown) { blue = blue - 2; }
      if(blue < 18 && blueDown == true) { blue = 0; blueDown = false; phase = phase + 1; } 
    }    
    if (phase == 4) {
      red = red + 1;
      green = green + 1;
      if(red > 253) { red = red - 1; green = green - 1; redDown = true; }
      if(redDown) { red = red - 2; green = green - 2; }
      if(red < 18 && redDown == true) { red = 0; green = 0; redDown = false; phase = phase + 1; }
    }
    if (phase == 5) {
      red = red + 1;
      blue = blue + 1;
      if(red > 253) { red = red - 1; blue = blue - 1; redDown = true; }
      if(redDown) { red = red - 2; blue = blue - 2; }
      if(red < 18 && redDown == true) { red = 0; blue = 0; redDown = false; phase = phase + 1; }
    } 
    if (phase == 6) {
      green = green + 1;
      blue = blue + 1;
      if(green > 253) { green = green - 1; blue = blue - 1; greenDown = true; }
      if(greenDown) { green = green - 2; blue = blue - 2; }
      if(green < 18 && greenDown == true) { green = 0; blue = 0; greenDown = false; phase = phase + 1; }
    } 
    if (phase == 7) {
      red = red + 1;
      green = green + 1;
      blue = blue + 1;
      if(green > 253) { red = red - 1; green = green - 1; blue = blue - 1; greenDown = true; }
      if(greenDown) { red = red - 2; green = green - 2; blue = blue - 2; }
      if(green < 18 && greenDown == true) { red = 0; green = 0; blue = 0; greenDown = false; phase = 1; }
    }
   
    int clipWidth, clipHeight;
    // The step length is the smaller clip side divided by the denominator and the point count, in
    // whole pixels; a 240 by 320 clip with denominator 3 gives 240 / 3 / 18 = 4.
    if((clipWidth = graphics_.getClipWidth()) > (clipHeight = graphics_.getClipHeight())) waveScale = clipHeight / denominator / waveCount;
    else waveScale = clipWidth / denominator / waveCount; 
    Random random = new Random();
    // A fresh random angle in radians, from 0 to 360 degrees, drives the first offset each frame.
    angle = (float)(Math.abs(random.nextFloat() * 360F) * Math.PI / 180D);
    float cosAngle = Math.abs(random.nextFloat()) * 50F;
    angleStep = (float)((2D * Math.PI) / (double)segments);
    // When the second random value is under 5, about one frame in ten, the angle is drawn again
    // from a range four times as wide.
    if (cosAngle < 5F) angle = (float)(Math.abs(random.nextFloat() * 1440F) * Math.PI / 180D);
    // The first offset drifts by the sine of the angle divided by speed, so speed 10 moves it a
    // tenth as far as speed 1.
    waveOffsets[0] = (float)(waveOffsets[0] + Math.sin(angle) / (double)speed);
    // Each later offset moves 10% of the way toward the one before it, so a change at index 0
    // ripples down the chain over several frames.
    for (int i = 1; i < waveCount; i++) {   waveOffsets[i] = (float)((double)waveOffsets[i] + 0.1D * (double)(waveOffsets[i - 1] - waveOffsets[i])); }
    // 15 spokes spaced 2π/15 radians (24 degrees) apart, each one a chain of waveCount - 1 = 17
    // pieces starting at the clip center.
    for (int i = 0; i < segments; i++) {
      lineStartX = (float)(0.5D * (double)clipWidth); lineStartY = (float)(0.5D * (double)clipHeight);
      for (int j = 1; j < waveCount; j++) {
        graphics_.setColor(red, green, blue);
        // Each effect computes the end of the piece from its start and the spoke angle plus an
        // offset, and some also move the start before the line is drawn.
        if (effectMode == 1) { lineEndX = (float)((double)lineStartX + Math.cos((double)((float)i * angleStep + waveOffsets[1])) * (double)waveScale);
            lineEndY = (float)((double)lineStartY + Math.sin((double)((float)i * angleStep + waveOffsets[j])) * (double)waveScale);
            lineStartX = lineStartX + (float)(Math.cos((double)((float)i * angleStep + waveOffsets[j])) * (double)waveScale); }
        if (effectMode == 2) {
            lineEndX = (float)((double)lineStartX + Math.sin((double)((float)i * angleStep + waveOffsets[j])) * (double)waveScale);
            lineEndY = (float)((double)lineStartY + Math.cos((double)((float)i * angleStep + waveOffsets[j])) * (double)waveScale); }
        if (effectMode == 3) {
            lineEndX = (float)((double)lineStartX + Math.tan((double)((float)i * angleStep + waveOffsets[1])) * (double)waveScale);
            lineEndY = (float)((double)lineStartY + Math.cos((double)((float)i * angleStep + waveOffsets[j])) * (double)waveScale);
            lineStartY = lineStartY - (float)(Math.sin((double)((float)i * angleStep + waveOffsets[j])) * (double)waveScale); }
        if (effectMode == 4) {
            lineEndX = (float)((double)lineStartX + Math.tan((double)((float)i * angleStep + waveOffsets[1])) * (double)waveScale);
            lineEndY = (float)((double)lineStartY + Math.cos((double)((float)i * angleStep + waveOffsets[j])) * (double)waveScale);
            lineStartX = lineStartY - (float)(Math.sin((double)((float)i * angleStep + waveOffsets[j])) * (double)waveScale); }
        if (effectMode == 5) {
            lineEndX = (float)((double)lineStartX + Math.tan((double)((float)i * angleStep + waveOffsets[1])) * (double)waveScale);
            lineEndY = (float)((double)lineStartY + Math.cos((double)((float)i * angleStep + waveOffsets[j])) * (double)waveScale);
            lineStartX = lineStartX * lineEndY * angleStep + waveOffsets[j] - (float)(Math.sin((double)((float)i * angleStep + waveOffsets[j])) * (double)waveScale); }
        if (effectMode == 6) {
            lineEndX = (float)((double)lineStartX + Math.cos((double)((float)i * angleStep + waveOffsets[1])) * (double)waveScale);
            lineEndY = (float)((double)lineStartY + Math.sin((double)((float)i * angleStep + waveOffsets[1])) * (double)waveScale);
            lineStartX = lineStartX + (float)(Math.sin((double)((float)i * angleStep + waveOffsets[j])) * (double)waveScale);
            lineStartY = lineStartY + (float)(Math.cos((double)((float)i * angleStep + waveOffsets[j])) * (double)waveScale); }
        // Effect 7 takes two steps for each piece, so only the second start and end are drawn.
        if (effectMode == 7) {
            lineEndX = (float)((double)lineStartX + Math.cos((double)((float)i * angleStep + waveOffsets[1])) * (double)waveScale);
            lineEndY = (float)((double)lineStartY + Math.sin((double)((float)i * angleStep + waveOffsets[1])) * (double)waveScale);
            lineStartX = lineStartX + (float)(Math.sin((double)((float)i * angleStep + waveOffsets[j])) * (double)waveScale);
            lineStartY = lineStartY + (float)(Math.cos((double)((float)i * angleStep + waveOffsets[j])) * (double)waveScale);
            lineEndX = (float)((double)lineStartX + Math.cos((double)((float)i * angleStep + waveOffsets[1])) * (double)waveScale);
            lineEndY = (float)((double)lineStartY + Math.sin((double)((float)i * angleStep + waveOffsets[1])) * (double)waveScale);
            lineStartX = lineStartX + (float)(Math.sin((double)((float)i * angleStep + waveOffsets[j])) * (double)waveScale);
            lineStartY = lineStartY + (float)(Math.cos((double)((float)i * angleStep + waveOffsets[j])) * (double)waveScale); }

        // Palettes from 2 to 14 shade along the spoke by j; at j = 9, 255 * 9 / 18 = 127, so a
        // channel written as 255 minus that is 128.
        if (colorMode == 2) { graphics_.setColor(255, 255 - 255 * j / waveCount, 0); }
        if (colorMode == 3) { graphics_.setColor(red, 255 - 255 * j / waveCount, 255); }
        if (colorMode == 4) { graphics_.setColor(255 - 255 * j / waveCount, 255, 0); }
        if (colorMode == 5) { graphics_.setColor(255 - 255 * j / waveCount, 255 - 255 * j / waveCount, 255); }
        if (colorMode == 6) { graphics_.setColor(255 - 255 * j / waveCount, 255, 255); }
        if (colorMode == 7) { graphics_.setColor(0, 255, 255 - 255 * j / waveCount); }
        if (colorMode == 8) { graphics_.setColor(255, green, 255 - 255 * j / waveCount); }
        if (colorMode == 9) { graphics_.setColor(255, 255 - 255 * j / waveCount, 255 - 255 * j / waveCount); }
        if (colorMode == 10) { graphics_.setColor(red, 255 - 255 * j / waveCount, 0); }
        if (colorMode == 11) { graphics_.setColor(255, 255 - 255 * j / waveCount, 255); }
        if (colorMode == 12) { graphics_.setColor(255 - 255 * j / waveCount, 0, 255); }
        if (colorMode == 13) { graphics_.setColor(255 - 255 * j / waveCount, 255 * j / waveCount, 0); }
        if (colorMode == 14) { graphics_.setColor(blue, 255, 255 - 255 * j / waveCount); }
       
        graphics_.drawLine((int)lineStartX, (int)lineStartY, (int)lineEndX, (int)lineEndY);
        // The next piece starts where this one ended, so each spoke is one connected line.
        lineStartX = lineEndX;
        lineStartY = lineEndY;
      }
   }
    // translucent black layer over the whole clip
    int[] layer = new int[clipWidth * clipHeight];
    // Black with alpha 0x28 out of 255, blended over the clip, so older lines fade a little on
    // each frame.
    for (int pixel = 0; pixel < layer.length; pixel++) { layer[pixel] = 0x28000000; } 
    // Asking for another paint here keeps the animation running between the 300 ms ticks while the
    // visualizer is shown.
    graphics_.drawRGB(layer, 0, clipWidth, 0, 0, clipWidth, clipHeight, true); repaint();
  }
}
