/*
 * Shows a form with one name field, filled with "NewFolder" by default. On OK it creates that
 * folder under the given path through the platform's file helper. It then refreshes the previous
 * screen, which must be a FileBrowser, and returns to it. Back returns without creating anything.
 */
package app.cache;

import Main.L;
import Main.P;
import Main.PPM;
import Main.KeyCodes;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextField;

public class FileOperation implements CommandListener
{
     private Command okCommand;
     private Command backCommand;
     private Form form;
     private Displayable previous;
     private String folderPath;
     private TextField nameField;
     /**
      * The form is shown as soon as it is built, so the caller only needs to construct this
      * object.
      */
     public FileOperation(String title, Displayable _previous, String path)
    {
            okCommand = new Command(L.str[L.Ok], Command.SCREEN, 1);
            backCommand = new Command(L.str[L.Back], Command.BACK, 3);
            form = new Form(title);
            folderPath = path;
            previous = _previous;
            nameField = new TextField("", "NewFolder", 60, TextField.ANY);
            form.append(nameField);
            form.addCommand(backCommand);
            form.addCommand(okCommand);
            form.setCommandListener(this);
            PPM.dsp.setCurrent(form);
    }
    public void commandAction(Command c, Displayable d)
    {
         if(c == backCommand)
             PPM.dsp.setCurrent(previous);
         if((c == okCommand || c == List.SELECT_COMMAND) && d == form)
         {
             // OK acts only when the form title equals L.str[L.newfold]. Under any other title, OK
             // leaves the form open and does nothing.
             if (form.getTitle().equals(L.str[L.newfold]))
             {
                 // Siemens devices go through FileImageHelper and all others through FileUtil,
                 // with the same arguments.
                 if (KeyCodes.Platform.equals("Siemens")) FileImageHelper.makeFile(folderPath, nameField.getString(), 1);
                 else
                 FileUtil.makeFile(folderPath, nameField.getString(), 1);
                 ((FileBrowser) previous).pathFile = P.path;
                 ((FileBrowser) previous).update();
                 // The browser's path is reset to P.path rather than folderPath before update
                 // rereads it.
                 folderPath = null;
                 nameField = null;
                 PPM.dsp.setCurrent(previous);
             }
         }
    }
}
