/*
 * A form that asks for a pack file name and a file separator, then calls PakWriter.write with the
 * current folder plus that name. The default name comes from the current folder: the trailing
 * character is dropped, the last '/' segment is kept, anything from the last ':' is cut, and
 * ".pak" is appended.
 */
package unnamed;

import ftpmid.FtpMid;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

public final class PakForm extends Form implements CommandListener {

  public Displayable returnTo;

  public TextField nameField;

  public TextField separatorField;

  public PakForm(Displayable returnTo) {
    super(Strings.text[152]);

    this.returnTo = returnTo;

    String name = FtpMid.currentPath.substring(0, FtpMid.currentPath.length() - 1);
    int cutPos = name.lastIndexOf('/');
    if (cutPos >= 0) {
      name = name.substring(cutPos + 1);
    }

    cutPos = name.lastIndexOf(':');
    if (cutPos >= 0) {
      name = name.substring(0, cutPos);
    }

    name = name + ".pak";

    nameField = new TextField(Strings.text[45], name, 1024, TextField.ANY);
    append(nameField);

    separatorField = new TextField("Разделитель файлов", null, 64, TextField.ANY);
    append(separatorField);

    this.setCommandListener(this);
    this.addCommand(new Command(Strings.text[40], Command.OK, 1));
    this.addCommand(new Command(Strings.text[41], Command.BACK, 2));
  }

  public final void commandAction(Command c, Displayable d) {
    // Every command returns to the previous screen first; only OK then writes the pack.
    FtpMid.dsp.setCurrent(returnTo);

    if (c.getCommandType() == Command.OK) {
      PakWriter.write(FtpMid.currentPath + nameField.getString(), separatorField.getString());
    }
  }

}
