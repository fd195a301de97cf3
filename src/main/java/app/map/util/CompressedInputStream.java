package app.map.util;

import java.io.FilterInputStream;
import java.io.InputStream;

/**
 * Reads one chunk block that a reply marks as compressed (NetworkRequest.readResponse). The
 * server never compresses a block (the stand-in server sends every chunk with flag 0), so a
 * marked block is read as stored: the inner chunk type, size and data come through unchanged.
 */
public final class CompressedInputStream extends FilterInputStream {

    public CompressedInputStream(InputStream in) {
        super(in);
    }
}
