package app.gps;

import app.data.FixSource;
import app.data.PositionFix;
import app.map.util.TextUtil;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;

public abstract class GpsReceiverBase implements FixSource {

    /** Receiver status; 1 while receiving, 0 when closed. */
    protected int status = 0;

    private Object lock = new Object();
    private PositionFix latestFix = new PositionFix();
    private int updateCount = 0;

    public final int getStatus() {
        return this.status;
    }

    /**
     * Copies the latest fix data into the supplied object and returns
     * the number of updates received so far. The copy is performed
     * under the shared lock so concurrent parseSentence calls cannot
     * interleave with the read.
     */
    public final int compareFix(PositionFix result) {
        int count;
        synchronized (this.lock) {
            result.copyFrom(this.latestFix);
            count = this.updateCount;
        }
        return count;
    }

    /**
     * Returns the number of updates received so far.
     */
    public final int getSatellites() {
        // Same counter compareFix returns, but read without the lock.
        return this.updateCount;
    }

    /**
     * Decodes a packet made of UTF strings and updates the latest fix.
     */
    protected final void parseSentence(byte[] packet, int length)
            throws IOException {
        // A packet holds ten modified-UTF strings in fixed order. A short packet throws an
        // IOException before latestFix is touched.
        DataInputStream in = new DataInputStream(
                new ByteArrayInputStream(packet, 0, length));

        String latText   = in.readUTF();
        String lonText   = in.readUTF();
        String hdgText   = in.readUTF();
        String qualText  = in.readUTF();
        String timeText  = in.readUTF();
        String altText   = in.readUTF();
        String accText   = in.readUTF();
        // The eighth and ninth strings are read only to advance past them.
        in.readUTF(); // skipped
        in.readUTF(); // skipped
        String ageText   = in.readUTF();
        in.close();

        int latitude  = parseFixedPoint(latText);
        int longitude = parseFixedPoint(lonText);

        // Parsed as a short; a negative heading is shifted into range, e.g. -90 becomes 270.
        int heading = Short.parseShort(hdgText);
        if (heading < 0) {
            heading += 360;
        }

        // The value is scaled to hundredths and divided by 36, rounding half up, e.g. "1.00" gives
        // 100, then (100 + 18) / 36 = 3.
        int quality = (this.parseDecimal(qualText, 2) + 18) / 36;
        int speedAcc = Integer.parseInt(accText);
        // Parsed as a byte, so text outside -128..127 throws NumberFormatException.
        byte altitude = Byte.parseByte(altText);
        int age = Integer.parseInt(ageText);

        // time is packed as hhmmss with three decimal places
        int timeMs = this.parseDecimal(timeText, 3);
        // Example: "123456.789" gives 123456789, which is 12 h, 34 min, 56 s and 789 ms, or
        // 45296789 ms.
        int hours  = timeMs / 10000000;
        timeMs -= hours * 10000000;
        int minutes = timeMs / 100000;
        timeMs -= minutes * 100000;
        int seconds = timeMs / 1000;
        timeMs -= seconds * 1000;
        int millis = timeMs;
        int fixMs = (hours * 3600 + minutes * 60 + seconds) * 1000 + millis;

        synchronized (this.lock) {
            // A zero time resets the fix instead of storing fields, but the timestamp and the
            // counter still advance.
            if (fixMs == 0) {
                this.latestFix.reset();
            } else {
                this.latestFix.fixAge = age;
                this.latestFix.altitude = altitude;
                this.latestFix.latitude = latitude;
                this.latestFix.longitude = longitude;
                this.latestFix.heading = heading;
                this.latestFix.fixQuality = quality;
                this.latestFix.speedAccuracy = fixMs;
                this.latestFix.accuracy = speedAcc;
            }
            this.latestFix.timestamp = System.currentTimeMillis();
            this.updateCount++;
        }
    }

    /**
     * Parses a decimal string into a value scaled by 10^6.
     */
    private static int parseFixedPoint(String text) {
        return TextUtil.parseDecimal(text.toCharArray(), (short) text.length(), 0, 6);
    }

    /**
     * Parses a decimal number from the supplied String and scales it
     * by 10^{@code places}.
     */
    private int parseDecimal(String text, int places) {
        // Integer digits up to '.' are scaled by 10^places, then at most places fraction digits
        // are added, padded with zeros and stopping at ','. Example: "12.5" with 3 places gives
        // 12000 + 500 = 12500. Empty text throws.
        int value = 0;
        boolean negative = text.charAt(0) == '-';
        int pos = negative ? 1 : 0;
        int length = text.length();

        while (pos < length && text.charAt(pos) != '.') {
            value = value * 10 + (text.charAt(pos++) - '0');
        }

        if (value > 0 && places > 0) {
            int multiplier;
            if (places == 0) {
                multiplier = 1;
            } else if (places == 1) {
                multiplier = 10;
            } else {
                multiplier = 10;
                for (int i = 1; i < places; i++) {
                    multiplier *= 10;
                }
            }
            value *= multiplier;
        }

        if (pos < length && text.charAt(pos++) == '.') {
            int fraction = 0;
            for (int i = 0; i < places; i++) {
                fraction *= 10;
                if (pos < length && text.charAt(pos) != ',') {
                    fraction += text.charAt(pos++) - '0';
                }
            }
            value += fraction;
        }

        if (negative) {
            value = -value;
        }
        return value;
    }
}
