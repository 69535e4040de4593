/*
 * Writes the files named in sourcePaths into one archive file at outputPath, and is meant to run
 * on its own thread through run(). run() opens or resets the target, writes a start signature and
 * the prefix length, then passes each source path to writeEntry. writeEntry skips directories and
 * hands files to writeFile, and an end marker closes the archive. When a listener is given,
 * progress is sized from the summed directory sizes and advanced by the bytes copied. Failures are
 * recorded in error rather than thrown, and cancelled can be set from another thread to stop
 * between files and between buffer reads.
 */
package unnamed;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;

public final class ArchiveWriter implements Runnable {

    public String outputPath;
    public String prefix;

    public Vector sourcePaths;
    public ProgressListener progress;

    /**
     * Null on success; otherwise run() sets it to the exception class name and message.
     */
    public String error;
    public boolean cancelled;

    public ArchiveWriter(String outputPath, String prefix, Vector sourcePaths,
        ProgressListener progress) {
        this.outputPath   = outputPath;
        this.prefix       = prefix;
        this.sourcePaths  = sourcePaths;
        this.progress     = progress;

        this.error        = null;
        this.cancelled    = false;
    }

    public void run() {
        FileConnection fc = null;
        try {
            fc = (FileConnection) Connector.open("file:///" + outputPath);
            // A directory at the target is deleted so a plain file can be created there; an
            // existing file is truncated to zero bytes instead.
            if (fc.exists()) {
                if (fc.isDirectory()) {
                    fc.delete();
                }
            }
            if (!fc.exists()) {
                fc.create();
            } else {
                fc.truncate(0);
            }
            DataOutputStream dos = fc.openDataOutputStream();
            // archive header signature
            dos.writeInt(1348561728);

            dos.writeInt(prefix.length());

            int totalSize = 0;
            if (progress != null) {
                for (int i=0;i<sourcePaths.size();++i) {
                    totalSize += FileOps.getDirectorySize((String) sourcePaths.elementAt(i));
                }
                progress.setMax(totalSize);
                progress.setValue(0);
            }

            // Cancelling stops this loop, but the end marker below is still written.
            for (int i=0;i<sourcePaths.size() && !cancelled;++i) {
                String rootPath = (String) sourcePaths.elementAt(i);
                writeEntry(dos, rootPath, "", progress, prefix);
            }

            // archive end marker
            dos.writeInt(4542288);

            dos.close();

            fc.close();
        } catch(Exception ex) {
            error = ex.getClass().getName() + ": " + ex.getMessage();
            if (fc != null) try { fc.close(); } catch(Exception ign) {}
        }
    }

    private void writeEntry(DataOutputStream dos, String path, String relPath, ProgressListener pl, String prefix)
    throws IOException {
        if (cancelled) return;
        // directories are skipped
        if (path.charAt(path.length() - 1) != '/') {
            writeFile(dos, path, pl, prefix);
        }
    }

    private void writeFile(DataOutputStream dos, String fullPath, ProgressListener pl, String prefix)
    throws IOException {
        if (cancelled) return;
        InputStream in = Connector.openInputStream("file:///" + fullPath);

        int size = 0;

        // strip the directory part
        String fileName = fullPath.substring(fullPath.lastIndexOf('/') + 1);
        byte[] buf = new byte[8192];
        int c;
        // Each entry is the prefix written as the low byte of each char, the bare file name in
        // modified UTF-8 via writeUTF, the prefix again, then the raw content with no length
        // field.
        for (int i=0;i<prefix.length();++i) dos.write(prefix.charAt(i));
        dos.writeUTF(fileName);
        for (int i=0;i<prefix.length();++i) dos.write(prefix.charAt(i));
        while ((c = in.read(buf)) >= 0 && !cancelled) {
            dos.write(buf, 0, c);
            if (pl != null) pl.advance(c);
        }
        in.close();
    }
}
