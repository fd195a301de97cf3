/*
 * Reads a list of streams back to back as one stream, moving to the next stream each time the
 * current one reports end of input. setStreams must be called before any read, available or reset,
 * since all of them use the array it stores.
 */
package app.audio;

import java.io.IOException;
import java.io.InputStream;

/**
 * This class merges input from a sequence of streams, to which it points at
 * runtime.
 */

public class ConcatenatedInputStream extends InputStream {
    private InputStream[] streams;
    private int currentIndex;
    private int bytesRead;

    public final void setStreams(InputStream[] streams) {
        this.streams = streams;
        currentIndex = 0;
        bytesRead = 0;
    }

    /**
     * Rewinds every stream and starts again from the first, so each stream must support reset.
     */
    public void reset() throws IOException {
        currentIndex = 0;
        bytesRead = 0;
        for (int i = 0; i < streams.length; ++i) {
            streams[i].reset();
        }
    }

    public int available() throws IOException {
        int available = 0;
        for (int i = currentIndex; i < streams.length; ++i)
            available += streams[i].available();
        return available;
    }

    /**
     * Keeps reading into the buffer until count bytes arrive or every stream ends; with streams of
     * 3 and 5 bytes, a request for 6 takes 3 from the first, moves on at its -1, then takes 3 from
     * the second.
     */
    public int read(byte[] bytes, int offset, int count) throws IOException {
        int totalRead = 0;
        int ret = 0;
        while (currentIndex < streams.length) {
            if (count <= 0) break;
            ret = streams[currentIndex].read(bytes, offset, count);
            if (ret == -1) {
                ++currentIndex;
            } else if (ret > 0) {
                totalRead += ret;
                offset += ret;
                count -= ret;
            }
        }
        // A count of zero or less also ends here and returns -1.
        if (totalRead == 0) {
            return -1;
        }
        bytesRead += totalRead;
        return totalRead;
    }

    public int read() throws IOException {
        int val = 0;

        if (currentIndex >= streams.length)
            return -1;

        val = streams[currentIndex].read();
        if (val == -1) {
            ++currentIndex;
            return read();
        } else {
            ++bytesRead;
            return val;
        }
    }
}
