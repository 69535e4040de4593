package unnamed;

import ftpmid.FtpMid;

import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextField;

/**
 * Finds the files and folders under the current folder whose names contain the typed text (any
 * case) and lists them by their paths from there. Choosing one lists its folder with it under the
 * cursor.
 */
public final class SearchForm extends Form implements CommandListener, Runnable {
    public Displayable previous;
    public TextField nameField;
    /** The folder searched, as FtpMid.currentPath was when the form opened */
    public String folder;
    public List results;
    /** Paths of the found entries, relative to folder */
    public Vector found = new Vector();

    public SearchForm(Displayable previous) {
        super(Strings.text[29]);
        this.previous = previous;
        folder = FtpMid.currentPath;
        nameField = new TextField(Strings.text[50], "", 256, TextField.ANY);
        append(nameField);
        addCommand(new Command(Strings.text[40], Command.OK, 1));
        addCommand(new Command(Strings.text[41], Command.BACK, 1));
        setCommandListener(this);
    }

    public void commandAction(Command c, Displayable d) {
        if (d == results && c == List.SELECT_COMMAND) {
            // The found path splits into its folder, which is listed, and the entry to select.
            String entry = (String) found.elementAt(results.getSelectedIndex());
            // Searching from length - 2 skips a folder's own trailing '/'. "a/b/c/" gives cut 4,
            // so "a/b/" is listed with "c/" selected; "x.txt" gives cut 0.
            int cut = entry.lastIndexOf('/', entry.length() - 2) + 1;
            // folder is the path from when the form opened, not the one now current.
            FtpMid.currentPath = folder + entry.substring(0, cut);
            WaitScreen.showMessage(entry.substring(cut));
        } else if (d == results) {
            FtpMid.dsp.setCurrent(this);
        } else if (c.getCommandType() == Command.OK) {
            // The note stays until the search replaces it with its results.
            Alert note = new Alert(Strings.text[64], Strings.text[63], null, AlertType.INFO);
            note.setTimeout(Alert.FOREVER);
            FtpMid.dsp.setCurrent(note, this);
            // The search runs on its own thread, so the note can be shown meanwhile.
            new Thread(this).start();
        } else {
            FtpMid.dsp.setCurrent(previous);
        }
    }

    public void run() {
        // Cleared so that a second search does not add to the first one's results.
        found.removeAllElements();
        // The text is lowercased once. Empty text matches every entry, since indexOf("") is 0.
        search("", nameField.getString().toLowerCase());
        if (found.size() == 0) {
            Alert alert = new Alert(Strings.text[29], Strings.text[193], null, AlertType.INFO);
            alert.setTimeout(2000);
            FtpMid.dsp.setCurrent(alert, this);
            return;
        }
        results = new List(Strings.text[29], List.IMPLICIT);
        for (int i = 0; i < found.size(); i++) {
            results.append((String) found.elementAt(i), null);
        }
        results.addCommand(new Command(Strings.text[41], Command.BACK, 1));
        results.setCommandListener(this);
        FtpMid.dsp.setCurrent(results);
    }

    /**
     * Adds the matching entries of folder + sub to found and descends into its folders.
     */
    private void search(String sub, String text) {
        String[] names = null;
        // A folder that cannot be listed is skipped, and the search goes on.
        try {
            names = FileOps.listDirectory(folder + sub, Settings.listMode);
        } catch (Exception e) {
        }
        if (names == null) {
            return;
        }
        for (int i = 0; i < names.length; i++) {
            boolean dir = names[i].endsWith("/");
            // The name is tested without a folder's '/', so typing "/" matches nothing.
            String name = dir ? names[i].substring(0, names[i].length() - 1) : names[i];
            if (name.toLowerCase().indexOf(text) >= 0) {
                // Stored with its trailing '/', which marks a folder when it is chosen.
                found.addElement(sub + names[i]);
            }
            if (dir) {
                // The recursion goes as deep as the folders are nested.
                search(sub + names[i], text);
            }
        }
    }
}
