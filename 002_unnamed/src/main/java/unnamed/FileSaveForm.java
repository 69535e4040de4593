package unnamed;

import ftpmid.FtpMid;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

public final class FileSaveForm extends Form implements CommandListener {
    public Displayable previous;
    public TextField pathField;
    public ChoiceGroup formatChoice;
    public ChoiceGroup optionChoice;
    public String targetPath;
    public String sourcePath;
    /**
     * Mirrors the option box; it is refreshed from the box at the start of every command.
     */
    public boolean encode;

    public FileSaveForm(Displayable previous, String fileName) {
        super(Strings.text[156]);
        this.previous = previous;
        // The source URL is fixed here; the path field only changes the target.
        this.sourcePath = new StringBuffer().append("file:///").append(FtpMid.currentPath).append(fileName).toString();
        this.pathField = new TextField(Strings.text[50], new StringBuffer().append(FtpMid.currentPath).append(fileName).toString(), 512, TextField.ANY);
        this.formatChoice = new ChoiceGroup(new StringBuffer().append(Strings.text[78]).append(":").toString(), ChoiceGroup.EXCLUSIVE);
        this.optionChoice = new ChoiceGroup("Base64:", ChoiceGroup.MULTIPLE);
        this.optionChoice.append(Strings.text[156], null);
        // encode is still false at this point, so the box starts unchecked.
        this.optionChoice.setSelectedIndex(0, this.encode);
        this.formatChoice.append("Base64", null);
        this.formatChoice.append("Fishlabs", null);
        append(this.pathField);
        append(this.optionChoice);
        append(this.formatChoice);
        setCommandListener(this);
        addCommand(new Command(Strings.text[41], Command.BACK, 2));
        addCommand(new Command(Strings.text[40], Command.OK, 1));
    }

    public final void commandAction(Command command, Displayable displayable) {
        this.encode = this.optionChoice.isSelected(0);
        if (command.getCommandType() == Command.BACK) {
            FtpMid.dsp.setCurrent(this.previous);
        } else if (command.getCommandType() == Command.OK) {
            this.targetPath = this.pathField.getString();
            switch (this.formatChoice.getSelectedIndex()) {
                case 0:
                    this.targetPath = new StringBuffer().append("file:///").append(this.targetPath).toString();
                    break;
                case 1:
                    this.targetPath = new StringBuffer().append("file:///").append(this.targetPath).toString();
                    break;
                default:
                    break;
            }
            // An existing directory at the target is refused before any read; after the alert the
            // display goes to the previous screen, not back to this form.
            if (FileOps.isDirectory(this.targetPath)) {
                Alert alert = new Alert("", Strings.text[23], null, AlertType.ERROR);
                alert.setTimeout(3000);
                FtpMid.dsp.setCurrent(alert, this.previous);
                return;
            }
            switch (this.formatChoice.getSelectedIndex()) {
                case 0:
                    if (!saveText(this.targetPath, this.encode)) break;
                    FtpMid.dsp.setCurrent(this.previous);
                    return;
                case 1:
                    if (!writeBytes(this.targetPath, readSwapped(this.sourcePath))) break;
                    FtpMid.dsp.setCurrent(this.previous);
                    return;
                default:
                    return;
            }
            // A failed write is shown, and the form stays for another target.
            Alert alert = new Alert("", Strings.text[22], null, AlertType.ERROR);
            alert.setTimeout(3000);
            FtpMid.dsp.setCurrent(alert, this);
        }
    }

    private boolean saveText(String url, boolean encode) {
        String text = readText(this.sourcePath);
        boolean saved = false;
        if (encode) {
            String encoded = Base64.encode(text);
            saved = writeText(encoded, url);
        } else if (!encode) {
            String decoded = Base64.decode(text);
            saved = writeText(decoded, url);
        }
        return saved;
    }

