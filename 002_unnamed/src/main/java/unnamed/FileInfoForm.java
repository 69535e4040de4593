package unnamed;

import ftpmid.FtpMid;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;

/**
 * Properties of a file or folder: name (renamed on OK), size, date and the read-only and hidden
 * attributes. An entry inside an archive shows its sizes from the open archive only.
 */
public class FileInfoForm extends Form implements CommandListener {
    public Displayable previous;
    public String path;
    public String name;
    public boolean folder;
    public boolean readOnly;
    public boolean hidden;
    public TextField nameField;
    public ChoiceGroup attributes;

    public FileInfoForm(String path, boolean folder, boolean readOnly, Displayable previous) {
        super(Strings.text[33]);
        this.previous = previous;
        this.path = path;
        this.folder = folder;
        this.readOnly = readOnly;
        // The name is the last path part without a folder's trailing '/'.
        name = folder ? path.substring(0, path.length() - 1) : path;
        name = name.substring(name.lastIndexOf('/') + 1);

        // A result of 0 or more marks a path inside an archive. The part from it on is what
        // getSize is asked about.
        int pe = FileOps.findPathPrefixEnd(path);
        if (pe >= 0) {
            // Inside an archive: a folder reports the archive's entry count, a file its original and
            // compressed sizes; a negative value (no such entry) is not shown.
            append(new StringItem(Strings.text[50], name));
            long size = FileOps.getSize(path.substring(pe), false);
            if (folder && size >= 0) {
                append(new StringItem(Strings.text[180], String.valueOf(size)));
            } else if (size >= 0) {
                append(new StringItem(Strings.text[174], FileOps.formatSize(size)));
                append(new StringItem(Strings.text[179], FileOps.formatSize(FileOps.getSize(path.substring(pe), true))));
            }
            addCommand(new Command(Strings.text[41], Command.BACK, 1));
            setCommandListener(this);
            // There is no OK here, so nameField and attributes stay null and commandAction only
            // takes its Back path.
            return;
        }

        nameField = new TextField(Strings.text[50], name, 256, TextField.ANY);
        append(nameField);
        // A folder counts its contents with subfolders; -1 (error) and -2 (unknown) are not shown.
        long size = FileOps.getDirectorySize(path);
        if (size >= 0) {
            append(new StringItem(Strings.text[174], FileOps.formatSize(size)));
        }
        long time = FileOps.getLastModified(path);
        // A time of 0 or less is not shown.
        if (time > 0) {
            append(new StringItem(Strings.text[175], FileOps.formatTimestamp(time)));
        }
        // Hidden is read here, while read-only comes from the caller.
        hidden = FileOps.isHidden(path);
        attributes = new ChoiceGroup(Strings.text[176], ChoiceGroup.MULTIPLE,
                new String[] { Strings.text[177], Strings.text[178] }, null);
        // Index 0 is read-only and 1 is hidden; commandAction reads the same indices.
        attributes.setSelectedIndex(0, readOnly);
        attributes.setSelectedIndex(1, hidden);
        append(attributes);
        addCommand(new Command(Strings.text[40], Command.OK, 1));
        addCommand(new Command(Strings.text[41], Command.BACK, 1));
        setCommandListener(this);
    }

    public void commandAction(Command c, Displayable d) {
        if (c.getCommandType() != Command.OK) {
            FtpMid.dsp.setCurrent(previous);
            return;
        }
        // The rename comes first, so the attributes are set on the entry's new name.
        String newName = nameField.getString();
        String target = path;
        // An empty or unchanged name keeps the path, and only the attributes are applied.
        if (newName.length() > 0 && !newName.equals(name)) {
            // For the folder "e:/a/b/" renamed to "c", this gives "e:/a/" + "c" + "/" = "e:/a/c/".
            // For "e:/a/x.txt" renamed to "y.txt", it gives "e:/a/y.txt".
            target = path.substring(0, path.length() - name.length() - (folder ? 1 : 0)) + newName + (folder ? "/" : "");
            // An existing entry of the new name is kept: the host's rename would replace it.
            boolean exists = FileOps.exists(target);
            if (exists || !FileOps.renameFile(path, newName)) {
                // Text 23 is shown for an existing target, otherwise the refused name. The form
                // comes back so the name can be edited.
                Alert alert = new Alert(Strings.text[22], exists ? Strings.text[23] : newName, null, AlertType.ERROR);
                alert.setTimeout(3000);
                FtpMid.dsp.setCurrent(alert, this);
                return;
            }
        } else {
            newName = name;
        }
        // Only an attribute that was changed is written.
        if (attributes.isSelected(0) != readOnly) {
            FileOps.setReadOnly(target, attributes.isSelected(0));
        }
        if (attributes.isSelected(1) != hidden) {
            FileOps.setHidden(target, attributes.isSelected(1));
        }
        // The list is read again with the entry under the cursor.
        WaitScreen.showMessage(newName + (folder ? "/" : ""));
    }
}
