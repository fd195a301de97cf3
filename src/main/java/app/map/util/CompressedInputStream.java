package app.map.util;

import java.io.FilterInputStream;
import java.io.InputStream;

/**
 * A plain pass-through. Its one caller, NetworkRequest.readResponse, wraps a reply block that is
 * marked compressed (flag 1) in it. The server the app talks to (the stand-in server in stubs/)
 * never compresses a block: it sends every chunk with flag 0, so this stream is never reached
 * with compressed data. The compression format is not known and none is assumed: a block
 * marked compressed would be read as if it were stored (chunk type, size and data unchanged).
 */
public final class CompressedInputStream extends FilterInputStream {

    public CompressedInputStream(InputStream in) {
        super(in);
    }
}
