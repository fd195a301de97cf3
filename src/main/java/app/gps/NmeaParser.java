/*
 * Turns a byte stream of NMEA sentences into position fixes. feed runs a three-phase state machine
 * that captures the sentence type and the data after it, and processSentence decodes GGA, RMC and
 * GSA data into a pending fix. GGA and GSA values only build up in pending. Each RMC sentence adds
 * its own fields, copies pending into the published fix under the lock, raises the fix counter and
 * resets pending. copyFix reads the snapshot and the count under that same lock.
 */
package app.gps;

import app.data.PositionFix;
import app.map.util.TextUtil;

/**
 * Parses NMEA 0183 sentences and keeps the latest RMC fix in a
 * {@link PositionFix}.
 */
public final class NmeaParser {

    // state-machine phases
    private static final byte PHASE_IDLE = 0;
    private static final byte PHASE_TYPE = 1;
    private static final byte PHASE_DATA = 2;

    // field indices within a recommended-minimum (RMC) sentence
    private static final int FIELD_TIME     = 0;
    private static final int FIELD_STATUS   = 1;
    private static final int FIELD_LATITUDE = 2;
    private static final int FIELD_LAT_DIR  = 3;
    private static final int FIELD_LONGITUDE= 4;
    private static final int FIELD_LON_DIR  = 5;
    /**
     * Indices count from the first field after the sentence type, because feed stores only the
     * bytes after the comma that ends the type; the speed field, index 6, is used as a literal.
     */
    private static final int FIELD_COURSE   = 7;

    // parsing state
    private byte phase;
    private short fieldIndex;
    private short charCount;

    /**
     * The sentence type is capped at 8 characters and the data at 256; feed drops back to idle
     * when either fills, so an overlong sentence is never decoded.
     */
    private char[] typeChars = new char[8];
    private char[] sentenceChars = new char[256];

    /**
     * pending gathers values across sentences until an RMC publishes them; after construction,
     * published is only written and read inside the lock.
     */
    private PositionFix pending = new PositionFix();
    private PositionFix published = new PositionFix();
    private Placeholder[] buffers;
    private Object lock = new Object();
    private int fixCount = 0;

    /**
     * Both fixes start reset, and the phase starts idle, so bytes before the first '$' are
     * dropped.
     */
    public NmeaParser() {
        this.phase = PHASE_IDLE;
        this.pending.reset();
        this.published.reset();
        this.buffers = new Placeholder[36];
        for (int i = 0; i < this.buffers.length; i++) {
            this.buffers[i] = new Placeholder();
        }
    }

    /**
     * Feeds raw bytes into the state machine. When a complete
     * sentence is seen, {@link #processSentence()} decodes it.
     */
    public final void feed(byte[] data, int length) {
        for (int i = 0; i < length; i++) {
            byte b = data[i];
            switch (this.phase) {
                case PHASE_IDLE:
                    // Bytes before '$' are ignored here, including the checksum digits and line
                    // ending left over after '*'.
                    if (b == '$') {
                        this.fieldIndex = 0;
                        this.charCount = 0;
                        this.phase = PHASE_TYPE;
                    }
                    break;

                case PHASE_TYPE:
                    // The comma after the type starts the data, so sentenceChars begins at field
                    // 0; a '*' right after the type gives a sentence with no data.
                    if (b == ',' || b == '*') {
                        this.phase = PHASE_DATA;
                    } else {
                        this.typeChars[this.fieldIndex++] = (char) b;
                        if (this.fieldIndex >= 8) {
                            this.phase = PHASE_IDLE;
                        }
                    }
                    break;

                case PHASE_DATA:
                    // '*' ends the data before the checksum digits, which then fall through idle
                    // unread.
                    if (b == '*') {
                        this.processSentence();
                        this.phase = PHASE_IDLE;
                    } else if (b == '\r') {
                        this.processSentence();
                        this.phase = PHASE_IDLE;
                        // Scanning continues with the rest of this buffer after a carriage return.
                        break;
                    } else {
                        this.sentenceChars[this.charCount] = (char) b;
                        this.charCount++;
                        // A sentence that reaches 256 data characters is dropped without being
                        // decoded.
                        if (this.charCount >= 256) {
                            this.phase = PHASE_IDLE;
                        }
                    }
                    break;

                default:
                    this.phase = PHASE_IDLE;
                    break;
            }
        }
    }

