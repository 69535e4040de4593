package unnamed;

/**
 * Deflate decompressor for ZipArchive; the host's java.util.zip inflater does the decoding.
 * With nowrap the data is raw deflate, without the zlib header and Adler-32 trailer.
 */
public final class Inflater extends java.util.zip.Inflater {

    public Inflater(boolean nowrap) {
        super(nowrap);
    }
}
