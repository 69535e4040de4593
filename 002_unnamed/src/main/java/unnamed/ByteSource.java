package unnamed;

/**
 * Input bytes of an inflater, as OutputWindow.fillFrom reads them.
 */
public interface ByteSource {

    /**
     * The number of bytes the source has ready for read.
     */
    int available();

    int read(byte[] buffer, int offset, int length);
}