    /**
     * Decodes GGA, RMC and GSA sentences; a complete RMC sentence
     * publishes the collected fix.
     */
    private void processSentence() {
        // Only sentences with the talker ID GP are decoded; all others return here.
        if (('G' != this.typeChars[0])
                || ('P' != this.typeChars[1])) {
            return;
        }

        // $GPGGA — Global Positioning System Fix Data
        if (('G' == this.typeChars[2])
                && ('G' == this.typeChars[3])
                && ('A' == this.typeChars[4])) {

            // Fields 6 and 8 are read with no decimal places and stay in pending until the next
            // RMC publishes them.
            int pos = this.findField(6);
            if (pos != -1) {
                this.pending.altitude = this.parseFixed(pos, 0);
            }

            pos = this.findField(8);
            if (pos != -1) {
                this.pending.altitudeAccuracy = this.parseFixed(pos, 0);
            }
            return;
        }

        // $GPRMC — Recommended Minimum Navigation Information
        if (('R' == this.typeChars[2])
                && ('M' == this.typeChars[3])
                && ('C' == this.typeChars[4])) {

            int pos = this.findField(FIELD_TIME);
            if (pos != -1) {
                // If parseFixed scales by 10^3, "123519.000" gives 123519000, which splits into 12
                // h, 35 min and 19 s, so 45319000 ms is stored.
                int time = this.parseFixed(pos, 3);
                int hours = time / 10000000;
                time -= hours * 10000000;
                int minutes = time / 100000;
                time -= minutes * 100000;
                int seconds = time / 1000;
                time -= seconds * 1000;
                int millis = time;
                this.pending.speedAccuracy =
                        (hours * 3600 + minutes * 60 + seconds) * 1000 + millis;
            }

            pos = this.findField(FIELD_STATUS);
            // A status of 'A' sets fixAge to 1; any other status, or a missing one, sets 2.
            if ((-1 != pos) && (this.sentenceChars[pos] == 'A')) {
                this.pending.fixAge = 1;
            } else {
                this.pending.fixAge = 2;
            }

            pos = this.findField(FIELD_LATITUDE);
            if (pos != -1) {
                this.pending.latitude = this.toDegrees(pos);
            }

            pos = this.findField(FIELD_LAT_DIR);
            if ((pos != -1) && (this.sentenceChars[pos] == 'S')) {
                this.pending.latitude = -this.pending.latitude;
            }

            pos = this.findField(FIELD_LONGITUDE);
            if (pos != -1) {
                this.pending.longitude =
                        this.toDegrees(pos);
            }

            pos = this.findField(FIELD_LON_DIR);
            if ((pos != -1) && (this.sentenceChars[pos] == 'W')) {
                this.pending.longitude = -this.pending.longitude;
            }

            pos = this.findField(6);
            if (pos != -1) {
                // If parseFixed scales by 10^4, "10.0" knots gives 100000; times 185 over 36 that
                // is 513888, and dividing by 10000 stores 51.
                int knots = this.parseFixed(pos, 4);
                knots = (knots * 185) / 36;
                this.pending.fixQuality = knots / 10000;
            }

            pos = this.findField(FIELD_COURSE);
            if (pos != -1) {
                this.pending.heading = this.parseFixed(pos, 0);
            }

            // The snapshot, its timestamp and the counter change together under the lock, so
            // copyFix never sees a half-copied fix.
            synchronized (this.lock) {
                this.published.copyFrom(this.pending);
                this.published.timestamp = System.currentTimeMillis();
                this.fixCount++;
            }
            // Resetting pending keeps a field that is missing from later sentences from carrying
            // over out of this fix.
            this.pending.reset();
            return;
        }

        // $GPGSV — Satellites in View
        if (('G' == this.typeChars[2])
                && ('S' == this.typeChars[3])
                && ('V' == this.typeChars[4])) {

            // satellites in view are not decoded
        } else if (('G' == this.typeChars[2])
                && ('S' == this.typeChars[3])
                && ('A' == this.typeChars[4])) {

            // $GPGSA — GPS DOP and Active Satellites
            int pos = this.findField(15);
            if (pos == -1) {
                return;
            }
            int value = this.parseFixed(pos, 0);
            // A value above 10000 sets speed to -1 and puts the excess into accuracy, so 10025
            // gives accuracy 25; otherwise accuracy is left as it was.
            this.pending.speed = value > 10000 ? -1 : value;
            if (value > 10000) {
                this.pending.accuracy = value - 10000;
            }
        }
    }

    /**
     * Reads the ddmm.mmmm field starting at the given position and
     * returns it as degrees scaled by 10^6.
     */
    private int toDegrees(int start) {
        // Assuming a 10^4 scale, "4807.0380" gives 48070380: 48 degrees plus 70380 minute units,
        // which times 100 over 60 is 117300, so the result is 48117300.
        int raw = this.parseFixed(start, 4);
        int integerPart = raw / 1000000;
        int fractionMilli = raw - integerPart * 1000000;
        return integerPart * 1000000 + (fractionMilli * 100) / 60;
    }

    /** Decodes a decimal NMEA numeric field to a scaled integer. */
    private int parseFixed(int start, int scale) {
        // charCount is passed as the limit, so bytes left over from an earlier, longer sentence
        // lie beyond the end.
        return TextUtil.parseDecimal(this.sentenceChars, this.charCount, start, scale);
    }

    /**
     * Locates the start of the field with the given index in the
     * current sentence by counting comma separators.
     */
    private int findField(int target) {
        if (this.sentenceChars == null) {
            return -1;
        }
        int pos = 0;
        int commas = 0;
        // Field 0 starts at index 0, and field n starts just after the nth comma; for
        // "123519,A,..." target 1 stops at pos 7, the 'A'.
        while ((commas != target) && (pos <= this.charCount)) {
            if (this.sentenceChars[pos] == ',') {
                commas++;
            }
            pos++;
            // Empty data returns -1 after the first step.
            if (this.charCount <= 0) {
                return -1;
            }
        }
        // An empty field, one directly followed by ',' or the end, or a field past the end yields -1.
        if ((commas != target) || (pos >= this.charCount)
                || (this.sentenceChars[pos] == ',')
                || (this.sentenceChars[pos] == '*')) {
            return -1;
        }
        return pos;
    }

    public final int copyFix(PositionFix target) {
        synchronized (this.lock) {
            // The count is read in the same lock as the copy, so it always matches the fix that
            // was copied.
            target.copyFrom(this.published);
            return this.fixCount;
        }
    }

    public final int getFixCount() {
        return this.fixCount;
    }
}
