/*
 * Shows a result alert. A null or empty message gives an informational alert with a stock text
 * that moves on by itself. Any other message gives an error alert that waits for the user.
 * autoClose picks exactly one caller of FtpMid.FileSelect.pushThumbnail: the background thread
 * after a short delay, or the OK command handler, never both.
 */
package unnamed;

import ftpmid.FtpMid;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;

public final class InfoAlert extends Alert implements Runnable, CommandListener {
    
    public Thread workerThread = null;
    public boolean autoClose = false;

    public InfoAlert(String message) {
        super("", "", null, null);
        if (message == null || message.equalsIgnoreCase("")) {
            this.setType(AlertType.INFO);
            this.setString(Strings.text[84]);
            this.setTitle("OK");
            this.autoClose = true;
        } else {
            this.setType(AlertType.ERROR);
            this.setString(message);
            this.autoClose = false;
        }

        this.addCommand(new Command(Strings.text[40], Command.OK, 1));
        this.setCommandListener(this);
        // The thread starts only after autoClose is set, so run reads the mode chosen above.
        this.workerThread = new Thread(this);
        this.workerThread.start();
    }

    public final void run() {
        if (this.autoClose) {
            try {
                Thread.sleep(100L);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }

            // Only automatic alerts leave here. Error alerts wait for the OK command instead.
            FtpMid.FileSelect.pushThumbnail();
        }

    }

    public final void commandAction(Command command, Displayable displayable) {
        if (command.getCommandType() == Command.OK) {
            this.workerThread = null;
            // Error alerts move on only when the user confirms. Automatic ones were already moved
            // on by run.
            if (!this.autoClose) {
                FtpMid.FileSelect.pushThumbnail();
            }
        }

    }
}
