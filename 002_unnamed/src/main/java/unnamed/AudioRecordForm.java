/*
 * Records a fixed length of AMR audio from the device microphone and saves it as a new file in the
 * current directory. The form asks for a file name and a number of seconds. On OK, commandAction
 * reads both fields and refuses a name that already exists. It then captures into memory for the
 * given seconds and writes the bytes out through a file connection. BACK, or any failure, returns
 * to the screen passed to the constructor.
 */
package unnamed;

import ftpmid.FtpMid;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.RecordControl;

public final class AudioRecordForm extends Form implements CommandListener 
{
    private Player player;
    private byte[] recordedAudio = null;
    public Displayable returnScreen; 
    public TextField fileNameField;
    public TextField durationField;
    public String fileName;

    public AudioRecordForm(Displayable returnScreen) 
    {
    	super(Strings.text[154]);
    	this.returnScreen=returnScreen;
    	fileNameField= new TextField(Strings.text[50], FileOps.formatCurrentTimestamp(),256,TextField.ANY);
    	// The field is numeric with room for two digits, so durations run from 0 to 99 seconds.
    	durationField = new TextField("Длительность (сек)","5",2,TextField.NUMERIC);
    	
	    append(fileNameField);
	    append(durationField);
	    
	    setCommandListener(this);
	    addCommand(new Command(Strings.text[41], Command.BACK, 2));
        addCommand(new Command(Strings.text[40], Command.OK, 1));
    }
    
    public final void commandAction(Command c, Displayable d) 
    {
    	if (c.getCommandType() == Command.BACK)
    		FtpMid.dsp.setCurrent(returnScreen);
    	else if (c.getCommandType() == Command.OK)
    	{
    		fileName=fileNameField.getString();
    		
    		// Seconds become milliseconds for Thread.sleep: "5" gives 5000, and an empty field
    		// gives 0, so recording stops at once.
    		long duration =durationField.getString().length() == 0 ? 0 : 1000*Long.parseLong(durationField.getString());
    		
    		// The name is appended directly to currentPath with the extension added, so "clip"
    		// becomes currentPath + "clip.amr".
    		fileName=FtpMid.currentPath+fileName+".amr";
    		
    		// An existing name stops here with an alert before anything is recorded, then
    		// returnScreen is shown.
    		if (FileOps.exists(fileName)) 
            { 
                Alert erA=new Alert("", Strings.text[23],null, AlertType.ERROR); 
                erA.setTimeout(3000); 
                FtpMid.dsp.setCurrent(erA, returnScreen);
                
                return; 
            }
    		
    		try 
    		{
    			player = Manager.createPlayer("capture://audio?encoding=amr");
	            player.realize();
	
	            RecordControl rc = (RecordControl) player.getControl("RecordControl");
	
	            ByteArrayOutputStream output = new ByteArrayOutputStream();
	            
	            rc.setRecordStream(output);
	            rc.startRecord();
	            player.start();
	            
	            // This blocks the calling thread while capture runs, so the length of the
	            // recording follows from this pause.
	            Thread.sleep(duration);
	            
	            // commit ends the recording and completes the data in output, so toByteArray has
	            // to come after it.
	            rc.commit();
	            
	            recordedAudio = output.toByteArray();
	            player.close();
	            
	            FileConnection fc = (FileConnection) Connector.open
	                    ("file:///"+fileName);
	
	            if (!fc.exists())
	            {
	            	fc.create();
	            }
	            
	            OutputStream os = fc.openOutputStream();
	            os.write(recordedAudio);
	            os.close();
	            fc.close();
    		} 
    		catch (Exception ex) 
    		{
    			// A recording or a file that fails is reported, so no one takes it for saved.
    			Alert erA=new Alert(Strings.text[22], ex.getClass().getName() + ": " + ex.getMessage(), null, AlertType.ERROR);
    			erA.setTimeout(3000);
    			FtpMid.dsp.setCurrent(erA, returnScreen);
    		}
	    }
    }
}
