/*
 * Maps a numeric command from the key map or a menu to an action on the shared browser state held
 * in FtpMid. dispatch first records the file under the list cursor as FtpMid.currentFile. It then
 * acts on FtpMid.currentPath, on the list's names, selected flags and selectionMode, on the
 * PakWriter copy/move buffer and on Settings favourites. Most cases end by showing a form, alert
 * or list on FtpMid.dsp. Ids that match no case do nothing beyond that currentFile update.
 */
package unnamed;

import ftpmid.FtpMid;

import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;

public final class FileCommandHandler implements KeyMapListener {

    public CommandMenu owner;

    public FileCommandHandler(CommandMenu owner) {
        this.owner = owner;
    }

    public void dispatch(int commandId) {
        // Negative ids are ignored before any shared state is touched.
        if (commandId < 0) return;

        // commands 138..147 pick a mark slot
        if (commandId >= 138 && commandId < 148) {
            // There are ten mark slots: command 141 switches to slot 3, and no other action runs.
            int index = commandId - 138;
            FtpMid.FileSelect.switchSlot(index);
            return;
        }

        int moveFlag = 0;
        // names[cursor] must be a valid index for every non-negative id, since it is read before
        // the switch.
        FtpMid.currentFile = FtpMid.FileSelect.names[FtpMid.FileSelect.cursor];

        // Only when listMode is 3 and the cursor is on ".." of a drive root (its only '/' is the
        // last character: "e:/", or "c/" on the emulator) is search (29) redirected to disk info (36).
        if (commandId == 29 && owner.listMode == 3
                && FtpMid.currentPath.indexOf('/') == FtpMid.currentPath.length() - 1 && "..".equals(FtpMid.currentFile)) {
            commandId = 36; // on a drive root, show the disk info instead
        }

        switch (commandId) {
            // Shows the favourites pseudo-folder by setting the path and going through the wait
            // screen.
            case 1:
                FtpMid.currentPath = "fav:/";
                WaitScreen.show();
                break;

            case 2:
                FtpMid.FileSelect.showMenu();
                break;

            case 3:
                FtpMid.midlet.destroyApp(true);
                break;

            case 10:
                owner.refresh();
                FtpMid.FileSelect.activate();
                break;

            case 11:
                // Delete has three meanings by folder: in the favourites list it drops favourites,
                // in the buffer list it drops buffer entries, and elsewhere it never removes
                // directly but shows a confirm dialog for one file or a selection alert for a
                // selection.
                if ("fav:/".equals(FtpMid.currentPath)) {
                    if (FtpMid.FileSelect.selectionMode) {
                        // Row 0 is never removed, here or in the buffer branch: the loops start at
                        // 1 and the cursor case requires cursor > 0.
                        for (int i=1;i<FtpMid.FileSelect.names.length;++i) {
                            if (FtpMid.FileSelect.selected[i]) {
                                Settings.removeFavourite(FtpMid.FileSelect.names[i]);
                            }
                        }
                    } else if (FtpMid.FileSelect.cursor > 0) {
                        Settings.removeFavourite(FtpMid.FileSelect.names[FtpMid.FileSelect.cursor]);
                    }
                    WaitScreen.show();
                    return;
                }
                else if ("buf:/".equals(FtpMid.currentPath)) {
                    if (FtpMid.FileSelect.selectionMode) {
                        // Walks downward so that removing entry i - 1 doesn't shift the indexes of
                        // entries still to be removed; list row i maps to buffer entry i - 1.
                        for (int i=FtpMid.FileSelect.names.length - 1;i>0;--i) {
                            if (FtpMid.FileSelect.selected[i]) {
                                PakWriter.removeAt(i - 1);
                            }
                        }
                    } else if (FtpMid.FileSelect.cursor > 0) {
                        PakWriter.removeAt(FtpMid.FileSelect.cursor - 1);
                    }
                    WaitScreen.show();
                    return;
                }
                if (!FtpMid.FileSelect.selectionMode) {
                    FtpMid.dsp.setCurrent(new ConfirmDialog(FtpMid.currentPath + FtpMid.currentFile,
                        owner.screen));
                } else {
                    FtpMid.dsp.setCurrent(new SelectionAlert(owner.screen));
                }
                break;

            case 13:
                FtpMid.FileSelect.goParent();
                break;

            case 27:
                owner.refresh();
                FtpMid.FileSelect.toggleSelection();
                break;

            case 28:
                PakWriter.clearBuffer();
                break;

            case 29:
                FtpMid.dsp.setCurrent(new SearchForm(owner.screen));
                break;

            case 30:
                FtpMid.dsp.setCurrent(new NewFolderForm(owner.screen));
                break;

            case 32:
                // Falls through to 31: both add to the buffer, 32 with moveFlag 1 and 31 with 0.
                moveFlag = 1;
            case 31:
                if (!FtpMid.FileSelect.selectionMode) {
                    PakWriter.addFile(FtpMid.currentPath+FtpMid.currentFile, moveFlag);
                } else {
                    int start = 1;
                    // Row 0 is never added; each selected row is joined to the current path, and
                    // selection ends afterwards.
                    for (int i=start;i<FtpMid.FileSelect.names.length;++i) {
                        if (FtpMid.FileSelect.selected[i]) {
                            PakWriter.addFile(FtpMid.currentPath+FtpMid.FileSelect.names[i], moveFlag);
                        }
                    }
                    FtpMid.FileSelect.endSelection();
                }
                // Shows a half-second notice with Strings.text[42], then returns to the list.
                Alert note2 = new Alert("", Strings.text[42], null, AlertType.WARNING);
                note2.setTimeout(500);
                FtpMid.dsp.setCurrent(note2, owner.screen);
                break;

            case 33:
                FtpMid.dsp.setCurrent(new InfoForm(owner.screen));
                break;

            case 34:
                FtpMid.dsp.setCurrent(new ViewForm(owner.screen));
                break;

            case 35: // 收藏夹
                // On ".." the current folder itself is added; with no path, the root name up to
                // its first '/' ("e:/", or "c/" on the emulator); the favourites entry has none.
                if ("..".equals(FtpMid.currentFile)) {
                    Settings.addFavourite(FtpMid.currentPath);
                }
                else if (FtpMid.currentPath != null) {
                    Settings.addFavourite(FtpMid.currentPath + FtpMid.currentFile);
                }
                else if (FtpMid.currentFile.indexOf('/') > 0) {
                    Settings.addFavourite(FtpMid.currentFile.substring(0, FtpMid.currentFile.indexOf('/') + 1));
                }
                // Returns to the list in every branch, even when nothing was added.
                FtpMid.dsp.setCurrent(owner.screen);
                break;

            case 36:
                FtpMid.diskinfo.showInfo(owner.screen);
                break;

            case 38:
                FtpMid.dsp.setCurrent(new OptionsForm(owner.screen));
                break;

            case 39:
                // Opens the built-in text from Strings.data() in the text editor as UTF-8, titled
                // Strings.title, with previous set so the editor can return to this screen.
                FtpMid.textEditor.openStream(Strings.data(), "UTF-8");
                FtpMid.textEditor.previous = owner.screen;
                FtpMid.textEditor.fileName = Strings.title;
                FtpMid.dsp.setCurrent(FtpMid.textEditor);
                break;

            case 81:
                FtpMid.FileSelect.enterBuffer();
                break;
            case 88:
                FtpMid.FileSelect.selectAll();
                owner.refresh();
                break;
            case 89:
                // The list is shown first, so the paste thread's questions come on top of it.
                owner.refresh();
                FtpMid.FileSelect.paste();
                break;
            case 90:
                FtpMid.FileSelect.endSelection();
                owner.refresh();
                break;

            case 95: // 解压缩
                // A .gz file outside an archive is gunzipped instead of extracted from an archive.
                FileBrowser.pendingConvert = FileOps.getFileType(FtpMid.currentFile) == 36
                        && FileOps.findPathPrefixEnd(FtpMid.currentPath + FtpMid.currentFile) < 0;
                // pendingConvert serves only as this test and is reset at once. A no-timeout alert
                // is shown before FileCopier.copy is called directly here, then a 2-second done
                // alert follows with a one-second vibration.
                if (FileBrowser.pendingConvert) {
                    FileBrowser.pendingConvert = false;
                    Alert note = new Alert(Strings.text[64], Strings.text[63], null, AlertType.WARNING);
                    note.setTimeout(Alert.FOREVER);
                    FtpMid.dsp.setCurrent(note, owner.screen);

                    String from = FtpMid.currentPath + FtpMid.currentFile;
                    // Drops the last three characters, so a.txt.gz becomes a.txt.
                    String to = FtpMid.currentPath + FtpMid.currentFile.substring(0, FtpMid.currentFile.length()-3);

                    new FileCopier();
                    FileCopier.copy(from, to);
                    note = new Alert(Strings.text[40], Strings.text[99], null, AlertType.INFO);
                    note.setTimeout(2000);
                    FtpMid.dsp.vibrate(1000);
                    FtpMid.dsp.setCurrent(note, owner.screen);
                } else {
                    // Otherwise each chosen file, either the selected rows or the cursor file, is
                    // collected as its path from FileOps.findPathPrefixEnd on. The batch form
                    // opens only if at least one file was collected.
                    Vector items = new Vector();

                    if (FtpMid.FileSelect.selectionMode) {
                        for (int i=1;i<FtpMid.FileSelect.names.length;++i) {
                            if (FtpMid.FileSelect.selected[i]) {
                                String name = FtpMid.currentPath + FtpMid.FileSelect.names[i];
                                items.addElement(name.substring(FileOps.findPathPrefixEnd(name))); // strip off the path
                            }
                        }
                        FtpMid.FileSelect.endSelection();
                    } else {
                        String name = FtpMid.currentPath + FtpMid.currentFile;
                        items.addElement(name.substring(FileOps.findPathPrefixEnd(name))); // strip off the path
                    }

                    if (items.size() > 0) {
                        FtpMid.dsp.setCurrent(new BatchForm(owner.screen, items));
                    }
                }
                break;

            case 96:
                // Opens the batch form with no preset items.
                FtpMid.dsp.setCurrent(new BatchForm(owner.screen, null));
                break;

            case 111:
                FtpMid.dsp.setCurrent(new AboutForm(owner.screen));
                break;

            case 120:
                try {
                    // Any exception from building the tag editor is shown as a 3-second error
                    // alert over the file list instead.
                    FtpMid.dsp.setCurrent(new TagEditForm(
                        FtpMid.currentPath + FtpMid.currentFile,
                        FtpMid.FileSelect));
                } catch (Exception ex) {
                    Alert note1 = new Alert(Strings.text[22],
                        ex.getClass().getName() + ": " + ex.getMessage(),
                        null, AlertType.ERROR);
                    note1.setTimeout(3000);
                    FtpMid.dsp.setCurrent(note1, FtpMid.FileSelect);
                }
                break;

            case 131:
                // Each arrow command feeds the list's stored key code to its navigation handler,
                // then redraws.
                FtpMid.FileSelect.handleNavKey(FtpMid.FileSelect.keyLeft);
                owner.refresh();
                break;
            case 132:
                FtpMid.FileSelect.handleNavKey(FtpMid.FileSelect.keyRight);
                owner.refresh();
                break;
            case 133:
                FtpMid.FileSelect.handleNavKey(FtpMid.FileSelect.keyUp);
                owner.refresh();
                break;
            case 134:
                FtpMid.FileSelect.handleNavKey(FtpMid.FileSelect.keyDown);
                owner.refresh();
                break;

            case 135: // 刷新
                // Goes up a folder when inside one; at the top, where the path is null or empty,
                // it only redraws.
                if (FtpMid.currentPath != null && FtpMid.currentPath.length() > 0) {
                    FtpMid.FileSelect.goParent();
                }
                else {
                    owner.refresh();
                }
                break;

            case 148:
                FtpMid.FileSelect.setFullScreen(!FtpMid.FileSelect.fullScreen);
                owner.refresh();
                break;

            case 150:
                FtpMid.keycfg.show();
                break;

            case 152:
                FtpMid.dsp.setCurrent(new PakForm(owner.screen));
                break;

            case 153:
                // MIDP treats a null current displayable as a request to move the application to
                // the background.
                FtpMid.dsp.setCurrent(null);
                break;

            case 154:
                FtpMid.dsp.setCurrent(new AudioRecordForm(owner.screen));
                break;

            case 155:
                FtpMid.dsp.setCurrent(new GzipForm(owner.screen));
                break;

            case 156:
                // Without a selection this opens the save form for the cursor file. With one, it
                // adds every selected row to the buffer as a copy (flag 0), like command 31 but
                // without the notice.
                if (!FtpMid.FileSelect.selectionMode) {
                    FtpMid.dsp.setCurrent(new FileSaveForm(owner.screen, FtpMid.currentFile));
                } else {
                    for (int i=1;i<FtpMid.FileSelect.names.length;++i) {
                        if (FtpMid.FileSelect.selected[i]) {
                            PakWriter.addFile(FtpMid.currentPath + FtpMid.FileSelect.names[i], 0);
                        }
                    }
                    FtpMid.FileSelect.endSelection();
                }
                break;
        }
    }
}
