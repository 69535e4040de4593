/*
 * Concatenates the contents of each listed source file into a single target file, in list order,
 * and feeds byte counts to an optional ProgressListener. Any exception ends the run and is kept in
 * errorMessage. cancelled is polled between files and between chunks.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;

public final class FileWriterTask implements Runnable
{
	public String targetPath;
	public Vector sourceFiles;
	public ProgressListener progress;

	public String errorMessage;
	public boolean cancelled;

	public FileWriterTask(String targetPath, Vector sourceFiles, ProgressListener progress)
	{
		this.targetPath = targetPath;
		this.sourceFiles = sourceFiles;
		this.progress = progress;
		errorMessage = null;
		cancelled = false;
	}
	
	/**
	 * Entries whose path ends in '/' add nothing to the output; any other path is streamed in
	 * full.
	 */
	private void copyEntry(BufferedOutput output, String sourceRoot, String prefix, ProgressListener progress) throws IOException
	{
		if (cancelled)
		{
			return;
		}
		else if (sourceRoot.charAt(sourceRoot.length() - 1) == '/')
		{
			System.out.println();
		}
		else
		{
			copyStream(output, sourceRoot, progress);
		}
	}
	
	private void copyStream(BufferedOutput output, String source, ProgressListener progress) throws IOException
	{
		int length;

		if (cancelled)
		{
			return;
		}
		InputStream input = Connector.openInputStream("file:///" + source);
		byte[] buf = new byte[8192];
		// Reads in 8192-byte chunks and reports each chunk's length, so the progress values add up
		// to the bytes written.
		while ((length = input.read(buf)) >= 0 && !cancelled)
		{				
			output.write(buf, 0, length);
			if (progress != null)
			{
				progress.advance(length);
			}
		}
		input.close();
	}		

	/* (non-Javadoc)
	 * @see java.lang.Runnable#run()
	 */
	public final void run()
	{
		FileConnection targetFile = null;
		try
		{
			/* Open the output file */
			targetFile = (FileConnection)Connector.open("file:///" + targetPath);
			// An existing directory at the target is deleted and replaced by a new file; an
			// existing file is truncated to zero length before writing.
			if (targetFile.exists() && targetFile.isDirectory())
				targetFile.delete();
			if (!targetFile.exists())
				targetFile.create();
			else
				targetFile.truncate(0);
			OutputStream baseOutput = targetFile.openOutputStream();
			BufferedOutput output = new BufferedOutput(baseOutput);
			if (progress != null)
			{
				// Update the total byte count
				int totalSize = 0;
				for (int i = 0; i < sourceFiles.size(); i++)
				{
					// The maximum is the sum of getDirectorySize over all sources, set before any
					// byte is copied.
					totalSize += FileOps.getDirectorySize((String)sourceFiles.elementAt(i));
				}
				progress.setMax(totalSize);
				progress.setValue(0);
			}
			for (int i = 0; i < sourceFiles.size() && !cancelled; i++)
			{
				/* Copy each source file */
				String base = "";
				copyEntry(output, (String)sourceFiles.elementAt(i), base, progress);
			}
			output.flush();
			baseOutput.close();
			targetFile.close();
		}
		catch (Exception ex)
		{
			errorMessage = ex.getClass().getName() + ": " + ex.getMessage();
			if (targetFile != null)
			{
				try
				{
					targetFile.close();
				}
				catch (Exception cex) { }
			}
		}
	}
}
