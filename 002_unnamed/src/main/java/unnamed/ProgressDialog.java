package unnamed;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;

/**
 * Asks what to do with a paste target that exists. workerThread ends when the user has answered,
 * and result then holds the answer.
 */
public final class ProgressDialog extends List implements CommandListener, Runnable {
    // The choices are listed in this order, so the chosen index is the result.
    public final int RESULT_OK = 0;
    public final int RESULT_OK_ALL = 1;
    public final int RESULT_SKIP = 2;
    public final int RESULT_SKIP_ALL = 3;
    public final int RESULT_CANCEL = 4;

    /**
     * Stays -1 until an answer is given, and run waits while it is negative.
     */
    public int result = -1;
    public Thread workerThread;

    public ProgressDialog(String fileName, Displayable previous) {
        super(fileName + ": " + Strings.text[23], List.IMPLICIT);
        append(Strings.text[40], null);
        append(Strings.text[46], null);
        append(Strings.text[47], null);
        append(Strings.text[48], null);
        append(Strings.text[41], null);
        setCommandListener(this);
        // Created but not started. It ends once result is set.
        workerThread = new Thread(this);
    }

    public synchronized void commandAction(Command c, Displayable d) {
        // Any command, including the implicit select, takes the highlighted index.
        result = getSelectedIndex();
        notifyAll();
    }

    public synchronized void run() {
        // The condition is tested again, so a wakeup without an answer keeps waiting.
        while (result < 0) {
            try {
                wait();
            } catch (InterruptedException e) {
            }
        }
    }
}
