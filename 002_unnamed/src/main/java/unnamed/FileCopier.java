package unnamed;

import ftpmid.FtpMid;

import java.io.OutputStream;
import java.util.zip.GZIPInputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;

public final class  FileCopier {
	
	public static boolean copy(String sourceFile, String destFile) {
		FileConnection f1 = null, f2 = null;
		boolean copied = true;
		try {
			if ((f1 = (FileConnection) Connector.open("file:///" + sourceFile, Connector.READ))
					.exists()) {
				if (f1.isDirectory()) {
					if ((f2 = (FileConnection) Connector.open(
							"file:///" + destFile)).exists()
							&& !f2.isDirectory())
						f2.delete();
					if (!f2.exists()) {
						f2.close();
						FileOps.createDirectory(destFile + "/");
					} else
						f2.close();
					f1.close();
					return FileOps.copyDirectory(sourceFile, destFile);
				}
				if (!(f2 = (FileConnection) Connector.open("file:///"
						+ destFile)).exists())
					f2.create();
				else
					f2.truncate(0);
				// A 64 KB buffer per copy; large for small heaps but fewer device calls.
				byte[] buffer = new byte[65536];
				GZIPInputStream gzipstream = new GZIPInputStream(
						f1.openInputStream());
				OutputStream output = f2.openOutputStream();
				for (int i; (i = gzipstream.read(buffer)) >= 0;)
					output.write(buffer, 0, i);
				output.close();
				gzipstream.close();
				f2.close();
				f1.close();
			} else
				throw new Exception();
		} catch (Exception exception) {
			copied = false;
		}
		if (copied)
			FtpMid.dsp.vibrate(1000);
		return copied;
	}
		
	
}
