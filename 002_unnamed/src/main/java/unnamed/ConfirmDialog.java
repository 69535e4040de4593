/*
 * Asks the user to confirm deleting path, carries out the delete from its own command handler, and
 * shows a short result alert before returning to returnTo. Files are deleted in one step. If
 * deleting a directory fails the first time, the dialog turns into a second, armed confirmation,
 * and the next yes retries with armed passed to FileOps.delete. On success the entry at the file
 * list cursor is removed, so the dialog relies on that cursor still pointing at path.
 */
package unnamed;

import ftpmid.FtpMid;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;

public final class ConfirmDialog extends Alert implements CommandListener {
  public Command yesCommand;
  public Command noCommand;
  public Displayable returnTo;
  public String path;
  /**
   * Stays false until a directory delete has failed once. It is then passed as the second argument
   * of FileOps.delete.
   */
  public boolean armed;
  
  public ConfirmDialog(String path, Displayable returnTo) {
    super(Strings.text[15], Strings.text[71] + "?", null, AlertType.CONFIRMATION);
    this.yesCommand = new Command(Strings.text[18], Command.OK, 1);
    this.noCommand = new Command(Strings.text[19], Command.CANCEL, 2);
    this.returnTo = returnTo;
    this.path = path;
    this.armed = false;
    addCommand(yesCommand);
    addCommand(noCommand);
    setCommandListener(this);
  }

  public final void commandAction(Command c, Displayable d) {
    if (c == yesCommand) {
     
      if (FileOps.isDirectory(path)) {
        // On the armed second yes, the dialog becomes an info alert with no commands and no
        // timeout. Execution then falls through to the delete below instead of returning.
        if (armed) {
          setType(AlertType.INFO);
          setTitle(Strings.text[64]);
          setString(Strings.text[63]);
          setTimeout(Alert.FOREVER);
          removeCommand(yesCommand);
          removeCommand(noCommand);
          FtpMid.dsp.setCurrent(this, returnTo);
        }
      } else {
        // Read-only files are reported as errors without any delete being attempted.
        if (FileOps.isReadOnly(path)) {
          Alert deleteErr = new Alert(Strings.text[22], Strings.text[52], null,
              AlertType.ERROR);
          deleteErr.setTimeout(3000);
          FtpMid.dsp.setCurrent(deleteErr, returnTo);
        } else if (FileOps.delete(path, false)) {
          FtpMid.FileSelect.removeEntry(FtpMid.FileSelect.cursor); // пинок - обновляем список файлов
          Alert deleteOk = new Alert("", Strings.text[75], null, AlertType.INFO);
          deleteOk.setTimeout(1500);
          FtpMid.dsp.setCurrent(deleteOk, returnTo);
        } else {
          Alert deleteErr = new Alert(Strings.text[22], Strings.text[76], null,
              AlertType.ERROR);
          deleteErr.setTimeout(3000);
          FtpMid.dsp.setCurrent(deleteErr, returnTo);
        }        
        // Files stop here, so only directories reach the delete below.
        return;
      }
      
      if (FileOps.delete(path, armed)) {
        FtpMid.FileSelect.removeEntry(FtpMid.FileSelect.cursor); // пинок - обновляем список файлов
        Alert deleteOk = new Alert("", Strings.text[73], null, AlertType.INFO);
        deleteOk.setTimeout(1500);
        FtpMid.dsp.setCurrent(deleteOk, returnTo);
      } else {
        if (FileOps.isReadOnly(path)) {
          Alert deleteErr = new Alert(Strings.text[22], Strings.text[52], null,
              AlertType.ERROR);
          deleteErr.setTimeout(3000);
          FtpMid.dsp.setCurrent(deleteErr, returnTo);          
        } else {
          // Re-arms this same dialog with new text and a 3000 ms timeout. The next yes then
          // deletes with armed set to true.
          setString(Strings.text[74]);
          setTimeout(3000);
          armed = true;
          FtpMid.dsp.setCurrent(this, returnTo);
        }
      }
    }
    if (c == noCommand) {
      // Nothing is deleted; the dialog just returns to the previous screen.
      FtpMid.dsp.setCurrent(returnTo);
    }
  }

}
