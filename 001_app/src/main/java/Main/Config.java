/*
 * Saves and reloads settings as one binary record, record 1 of the "ProPaintMobile" record store,
 * holding a fixed sequence of DataOutputStream fields drawn from Config, P and EditorCanvas.
 * restoreOptions opens the store and reads the fields back. saveOptions writes them in the same
 * order, then closes the store and clears the handle. Because only restoreOptions opens the store,
 * a save is written only after a restore. The write and read sequences must keep the same order
 * and types for the record to decode.
 */
package Main;

import app.image.EditorCanvas;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * Class that manages configuration storage
 *
 */
public class Config {

    //Data
    //authorisation
    public static String user = "";
    public static String pass = "";
    /**
     * Opened by restoreOptions and set to null after saveOptions closes it, so it also marks
     * whether a save can be written.
     */
    private static RecordStore recordStore;
    //first application start flag
    public static boolean firstStart = true;
    //Currently used language
    public static String language = "en";

    public static void saveOptions() {
        if (recordStore != null) {
            byte[] buf = null;
            try {
                //Preparing stream for DataOutputStream
                ByteArrayOutputStream buffer = new ByteArrayOutputStream();
                //OpeningByteStream
                DataOutputStream os = new DataOutputStream(buffer);
                os.writeBoolean(firstStart);
                //writing data
			os.writeUTF(P.path);
                        os.writeInt(P.curcolor);
                        os.writeInt(P.az);
                        os.writeBoolean(P.dsI);
			// A constant true fills a slot that restoreOptions reads and discards, keeping every
			// later field at its position.
			os.writeBoolean(true);
			os.writeBoolean(EditorCanvas.crc);
                        os.writeInt(P.zm);
                        os.writeInt(P.undo);
                        os.writeBoolean(P.isUndo);
                        os.writeBoolean(P.isEfView);
                        os.writeUTF(language);
                        os.writeBoolean(P.isLight);
                        os.writeInt(P.heap);
                        os.writeBoolean(P.BOC);
                        os.writeInt(P.skinid);
                        os.writeUTF(user);
                        os.writeUTF(pass);                        
                os.flush();
                buf = buffer.toByteArray();
                os.close();
                // On the first save record 1 does not exist yet, so setRecord throws
                // InvalidRecordIDException and the handler below adds the record; in RMS the first
                // record added to a store gets ID 1.
                recordStore.setRecord(1, buf, 0, buf.length);
            } catch (InvalidRecordIDException rne) {
                //No record yet, create it
                try {
                    recordStore.addRecord(buf, 0, buf.length);
                } catch (RecordStoreException ok) {
                }
            } catch (Exception ok) {
            }
        }
        if (recordStore != null) {
            try {
                recordStore.closeRecordStore();
                recordStore = null;
            } catch (RecordStoreException ok) {
            }
        }
    }

    public static void restoreOptions() {
        try {
            recordStore = RecordStore.openRecordStore("ProPaintMobile", true);
        } catch (RecordStoreException e) {
            recordStore = null;
        }
        if (recordStore != null) {
            try {
                
                // On a first run getRecord(1) fails and the catch keeps every default; if the
                // record ends early, fields read so far keep their stored values and the rest keep
                // their defaults.
                DataInputStream is = new DataInputStream(new ByteArrayInputStream(recordStore.getRecord(1)));
                firstStart = is.readBoolean();
                P.path = is.readUTF();
                P.curcolor = is.readInt();
                P.az = is.readInt();
                P.dsI = is.readBoolean();
		is.readBoolean();
		EditorCanvas.crc = is.readBoolean();
                P.zm = EditorCanvas.zm = is.readInt();
                P.undo = is.readInt();
                P.isUndo = is.readBoolean();
                P.isEfView = is.readBoolean();
                language = is.readUTF();
                P.isLight = is.readBoolean();
                P.heap = is.readInt();
                P.BOC = is.readBoolean();
                P.skinid = is.readInt();
                user = is.readUTF();
                pass = is.readUTF();
                is.close();
            } catch (Exception ok) {}
        }
    }
}
