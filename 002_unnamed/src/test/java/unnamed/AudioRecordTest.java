package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import ftpmid.FtpMid;
import harness.Emulator;

import java.io.File;
import java.io.FileInputStream;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Command;

import org.junit.Test;

/** Command 154 records from the (stand-in) microphone into an AMR file of the current folder. */
public class AudioRecordTest {
    @Test
    public void recordsIntoTheCurrentFolderAndNeverOverwrites() throws Exception {
        new File(Emulator.root("c"), "rec").mkdirs();
        MenuDriver.start();
        MenuDriver.open("c/rec/");
        MenuDriver.menu(154);
        AudioRecordForm form = (AudioRecordForm) Emulator.waitFor(FtpMid.dsp, AudioRecordForm.class, 5000);

        form.fileNameField.setString("voice");
        form.durationField.setString("1");
        Command ok = new Command("OK", Command.OK, 1);
        form.commandAction(ok, form);
        File amr = new File(Emulator.root("c"), "rec/voice.amr");
        byte[] data = new byte[(int) amr.length()];
        FileInputStream in = new FileInputStream(amr);
        in.read(data);
        in.close();
        // An AMR file starts with the six-byte header "#!AMR" and a newline; the length checks
        // below leave it out.
        assertEquals("#!AMR\n", new String(data, 0, 6));
        // one 20 ms frame per byte of silence: about a second
        assertTrue(data.length - 6 >= 50 && data.length - 6 < 75);

        form.durationField.setString("2");
        form.commandAction(ok, form);
        // An alert appears instead of a second recording. The equal length shows the first file
        // was kept.
        Emulator.waitFor(FtpMid.dsp, Alert.class, 5000);
        assertEquals(data.length, amr.length());

        // an empty duration is no time: the file has the header and well under a second
        form.fileNameField.setString("empty");
        form.durationField.setString("");
        form.commandAction(ok, form);
        data = MenuDriver.read(new File(Emulator.root("c"), "rec/empty.amr"));
        assertEquals("#!AMR\n", new String(data, 0, 6));
        assertTrue(data.length - 6 < 50);

        // a file that cannot be written, in a folder that is not there, is reported as an error
        form.fileNameField.setString("none/voice");
        form.durationField.setString("1");
        form.commandAction(ok, form);
        // Polls up to 100 × 50 ms for the alert titled with text 22.
        for (int i = 0; i < 100 && !Strings.text[22].equals(FtpMid.dsp.getCurrent().getTitle()); i++) Thread.sleep(50);
        assertTrue(FtpMid.dsp.getCurrent() instanceof Alert);
        assertEquals(Strings.text[22], FtpMid.dsp.getCurrent().getTitle());
    }
}
