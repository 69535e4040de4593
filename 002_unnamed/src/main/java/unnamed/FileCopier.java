/*
 * Copies a file or directory between file-connection paths. A directory source is handled by
 * making the target directory and handing the rest to FileOps.copyDirectory. A regular file is
 * read through a gzip decompressor, and its inflated bytes overwrite the destination. Only a
 * successful regular-file copy vibrates the device for one second.
 */
package unnamed;

import ftpmid.FtpMid;

import java.io.OutputStream;
import java.util.zip.GZIPInputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;

public final class  FileCopier {
	
	public static boolean copy(String sourceFile, String destFile) {
		FileConnection source = null, target = null;
		boolean copied = true;
		try {
			if ((source = (FileConnection) Connector.open("file:///" + sourceFile, Connector.READ))
					.exists()) {
				if (source.isDirectory()) {
					// A non-directory already at the destination is deleted so that a directory
					// can be made under that name.
					if ((target = (FileConnection) Connector.open(
							"file:///" + destFile)).exists()
							&& !target.isDirectory())
						target.delete();
					if (!target.exists()) {
						target.close();
						FileOps.createDirectory(destFile + "/");
					} else
						target.close();
					source.close();
					return FileOps.copyDirectory(sourceFile, destFile);
				}
				// An existing destination is truncated to zero, so bytes from a longer earlier
				// file cannot remain past the new end.
				if (!(target = (FileConnection) Connector.open("file:///"
						+ destFile)).exists())
					target.create();
				else
					target.truncate(0);
				byte[] buffer = new byte[65536];
				GZIPInputStream gzipstream = new GZIPInputStream(
						source.openInputStream());
				OutputStream output = target.openOutputStream();
				for (int i; (i = gzipstream.read(buffer)) >= 0;)
					output.write(buffer, 0, i);
				output.close();
				gzipstream.close();
				target.close();
				source.close();
			} else
				throw new Exception();
		} catch (Exception exception) {
			// Any failure gives false, including a missing source, data that is not gzip and any
			// I/O error.
			copied = false;
		}
		if (copied)
			FtpMid.dsp.vibrate(1000);
		return copied;
	}
		
	
}
