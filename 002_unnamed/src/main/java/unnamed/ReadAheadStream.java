package unnamed;

import java.io.IOException;
import java.io.InputStream;

/**
 * Gzip reader: gives the inflated bytes of a gzip stream (.gz files, .svgz drawings).
 */
public final class ReadAheadStream extends java.util.zip.GZIPInputStream
{
	public ReadAheadStream(InputStream in) throws IOException
	{
		super(in);
	}
}