    private static String readText(String url) {
        try {
            FileConnection fileConnection = (FileConnection) Connector.open(url, Connector.READ);
            fileConnection.fileSize();
            DataInputStream openDataInputStream = fileConnection.openDataInputStream();
            StringBuffer stringBuffer = new StringBuffer();
            while (true) {
                int read = openDataInputStream.read();
                if (read != -1) {
                    stringBuffer.append((char) read);
                } else {
                    openDataInputStream.close();
                    fileConnection.close();
                    return stringBuffer.toString();
                }
            }
        } catch (Exception e) {
            System.err.println(new StringBuffer().append("ERROR in getText() ").append(e).toString());
            return null;
        }
    }

    /**
     * Each char is written as one byte, the reverse of readText. The target is created if
     * absent; existing contents are truncated first.
     */
    private static boolean writeText(String text, String url) {
        byte[] bytes = new byte[text.length()];
        // The cast keeps the low 8 bits of each char, so text from readText round-trips exactly,
        // while a char such as 0x141 is written as 0x41.
        for (int i = 0; i < bytes.length; i++) bytes[i] = (byte) text.charAt(i);
        try {
            FileConnection fileConnection = (FileConnection) Connector.open(url);
            // An existing directory at the URL is deleted so a file can be created in its place;
            // if the delete throws, the method returns false.
            if ((fileConnection.exists()) && (fileConnection.isDirectory())) {
                fileConnection.delete();
            }
            if (!fileConnection.exists()) {
                fileConnection.create();
            } else {
                fileConnection.truncate(0);
            }
            DataOutputStream openDataOutputStream = fileConnection.openDataOutputStream();
            openDataOutputStream.write(bytes);
            openDataOutputStream.close();
            fileConnection.close();
        } catch (IOException e) {
            return false;
        }
        return true;
    }

    // Reads the file and swaps a size-dependent number of bytes from both ends.
    private static byte[] readSwapped(String url) {
        byte[] data = null;
        try {
            int size;
            FileConnection fileConnection = (FileConnection) Connector.open(url, Connector.READ);
            data = new byte[size = (int) fileConnection.fileSize()];
            DataInputStream openDataInputStream = fileConnection.openDataInputStream();
            openDataInputStream.read(data, 0, size);
            openDataInputStream.close();
            fileConnection.close();
            int swapCount;
            // Example: a 150-byte file gives 50 + 150 % 20 = 60, so positions 0..59 trade places
            // with 149..90. When size is at least twice swapCount, the step is its own inverse.
            // Smaller sizes make the ranges overlap. If size is below swapCount, indexing past the
            // end throws, the empty catch swallows it, and the partly swapped array is returned; a
            // 0-byte file returns the empty array.
            if (size < 100) {
                swapCount = 10 + (size % 10);
            } else if (size < 200) {
                swapCount = 50 + (size % 20);
            } else if (size < 300) {
                swapCount = 80 + (size % 20);
            } else {
                swapCount = 100 + (size % 50);
            }
            for (int i = 0; i < swapCount; i++) {
                byte b = data[i];
                data[i] = data[size - i - 1];
                data[size - i - 1] = b;
            }
        } catch (Exception e) {
        }
        return data;
    }

    /**
     * Synchronized on the class, so two calls never write at the same time.
     */
    private static synchronized boolean writeBytes(String url, byte[] data) {
        try {
            FileConnection fileConnection = (FileConnection) Connector.open(url);
            if ((fileConnection.exists()) && (fileConnection.isDirectory())) {
                fileConnection.delete();
            }
            if (!fileConnection.exists()) {
                fileConnection.create();
            } else {
                fileConnection.truncate(0);
            }
            OutputStream outputStream = fileConnection.openOutputStream();
            // If data is null, this line throws after the target has already been created or
            // emptied, and the catch returns false.
            for (int i = 0; i < data.length; i++) {
                outputStream.write(data[i]);
            }
            fileConnection.close();
            outputStream.close();
        } catch (Exception e) {
            return false;
        }
        return true;
    }
}
