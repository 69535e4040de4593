/*
 * Timer task that requests a repaint of its wait screen on each run.
 */
package unnamed;

import java.util.TimerTask;

public final class RepaintTask extends TimerTask {

    public WaitScreen canvas;

    public RepaintTask(WaitScreen canvas) {
        this.canvas = canvas;
    }

    public void run() {
        canvas.repaint();
    }
}
