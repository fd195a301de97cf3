/*
 * Accepts any message, null included, and returns without storing or writing it; the buffer,
 * counters, lock and sink are only set up when the class loads.
 */
package app.map.util;

import app.data.FixSource;

public final class Log {

    private static final byte[] newlineBytes = "\n".getBytes();

    private static StringBuffer buffer = new StringBuffer();
    private static int bufferPos = 0;

    static Object lock = new Object();
    private static int count = 0;
    private static long startTime = System.currentTimeMillis();
    private static int bufferSize = 1024;

    private static FixSource sink = null;

    public static void write(Object msg) {
    }
}
