package unnamed;

import ftpmid.FtpMid;

import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Gauge;

/**
 * The buffer: paths collected for paste or pack, each with its move flag (1 move, 0 copy).
 */
public final class PakWriter {
    /**
     * Parallel to moveFlags: index i in both describes the same entry.
     */
    public static Vector pendingFiles = new Vector();
    public static IntVector moveFlags = new IntVector();
    /** Report collected by a paste */
    public static String messages = "";
    /** Screen a paste comes back to after an overwrite question */
    public static Displayable returnScreen;
    /** Shown while a file is written, with a gauge as its indicator */
    public static Alert progressAlert = new Alert(Strings.text[64], Strings.text[63], null, AlertType.INFO) {
        // MicroEmulator 2.0.4 refuses every gauge as an alert indicator (its preferred size never
        // reads as unlocked); the alert is then shown with its text only.
        public void setIndicator(Gauge indicator) {
            try {
                super.setIndicator(indicator);
            } catch (IllegalArgumentException e) {
            }
        }
    };

    private static boolean locked;

    static {
        // The alert stays up until another screen replaces it.
        progressAlert.setTimeout(Alert.FOREVER);
    }

    public static String[] getNames() {
        String[] names = new String[pendingFiles.size()];
        pendingFiles.copyInto(names);
        return names;
    }

    public static void addFile(String path, int moveFlag) {
        pendingFiles.addElement(path);
        moveFlags.add(moveFlag);
    }

    public static void removeAt(int index) {
        pendingFiles.removeElementAt(index);
        // Drops the one flag at index, so both lists stay aligned.
        moveFlags.removeRange(index, 1);
    }

    public static void clearBuffer() {
        pendingFiles.removeAllElements();
        moveFlags.removeRange(0, moveFlags.size);
    }

    /**
     * Waits until no other thread holds the progress alert.
     */
    public static synchronized void lock() {
        // The condition is tested again after each wakeup, because notifyAll wakes every waiter.
        while (locked) {
            try {
                // Waits on the class monitor, the one the static synchronized methods hold.
                PakWriter.class.wait();
            } catch (InterruptedException e) {
            }
        }
        locked = true;
    }

    public static synchronized void unlock() {
        locked = false;
        PakWriter.class.notifyAll();
    }

    /**
     * Writes the buffer into one file on a worker thread, then reports the result.
     */
    public static void write(String outPath, String separator) {
        // The lock is held only while the indicator is swapped and the alert is shown.
        lock();
        // The maximum of 1 stands until ProgressListener.setMax replaces it.
        Gauge gauge = new Gauge(null, false, 1, 0);
        progressAlert.setIndicator(gauge);
        FtpMid.dsp.setCurrent(progressAlert);
        unlock();
        final ArchiveWriter writer = new ArchiveWriter(outPath, separator, pendingFiles, new ProgressListener(gauge));
        new Thread(new Runnable() {
            public void run() {
                writer.run();
                // The result alert replaces the progress alert once run returns.
                FtpMid.dsp.setCurrent(new InfoAlert(writer.error));
            }
        }).start();
    }
}
