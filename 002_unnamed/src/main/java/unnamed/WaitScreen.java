/*
 * Shows an animated wait box while a worker thread runs FileSelect.navigate, then returns to the
 * file list or reports the error. The single instance in FtpMid.wait is reused. show and
 * showMessage set the message and call startAnimation, which replaces any earlier worker and timer
 * before starting new ones. The timer schedules a RepaintTask every 100 ms, and each paint
 * advances the spinner frame.
 */
package unnamed;

import ftpmid.FtpMid;

import java.util.Timer;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class WaitScreen extends BaseScreen implements Runnable {
  public Thread worker;
  public Timer timer;
  public RepaintTask timerTask;
  public int frame = 0;
  public String message;
  public Image background;
  
  public static WaitScreen show() {
    FtpMid.wait.message = null;
    FtpMid.wait.startAnimation();
    return FtpMid.wait;
  }

  /**
   * The message is the path handed to FileSelect.navigate by the worker.
   */
  public static WaitScreen showMessage(String message) {
    FtpMid.wait.message = message;
    FtpMid.wait.startAnimation();
    return FtpMid.wait;
  }
  
  private void startAnimation() {
    background = null;
    setFullScreenMode(true);
    // Any earlier worker is interrupted and dropped and its timer cancelled, so only the newest
    // navigation owns the screen.
    if (worker != null && worker.isAlive()) { worker.interrupt(); worker = null; }
    if (timer != null) { timer.cancel(); timer = null; }
    timerTask = new RepaintTask(this);
    timer = new Timer();
    timer.schedule(timerTask, 0, 100);
    worker = new Thread(this);
    worker.start();
  }

  public final void run() {
    String viewerError = null;
    boolean showingError = false;
    try {
      // With Flags.noWaitScreen set, the wait box is never made current, but navigation still
      // runs.
      if (!Flags.noWaitScreen) FtpMid.dsp.setCurrent(this);
      FtpMid.FileSelect.navigate(message);
      timer.cancel();
    } catch (final Exception e) {
      System.out.println("run " + e);
      e.printStackTrace();
      viewerError = e.getMessage();
      showingError = true;
      timer.cancel();
      // timer is nulled here but left in place on success; startAnimation handles both cases.
      timer = null;
    } finally {
      // on failure go back to the previous path and report the error
      if (showingError) {
        Alert alert = new Alert("Error", viewerError, null, AlertType.ERROR);
        alert.setTimeout(3000);
        // Rolls currentPath back to the last good path before the alert returns to FileSelect.
        FtpMid.currentPath = FtpMid.FileSelect.lastPath;
        FtpMid.dsp.setCurrent(alert, FtpMid.FileSelect);
      } else if (!Flags.noWaitScreen || FtpMid.dsp.getCurrent() != FtpMid.FileSelect) {
        FtpMid.dsp.setCurrent(FtpMid.FileSelect);
      }
    }
  }

  public final void paint(Graphics g) {
    if (background != null) {
      g.drawImage(background, 0, 0, Graphics.LEFT | Graphics.TOP);
    } else {
      g.setColor(Colors.themeBackColor);
      g.fillRect(0, 0, getWidth(), getHeight());
    }
    g.setColor(Colors.themeBackColor);
    // A 120 x 84 box centred on the screen, with the spinner in its left part.
    g.fillRoundRect(getWidth() / 2 - 60, getHeight() / 2 - 42, 120, 84, 8, 8);
    g.setColor(Colors.themeForeColor);
    g.drawRoundRect(getWidth() / 2 - 60, getHeight() / 2 - 42, 120, 84, 8, 8);
    // The spinner strip holds 32 x 32 cells side by side, and frame selects the cell at x = frame
    // * 32.
    g.drawRegion(Sprites.spinner, frame * 32, 0, 32, 32, 0, getWidth() / 2 - 55, getHeight() / 2, Graphics.VCENTER | Graphics.LEFT);
    g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM));
    g.translate(getWidth() / 2 - 25, getHeight() / 2 - 14);
    g.drawString(Strings.text[63], 0, 0, Graphics.TOP | Graphics.LEFT);
    // Cycles through 0..3, one step per paint.
    frame = (frame + 1) % 4;
  }
  
}
