/*
 * Shows a message alert that either returns to the file list by itself or waits for OK. A null or
 * empty message gives an info alert whose worker thread switches to FtpMid.FileSelect after 100
 * ms. Any other text gives an error alert that only OK dismisses.
 */
package unnamed;

import ftpmid.FtpMid;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;

/**
 * Alert with auto return on screen.
 */
public final class TimedAlert extends Alert implements Runnable, CommandListener 
{
	public Thread worker;
	public boolean autoReturn;
	
	public TimedAlert(String msg)
	{
		super("", "", null, null);
		
		if (msg == null || msg.equalsIgnoreCase(""))
		{
			setType(AlertType.INFO);
			
			setString(Strings.text[84]);
			setTitle("OK");
			
			autoReturn = true;
		}
		else
		{
			setType(AlertType.ERROR);
			
			setString(msg);
			
			autoReturn = false;
		}
		
		addCommand(new Command(Strings.text[40], Command.OK, 1));
		setCommandListener(this);
		
		worker = new Thread(this);
		worker.start();
	}

	public final void run() 
	{
		if (autoReturn)
		{
			try 
			{
			  	Thread.sleep(100);
			} 
			catch (InterruptedException e) 
			{
				e.printStackTrace();
			}
			
			FtpMid.dsp.setCurrent(FtpMid.FileSelect);
		}
	}
	
	public final void commandAction(Command c, Displayable d) 
	{
		if (c.getCommandType() == Command.OK)
		{
			// Clearing worker does not stop the thread; for auto-return alerts, the switch is left
			// to run.
			worker = null;
			
			if (!autoReturn)
				FtpMid.dsp.setCurrent(FtpMid.FileSelect);
		}
	}
}
