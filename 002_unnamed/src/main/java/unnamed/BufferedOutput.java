package unnamed;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Gzip writer: what is written is deflated into a gzip member on the given stream.
 */
public final class BufferedOutput extends java.util.zip.GZIPOutputStream
{
	public BufferedOutput(OutputStream out) throws IOException
	{
		super(out);
	}

	/**
	 * Ends the member: the rest of the deflate data, then the CRC-32 and size trailer. The
	 * writer (FileWriterTask) flushes once at the end and never closes this stream.
	 */
	public void flush() throws IOException
	{
		// finish writes the trailer, and nothing can be written after it.
		finish();
		super.flush();
	}
}
