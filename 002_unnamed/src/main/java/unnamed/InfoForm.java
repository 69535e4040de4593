package unnamed;

import ftpmid.FtpMid;

import javax.microedition.lcdui.Displayable;

/**
 * Properties of the entry under the browser's cursor.
 */
public final class InfoForm extends FileInfoForm {
    public InfoForm(Displayable previous) {
        // A currentFile ending in '/' is a folder. Read-only is read from the entry here, and
        // hidden is read by FileInfoForm.
        super(FtpMid.currentPath + FtpMid.currentFile, FtpMid.currentFile.endsWith("/"),
                FileOps.isReadOnly(FtpMid.currentPath + FtpMid.currentFile), previous);
    }
}
