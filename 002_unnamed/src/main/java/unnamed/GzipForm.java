/*
 * Asks for the name of a .gz file to make from the current file, then queues the compression work.
 * The pending list is static and shared. The first queued file starts one FileWriterTask thread
 * that holds this same Vector, plus a ThreadWatcher thread for it, while later files are only
 * appended to the list.
 */
package unnamed;

import ftpmid.FtpMid;

import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Gauge;
import javax.microedition.lcdui.TextField;

public final class GzipForm extends Form implements CommandListener {

    public Displayable previous;
    public TextField nameField;

    //队列
    public static Vector pendingFiles = new Vector();
    public static FileWriterTask compressTask;
    public static Thread compressThread = null;

    public GzipForm(Displayable prev) {
        super(Strings.text[155]);
        this.previous = prev;

        String current = FtpMid.currentFile;
        System.out.println(current);
        // The default name drops everything from the last ':' and adds .gz, so song.mp3 gives
        // song.mp3.gz and a:b gives a.gz.
        int si = current.lastIndexOf(':');
        if (si >= 0) current = current.substring(0, si);
        String defaultName = current + ".gz";

        nameField = new TextField(Strings.text[45], defaultName,
            1024, TextField.ANY);
        append(nameField);

        setCommandListener(this);
        addCommand(new Command(Strings.text[40], Command.OK, 1));
        addCommand(new Command(Strings.text[41], Command.BACK, 2));
    }

    public void commandAction(Command c, Displayable d) {
        // Any command, OK or back, first returns to the previous screen.
        FtpMid.dsp.setCurrent(previous);
        if (c.getCommandType() == Command.OK) {
            pendingFiles.addElement(FtpMid.currentPath + FtpMid.currentFile);

            // 如果是第一个文件，开始生成
            if (pendingFiles.size() == 1) {
                // The lock pairs with unlock so the progress alert's indicator and display switch
                // happen as one step.
                PakWriter.lock();
                // A non-interactive gauge starting at 0 of 1; the ProgressListener wrapping it is
                // passed to the task.
                Gauge g = new Gauge(null, false, 1, 0);
                PakWriter.progressAlert.setIndicator(g);
                ProgressListener pl = new ProgressListener(g);
                FtpMid.dsp.setCurrent(PakWriter.progressAlert);
                PakWriter.unlock();
                // The output goes into the current folder under the typed name.
                compressTask = new FileWriterTask( //压缩
                    FtpMid.currentPath + nameField.getString(),
                    pendingFiles, pl);
                compressThread = new Thread(compressTask);
                compressThread.start();
                Thread th = new Thread(new ThreadWatcher(compressThread));
                th.start();
            }
        }
    }
}
