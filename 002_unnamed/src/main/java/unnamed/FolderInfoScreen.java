/*
 * Shows a form with the total and free space of the drive that holds the current path, or of the
 * selected entry when there is no current path, and goes back on any command. showInfo stores the
 * caller's screen first, and commandAction later restores it. The sizes come from FileOps and are
 * formatted there.
 */
package unnamed;

import ftpmid.FtpMid;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Spacer;
import javax.microedition.lcdui.StringItem;

public final class FolderInfoScreen implements CommandListener {
	public Command backCommand = new Command(Strings.text[40],Command.OK,1);
	
	public Displayable previousScreen=null;
	
	public final void showInfo(Displayable previous){
		previousScreen = previous;
		Form frm= new Form(Strings.text[5]);
		StringItem st=null;
		// At fav:/ with .. selected, no form is shown and the display stays as it is.
		if (("fav:/".equals(FtpMid.currentPath))&&("..".equals(FtpMid.currentFile))) return;
		String drive="-";
		// The drive is the first two characters, so "e:/pics/" gives "e:".
		if (FtpMid.currentPath!=null) drive=FtpMid.currentPath.substring(0,2);else {
			if (FtpMid.currentFile.equals(Strings.text[1])) return;
			drive=FtpMid.currentFile.substring(0,2);
		}
		if (drive.startsWith("e:")) frm.append(Sprites.getSprite(10));
		else frm.append(Sprites.getSprite(9));
		frm.append(new StringItem("",Strings.text[4]+" "+drive+"\n"));
		long ltmp=0;
		ltmp=FileOps.getTotalSize(drive+"/");
		// A negative result leaves this row out of the form.
		if (ltmp>=0) {
			st=new StringItem(Strings.text[6],FileOps.formatSize(ltmp));
			st.setFont(Font.getFont(Font.FACE_SYSTEM,Font.STYLE_BOLD,Font.SIZE_MEDIUM));
			frm.append(st);
		}
		frm.append(new Spacer(130,1));
		ltmp=FileOps.getAvailableSize(drive+"/");
		if (ltmp>=0) {
			st=new StringItem(Strings.text[9],FileOps.formatSize(ltmp));
			st.setFont(Font.getFont(Font.FACE_SYSTEM,Font.STYLE_BOLD,Font.SIZE_MEDIUM));
			frm.append(st);
		}
		frm.addCommand(backCommand);
		frm.setCommandListener(this);
		FtpMid.dsp.setCurrent(frm);
	}
	
	public void commandAction(Command c, Displayable d) {
		FtpMid.dsp.setCurrent(previousScreen);
	}
}
