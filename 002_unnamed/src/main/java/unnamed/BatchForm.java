package unnamed;

import ftpmid.FtpMid;

import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Gauge;
import javax.microedition.lcdui.TextField;

/**
 * Extracts entries of the open archive into a folder: the named entries (a name ending in '/'
 * takes the whole sub-folder), or all of them when names is null.
 */
public final class BatchForm extends Form implements CommandListener, Runnable {
    public Displayable previous;
    public Vector names;
    public TextField folderField;
    public Gauge gauge;

    public BatchForm(Displayable previous, Vector names) {
        // Text 96 titles an extract-all form, and 95 titles one for named entries.
        super(Strings.text[names == null ? 96 : 95]);
        this.previous = previous;
        this.names = names;

        // The folder that holds the archive: "c:/a/x.zip/sub/" gives "c:/a/".
        String folder = FtpMid.currentPath.substring(0, FileOps.findPathPrefixEnd(FtpMid.currentPath) - 1);
        folder = folder.substring(0, folder.lastIndexOf('/') + 1);
        folderField = new TextField(Strings.text[97], folder, 1024, TextField.ANY);
        append(folderField);

        addCommand(new Command(Strings.text[40], Command.OK, 1));
        addCommand(new Command(Strings.text[41], Command.BACK, 2));
        setCommandListener(this);
    }

    public void commandAction(Command c, Displayable d) {
        if (c.getCommandType() != Command.OK) {
            FtpMid.dsp.setCurrent(previous);
            return;
        }
        // Removing OK keeps extraction from starting twice, while Back stays available.
        removeCommand(c);
        // Gauge needs a maximum of at least 1.
        gauge = new Gauge(Strings.text[63], false, Math.max(1, (int) FileOps.getSize("", false)), 0);
        append(gauge);
        // Extraction runs on its own thread so the display stays responsive while the gauge moves.
        new Thread(this).start();
    }

    public void run() {
        String folder = folderField.getString();
        // An empty field becomes "/", and any other folder gets a trailing '/' if it lacks one.
        if (folder.length() == 0 || folder.charAt(folder.length() - 1) != '/') {
            folder += "/";
        }
        boolean done = FileOps.extractArchive(names, folder, gauge);
        // Success returns to the refreshed list by itself; a failure waits for OK.
        FtpMid.dsp.setCurrent(new InfoAlert(done ? null : Strings.text[22]));
    }
}
