/*
 * Reads a ZIP archive through one FileConnection. The central directory is parsed lazily on first
 * use: the end-of-central-directory record is found in the file's last 10240 bytes, and it gives
 * the entry count and the directory offset. Each central header then becomes a ZipEntry, keyed by
 * name in a Hashtable. openEntry checks the entry's local header and returns either a
 * length-bounded raw stream (method 0) or an inflating stream (method 8). Each local stream class
 * opens its own input stream on the shared connection and tracks its byte position so it can seek
 * forward, reopening from the start to move backward.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.zip.Inflater;
import java.util.zip.InflaterInputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;

public final class ZipArchive
{
    /**
     * Stays null until loadCentralDirectory succeeds, and is set back to null on failure, so the
     * next call retries the load.
     */
    private Hashtable entries;
    private FileConnection connection;

    private void loadCentralDirectory()
        throws AppIoException, IOException
    {
        try
        {
             // Each reader here counts bytes from the file start in position, because file input
             // streams can only skip forward.
             class TrailerStream extends InputStream
              {
            	private InputStream stream;
            	public int position;
            	private final ZipArchive ZipArc;
            	{
            		ZipArc = ZipArchive.this;
            		try{
            			if (stream == null)stream = ZipArchive.getConnection(ZipArchive.this).openInputStream();
            		} catch (IOException e){}
            		position = 0;
            	}
				public synchronized final int read() throws IOException {
					position += 1;
					return stream.read();
				}
				public  synchronized final int read(byte b[], int off, int len) throws IOException {
					int count = stream.read(b, off, len);
					if (count > 0) position += count;
					return count;
				}
      		  /**
      		   * Little-endian, low byte first: bytes 0x34 then 0x12 give 0x1234.
      		   */
      		  public final synchronized int readUnsignedShort() throws IOException {
   				  return read() & 0XFF | ( read() & 0XFF ) << 8;
   			  }
      		  public final synchronized int readInt() throws IOException {
				  // Two little-endian halves are joined: bytes 0x50 0x4B 0x03 0x04 give
				  // 0x04034B50.
				  return ( read() & 0XFF | ((read() & 0XFF) << 8)) | ( (read() & 0XFF | ((read() & 0XFF) << 8)) << 16 );
			  }
      		  // Decodes single-byte Cyrillic text (CP866 letters) into Unicode
      		  public final synchronized String readString(int i) throws IOException {
					byte[] buff = new byte[i];
					readFully(buff);
					StringBuffer stringbuffer = new StringBuffer(i);
					for(int ii = 0; ii < i; ii++) {
						int ch;
						// Bytes 0x80 to 0xAF become 'А' plus the offset (0x80 gives 'А', 0xA0
						// gives 'а'), and 0xE0 to 0xEF become 'р' to 'я'. Any other byte, ASCII
						// included, is kept as its code.
						if( (ch = ( (int) buff[ii] & 0XFF )) == 0xF0) ch = 'Ё';
						else if (ch == 0xF1) ch = 'ё';
						else if (ch >= 0x80 && ch <= 0x9F || ch >= 0xA0 && ch <= 0xAF) ch = 'А' + (ch - 0x80);
						else if (ch >= 0xE0 && ch <= 0xEF) ch = 'р' + (ch - 0xE0);
					stringbuffer.append((char) ch);
					}
					return new String(stringbuffer);
				}
      		  public final void readFully(byte b[]) throws IOException {
					// A single read call must fill the whole array; a shorter read throws even if
					// more data follows.
					if(read(b, 0, b.length) != b.length) throw new IOException();
				}
      		  public final void close() { try {stream.close();} catch (IOException  e){}  stream = null;}
    		  public final long skipBytes(int i) throws Exception{
					if(i < 0) throw new IllegalArgumentException();
					if(i == 0) return 0L;
					long skipped = stream.skip(i);
					position = (int) (position + skipped);
					return skipped;
				}
      		  /**
      		   * A target behind the current position reopens the stream and skips from zero. From
      		   * position 500 with target 100, the stream is reopened and 100 bytes are skipped.
      		   */
      		  public final long skipTo(int i) throws IOException {
					if(i < position) {
						stream.close();
						stream = ZipArchive.getConnection(ZipArc).openInputStream();
						position = 0;
					}
		    		long skipped= 0 ;
		    		skipped = stream.skip(i - position);
		    		position += (int) skipped;
		    	 return skipped;
          		  }
              }
             TrailerStream trailerFile = new TrailerStream();
             
			int fileSize;
            // The buffer holds the whole file when it is at most 10240 bytes, otherwise only the
            // last 10240. The end record is found only if it lies within that tail.
            byte buffer[] = new byte[(fileSize = (int)connection.fileSize()) <= 10240 ? fileSize : 10240];
            // For a 50000-byte file, 39760 bytes are skipped, so the read covers exactly the last
            // 10240.
            if(fileSize >= 10240)
            	trailerFile.skipBytes(fileSize - buffer.length);
            if(trailerFile.read(buffer, 0, buffer.length) != buffer.length)
                throw new AppIoException("Read error");
            int centralhdroffset;
            // The scan starts four bytes before the end so the 4-byte signature window always fits
            // inside the buffer.
            int j = centralhdroffset = buffer.length - 4;
            int signature = 0;
            // Scan backwards for the end of central directory signature
            while(j >= 0 && 
                  (signature = ((buffer[j] & 0xff) + ((buffer[j + 1] & 0xff) << 8) + ((buffer[j + 2] & 0xff) << 16) + ((buffer[j + 3] & 0xff) << 24))) != 0x06054b50) {
            		--j;
				}
            if(signature != 0x06054b50)
                throw new AppIoException("central directory not found, probably not a zip archive");
            // Offset 10 of the end record holds the total entry count; the later j += 6 reaches
            // offset 16, the central directory's starting offset.
            j += 10;
            int entrycount = (buffer[j] & 0xff) + ((buffer[j + 1] & 0xff) << 8);
            j += 6;
            centralhdroffset = ((buffer[j] & 0xff) + 
                        ((buffer[j + 1] & 0xff) << 8) + 
                        ((buffer[j + 2] & 0xff) << 16) + 
                        ((buffer[j + 3] & 0xff) << 24));
            // The capacity is 1.5 times the entry count to limit rehashing; 100 entries give 150.
            entries = new Hashtable(entrycount + (entrycount >> 1));
			// The tail reader is closed before the directory reader opens its own stream on the
			// same connection.
			trailerFile.close();
            System.gc();
			class DirectoryStream extends InputStream
            {
         	private InputStream stream;
         	public int position;
         	private final ZipArchive ZipArc;
         	{
         		ZipArc = ZipArchive.this;
         		try{
         			if (stream == null)stream = ZipArchive.getConnection(ZipArchive.this).openInputStream();
         		} catch (IOException e){}
         		position = 0;
         	}
				public synchronized final int read() throws IOException {
					position += 1;
					return stream.read();
				}
				public  synchronized final int read(byte b[], int off, int len) throws IOException {
					int count = stream.read(b, off, len);
					if (count > 0) position += count;
					return count;
				}
   		  public final synchronized int readUnsignedShort() throws IOException {
				  return read() & 0XFF | ( read() & 0XFF ) << 8;
			  }
   		  public final synchronized int readInt() throws IOException {
			  return ( read() & 0XFF | ((read() & 0XFF) << 8)) | ( (read() & 0XFF | ((read() & 0XFF) << 8)) << 16 );
		  }
   		  // Decodes single-byte Cyrillic text (CP866 letters) into Unicode
   		  public final synchronized String readString(int i) throws IOException {
				byte[] buff = new byte[i];
				readFully(buff);
				StringBuffer stringbuffer = new StringBuffer(i);
				for(int ii = 0; ii < i; ii++) {
					int ch;
					if( (ch = ( (int) buff[ii] & 0XFF )) == 0xF0) ch = 'Ё';
					else if (ch == 0xF1) ch = 'ё';
					else if (ch >= 0x80 && ch <= 0x9F || ch >= 0xA0 && ch <= 0xAF) ch = 'А' + (ch - 0x80);
					else if (ch >= 0xE0 && ch <= 0xEF) ch = 'р' + (ch - 0xE0);
				stringbuffer.append((char) ch);
				}
				return new String(stringbuffer);
			}
   		  public final void readFully(byte b[]) throws IOException {
				if(read(b, 0, b.length) != b.length) throw new IOException();
			}
   		  public final void close() { try {stream.close();} catch (IOException  e){}  stream = null;}
 		  public final long skipBytes(int i) throws Exception{
				if(i < 0) throw new IllegalArgumentException();
				if(i == 0) return 0L;
				long skipped = stream.skip(i);
				position = (int) (position + skipped);
				return skipped;
			}
   		  public final long skipTo(int i) throws IOException {
				if(i < position) {
					stream.close();
					stream = ZipArchive.getConnection(ZipArc).openInputStream();
					position = 0;
				}
	    		long skipped= 0 ;
	    		skipped = stream.skip(i - position);
	    		position += (int) skipped;
	    	 return skipped;
       		  }
           }
           DirectoryStream directoryStream = new DirectoryStream();
           // The new stream starts at position 0, so this skips straight to the central directory.
           directoryStream.skipTo(centralhdroffset);
            for(int i = 0; i < entrycount; i++)
            {
                if(directoryStream.readInt() != 0x2014b50)
                    throw new AppIoException("Wrong Central Directory signature");
				// Skips the 2-byte version-made-by, 2-byte version-needed and 2-byte flag fields.
				directoryStream.skipBytes(6);
                int method = directoryStream.readUnsignedShort();
                int time = directoryStream.readInt();
                int crc = directoryStream.readInt();
                int csize = directoryStream.readInt();
                int size = directoryStream.readInt();
                int nlen = directoryStream.readUnsignedShort();
                int elen = directoryStream.readUnsignedShort();
                int clen = directoryStream.readUnsignedShort();
				// Skips disk number start, internal attributes and external attributes (2 + 2 + 4
				// bytes).
				directoryStream.skipBytes(8);
                // The offset of this entry's local header, which openEntry seeks to.
                int offset = directoryStream.readInt();
                // The name, extra field and comment follow the fixed header in that order, so they
                // must be read in sequence to reach the next header.
                String name = directoryStream.readString(nlen);
                ZipEntry zipentry = new ZipEntry(name);
                zipentry.setMethod(method);
                // The mask keeps 32-bit fields unsigned, so values above 0x7FFFFFFF do not turn
                // negative as longs.
                zipentry.setCrc((long)crc & 0xffffffffL);
                zipentry.setSize(((long)size & 0xffffffffL));
		        zipentry.compressedSize = ((long)csize & 0xffffffffL);
                zipentry.setTime(time);
                if(elen > 0)
                {
                    byte extra[] = new byte[elen];
                    directoryStream.readFully(extra);
                    zipentry.setExtra(extra);
                }
                if(clen > 0)
                    zipentry.setComment(directoryStream.readString(clen));
                zipentry.offset = offset;
                entries.put(name, zipentry);
            }
            directoryStream.close();
        }
        catch(Exception e)
        {
            // A damaged directory is not kept, even in part.
            entries = null;
            throw new AppIoException(e.getMessage());
        }
    }

    /**
     * On failure connection stays null, and loading the directory later throws.
     */
    public ZipArchive(String zipFilename) throws AppIoException {
    	// connection is only set when Connector.open succeeds; any Throwable leaves it null.
    	connection = null;
		try {
			connection = (FileConnection) Connector.open("file:///".concat(zipFilename), Connector.READ);
		} catch (Throwable e) {connection = null;}
    }

    /**
     * Throws when the directory cannot be loaded, never returns null.
     */
    public final Enumeration listEntries() throws IOException
    {
        return getEntries().elements();
    }

    /**
     * The first call triggers the full directory parse; a failure leaves entries null and
     * rethrows.
     */
    private Hashtable getEntries()
        throws IOException
    {
        if(entries == null)
            loadCentralDirectory();
        return entries;
    }

    /**
     * Loads the entries on first use; a directory that cannot be loaded yields null.
     */
    public final ZipEntry getEntry(String name)
    {
        ZipEntry zipentry;
        try
        {
            // A name without a trailing slash is retried with one, so "docs" also finds the
            // directory entry "docs/".
            if((zipentry  = (ZipEntry)getEntries().get(name)) == null &&
                    !name.endsWith("/"))
                zipentry  = (ZipEntry)entries.get(name + '/');
            if(zipentry  != null)
                zipentry = new ZipEntry(zipentry , name);
            else
                zipentry = null;
        }
        catch(Exception e)
          {
        	 zipentry  = null;
        }
        return zipentry;
    }

    public final InputStream openEntry(ZipEntry zipentry) throws IOException {
        ZipEntry stored = zipentry;
        String name= stored.name;
        // Only the name of the given entry is used; all other fields come from the stored entry,
        // and an unknown name returns null.
        if((stored = (ZipEntry)getEntries().get(name)) == null)
            return null;
         class EntryStream extends InputStream
        {
      	private InputStream stream;
      	public int position;
      	/**
      	 * MAX_VALUE leaves the stream unbounded until the stored-method case sets a real end.
      	 */
      	public int end = Integer.MAX_VALUE;
      	private final ZipArchive ZipArc;
      	{
      		ZipArc = ZipArchive.this;
      		try{
      			if (stream == null)stream = ZipArchive.getConnection(ZipArchive.this).openInputStream();
      		} catch (IOException e){}
      		position = 0;
      	}
			public synchronized final int read() throws IOException {
				if (position >= end) return -1;
				position += 1;
				return stream.read();
			}
			public  synchronized final int read(byte b[], int off, int len) throws IOException {
				// Reads stop at end and are clipped to end minus position, so callers never get
				// bytes past the entry's data.
				if (position >= end) return -1;
				int count = stream.read(b, off, Math.min(len, end - position));
				if (count > 0) position += count;
				return count;
			}
  		  public final synchronized int readUnsignedShort() throws IOException {
 			  return read() & 0XFF | ( read() & 0XFF ) << 8;
		  }
  		  public final synchronized int readInt() throws IOException {
			  return ( read() & 0XFF | ((read() & 0XFF) << 8)) | ( (read() & 0XFF | ((read() & 0XFF) << 8)) << 16 );
		  }
  		  // Decodes single-byte Cyrillic text (CP866 letters) into Unicode
  		  public final synchronized String readString(int i) throws IOException {
				byte[] buff = new byte[i];
				readFully(buff);
				StringBuffer stringbuffer = new StringBuffer(i);
				for(int ii = 0; ii < i; ii++) {
					int ch;
					if( (ch = ( (int) buff[ii] & 0XFF )) == 0xF0) ch = 'Ё';
					else if (ch == 0xF1) ch = 'ё';
					else if (ch >= 0x80 && ch <= 0x9F || ch >= 0xA0 && ch <= 0xAF) ch = 'А' + (ch - 0x80);
					else if (ch >= 0xE0 && ch <= 0xEF) ch = 'р' + (ch - 0xE0);
				stringbuffer.append((char) ch);
				}
				return new String(stringbuffer);
			}
  		  public final void readFully(byte b[]) throws IOException {
				if(read(b, 0, b.length) != b.length) throw new IOException();
			}
  		  public final void close() { try {if (stream != null) stream.close();} catch (IOException  e){}  stream = null;}
		  public final long skipBytes(int i) throws Exception{
				if(i < 0) throw new IllegalArgumentException();
				if(i == 0) return 0L;
				long skipped = stream.skip(i);
				position = (int) (position + skipped);
				return skipped;
			}
  		  public final long skipTo(int i) throws IOException {
				if(i < position) {
					stream.close();
					stream = ZipArchive.getConnection(ZipArc).openInputStream();
					position = 0;
				}
	    		long skipped= 0 ;
	    		skipped = stream.skip(i - position);
	    		position += (int) skipped;
	    	 return skipped;
      		  }
          }
         EntryStream inputstream = new EntryStream();
		// Positions the stream at this entry's local header, using the offset taken from the
		// central directory.
		inputstream.skipTo(stored.offset);
        if(inputstream.readInt() != 0x4034b50)
        {
            // The connection serves one stream at a time, so a failed entry must not hold it.
            inputstream.close();
            throw new AppIoException("Wrong Local header signature: " + name);
        }

        try
        {
        	// Skips the 4 bytes of version-needed and flags, so the next short read is the local
        	// compression method.
        	inputstream.skipBytes(4);
        	if(stored.method != inputstream.readUnsignedShort())
                throw new AppIoException("Compression method mismatch: " + name);
            // Skips time, CRC and both sizes (16 bytes), then the local name and extra lengths.
            // The local lengths can differ from the central ones, so they are read here rather
            // than reused.
            inputstream.skipBytes(16);
            inputstream.skipBytes(inputstream.readUnsignedShort() + 
                                inputstream.readUnsignedShort());
        }
        catch(Exception e)
        {
            inputstream.close();
            throw new AppIoException(e.getMessage());
        }
        switch(stored.method)
        {
        default:
            inputstream.close();
            throw new AppIoException("Unknown compression method " + stored.method);

        // Stored data is returned raw, ending after the entry's stored length.
        case 0:
       		// The end is the data start plus the stored length: with position 1030 and compressed
       		// size 200, reads stop at 1230.
       		inputstream.end = inputstream.position + (int) stored.compressedSize;
       		return inputstream;
        
        case 8:
            // The true argument makes the Inflater read raw deflate data with no zlib header,
            // which is the form ZIP stores.
            Inflater inflater = new Inflater(true);
            // The size comes from the entry the caller passed, not from the stored one.
            int size = (int) zipentry.getSize();
            return (new InflaterInputStream(inputstream, inflater)
            {

                public final int available()
                    throws IOException
                {
                    if(limit == -1)
                        return super.available();
                    // While the underlying stream still reports data, this returns the
                    // uncompressed bytes left. With size 5000 and 3000 bytes inflated, it returns
                    // 2000; a limit of -1 defers to the superclass.
                    return super.available() != 0 ? limit - inflater.getTotalOut() : 0;
                }

                private final int limit = size;
            });
        }
    }

    /**
     * Returns 0 when the directory cannot be loaded, instead of throwing.
     */
    public final int size()
    {
        int i;
        try
        {
            i = getEntries().size();
        }
        catch(IOException e)
        {
            i = 0;
        }
        return i;
    }

    public final void close()
    {
        try
        {
        	if (connection!=null) connection.close();
        }
        catch(IOException e) { }
    }
	/**
	 * Gives the local stream classes access to the private connection so each can open its own
	 * input stream.
	 */
	public static FileConnection getConnection(ZipArchive zipArchive) {return zipArchive.connection;}
}
