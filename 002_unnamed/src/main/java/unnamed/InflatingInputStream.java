package unnamed;

import java.io.InputStream;

/**
 * Input stream that inflates the deflated bytes read from another stream.
 */
public class InflatingInputStream extends java.util.zip.InflaterInputStream {

    public InflatingInputStream(InputStream in, Inflater inflater) {
        super(in, inflater);
    }
}
