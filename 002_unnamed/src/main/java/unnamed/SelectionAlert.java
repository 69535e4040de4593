/*
 * Confirmation alert that, on the select command, deletes each file marked in FtpMid.FileSelect
 * under the current path and shows a report of what was not deleted. Cancel returns to the screen
 * given to the constructor.
 */
package unnamed;

import ftpmid.FtpMid;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;

public final class SelectionAlert extends Alert implements CommandListener
{
        public java.lang.String filePath;
        public java.lang.String fileName;
        public Command selectCommand = new Command(Strings.text[18], Command.OK, 1);
        public Command cancelCommand = new Command(Strings.text[19], Command.CANCEL, 2);
        /**
         * Not cleared between presses, so a second select appends to the first report.
         */
        public String report = "";
        public Displayable previousScreen;
        
        public SelectionAlert(Displayable previousScreen)
        {
            super(Strings.text[15],Strings.text[72],null,AlertType.CONFIRMATION);
            this.previousScreen = previousScreen;
            addCommand(selectCommand);
            addCommand(cancelCommand);
            setCommandListener(this);
        }
        
        public final void commandAction(javax.microedition.lcdui.Command c,Displayable d)
        {                
            if (c == selectCommand)
            {                    
              // Starts at 1, so entry 0 of the selection list is never considered.
              for (int i = 1; i < FtpMid.FileSelect.names.length; i++)
              {
                if (FtpMid.FileSelect.selected[i])
                {
                  filePath = FtpMid.currentPath + FtpMid.FileSelect.names[i];
                  fileName = filePath.substring(filePath.lastIndexOf('/') + 1);
                  // Directories are not deleted, only listed in the report with text 52; a file is
                  // reported with text 76 only when delete returns false.
                  if (FileOps.isDirectory(filePath))
                      report += Strings.text[85] + fileName + Strings.text[52] + "\n";
                  else
                  {
                    if (!FileOps.delete(filePath, true))
                      report += Strings.text[85] + fileName + Strings.text[76] + "\n";
                  }
                }
              }
              FtpMid.dsp.setCurrent(new InfoAlert(report));
            }
            else if (c == cancelCommand)
            {
              FtpMid.dsp.setCurrent(previousScreen);
            }
        }
}
