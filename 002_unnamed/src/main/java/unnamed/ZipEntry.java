package unnamed;

/**
 * One entry of a zip archive, as read from ZipArchive's central directory.
 */
public final class ZipEntry
{
    public String name;
    public long compressedSize;
    public int offset;
    public int method;
    private long crc;
    private long size;
    private int time;
    private byte[] extra;
    private String comment;

    /**
     * The other fields stay zero or null until the archive reader sets them.
     */
    public ZipEntry(String name)
    {
        this.name = name;
    }

    /**
     * Copy of an entry under another name.
     */
    public ZipEntry(ZipEntry entry, String name)
    {
        this.name = name;
        compressedSize = entry.compressedSize;
        offset = entry.offset;
        method = entry.method;
        crc = entry.crc;
        size = entry.size;
        time = entry.time;
        // The extra array is shared with the source entry, not copied.
        extra = entry.extra;
        comment = entry.comment;
    }

    public final void setMethod(int method)
    {
        this.method = method;
    }

    public final void setCrc(long crc)
    {
        this.crc = crc;
    }

    public final void setSize(long size)
    {
        this.size = size;
    }

    public final long getSize()
    {
        return size;
    }

    /**
     * DOS time and date as stored in the archive.
     */
    public final void setTime(int time)
    {
        this.time = time;
    }

    public final void setExtra(byte[] extra)
    {
        this.extra = extra;
    }

    public final void setComment(String comment)
    {
        this.comment = comment;
    }
}
