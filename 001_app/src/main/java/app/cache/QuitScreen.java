/*
 * Information form that shows memory use (free percentage, total and free in kilobytes) above an
 * about text read from a bundled resource. Refresh runs garbage collection and rebuilds the items
 * in the same order as the constructor. Back goes to the editor or to a new main menu, depending
 * on mode. The site command asks the device to open a web page and falls back to the same
 * navigation when that throws ConnectionNotFoundException.
 */
package app.cache;

import Main.L;
import Main.PPM;

import java.io.DataInputStream;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;

public class QuitScreen extends Form implements CommandListener
{
    /**
     * 1 means Back returns to the editor and 2 means it opens a new MainMenu; with any other value
     * Back does nothing.
     */
    private int mode;
    private String memoryText;
    private String totalMemoryText;
    private String freeMemoryText;
    private Command backCommand = new Command(L.str[L.Back], Command.BACK, 3);
    private Command refreshCommand = new Command(L.str[L.clrhp],Command.SCREEN,1);
    private StringItem aboutItem;
    private Command siteCommand = new Command(L.str[121],Command.HELP,2);
    private Runtime runtime = Runtime.getRuntime();
    public QuitScreen(int _mode)
    {
        super(L.str[L.Info]);
        // The memory strings must be set before the appends below, which add them as items.
        updateMemoryText();
        mode = _mode;
        String about = readResource("/lang/about") ;
        aboutItem = new StringItem(null, about);
        append(memoryText);
        append(totalMemoryText);
        append(freeMemoryText);
        append("\n\n\n");
        append(aboutItem);
        addCommand(siteCommand);
        addCommand(refreshCommand);
        addCommand(backCommand);
        setCommandListener(this);
    }
    public void commandAction(Command _command, Displayable _screen)
    {
         if(_command == backCommand && mode == 1)
            PPM.dsp.setCurrent(PPM.midlet.ed);
         if(_command == backCommand && mode == 2)
            PPM.dsp.setCurrent(new MainMenu((byte) 0));
         if(_command == refreshCommand)
         {
            // Garbage is collected first so that the refreshed figures show memory that has been
            // reclaimed.
            System.gc();
            runtime.gc();
            updateMemoryText();
            // The old items are removed before the same sequence is appended again.
            deleteAll();
            String about =  readResource("/lang/about");
            aboutItem= new StringItem(null, about);
            append(memoryText);
            append(totalMemoryText);
            append(freeMemoryText);
            append("\n\n\n");
            append(aboutItem);
         }
         if(_command == siteCommand)
         {
            try
            {
               PPM.midlet.platformRequest("http://homepage.example/");
            }
            catch(ConnectionNotFoundException e)
            {
               if (mode == 1)
            PPM.dsp.setCurrent(PPM.midlet.ed);
                if(mode == 2)
            PPM.dsp.setCurrent(new MainMenu((byte) 0));
             }
          }
      }
    // Reads a text resource; "#0" and "#1" are replaced by the MIDlet name and vendor
    private String readResource(String what)
    {
        // If the resource is missing, the first read fails inside the try block, and the text is
        // then empty.
        DataInputStream data = new DataInputStream(getClass().getResourceAsStream(what));
        StringBuffer b = new StringBuffer();
        try
        {
            int ch;
            while((ch=data.read())!=-1)
                if (ch == '#')
                {
                    int next = data.read();
                    if (next == '0')
                        b.append(PPM.midlet.getAppProperty("MIDlet-Name"));
                    else if (next == '1')
                        b.append(PPM.midlet.getAppProperty("MIDlet-Vendor"));
                    else b.append('#');
                }
                // Windows-1251 Cyrillic letters to Unicode
                else if (ch >= 0xC0 && ch <= 0xFF) b.append((char)(ch + 0x350));
                else b.append((char)ch);
            // The stream is closed only when reading finishes without an exception.
            data.close();
        } catch(Exception e)
            {
                e.printStackTrace();
            }

        return b.toString();
    }
    private void updateMemoryText()
    {
       // This is whole-number integer division, so 512000 free out of 2048000 total shows "25%".
       memoryText = L.str[L.mem] + ": " + Long.toString(runtime.freeMemory() * 100L / runtime.totalMemory()) + "%\n";
       totalMemoryText = L.str[L.all] + ": " + formatKilobytes(runtime.totalMemory()) + "\n";
       freeMemoryText = L.str[L.free] + ": " + formatKilobytes(runtime.freeMemory()) + "\n";
    }
   private static String formatKilobytes(long bytes)
   {
	long kilobytes = bytes / 1024L;
        // The fraction is not zero-padded, so 1536 bytes gives "1,50" but 1050 bytes gives "1,2"
        // (26 * 100 / 1024 = 2).
        long hundredths = bytes % 1024L * 100L / 1024L;
        return Long.toString(kilobytes)+","+Long.toString(hundredths);
   }
}
