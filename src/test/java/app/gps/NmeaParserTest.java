package app.gps;

import static org.junit.Assert.assertEquals;

import app.data.PositionFix;
import org.junit.Test;

public class NmeaParserTest {

    private static int feed(NmeaParser parser, String text) {
        byte[] b = text.getBytes();
        parser.feed(b, b.length);
        return parser.getFixCount();
    }

    @Test
    public void rmcSentenceBecomesAFix() {
        NmeaParser parser = new NmeaParser();
        feed(parser, "$GPGGA,123519,4807.038,N,01131.000,E,1,08,0.9,545.4,M,46.9,M,,*47\r\n");
        assertEquals(1, feed(parser, "$GPRMC,123519.250,A,4807.0380,N,01131.0000,W,010.0,084.4,230394,003.1,W*6A\r\n"));
        PositionFix fix = new PositionFix();
        parser.copyFix(fix);
        assertEquals(48117300, fix.latitude);
        assertEquals(-11516666, fix.longitude);
        assertEquals(1, fix.fixAge);                 // status A: valid
        assertEquals(51, fix.fixQuality);            // 10 knots in 0.1 m/s
        assertEquals(84, fix.heading);
        assertEquals((12 * 3600 + 35 * 60 + 19) * 1000 + 250, fix.speedAccuracy);
        assertEquals(8, fix.altitude);               // satellites from the GGA before it
        assertEquals(545, fix.altitudeAccuracy);     // altitude in metres
    }

    @Test
    public void malformedSentencesAreRefused() {
        NmeaParser parser = new NmeaParser();
        // not a GPS talker, a type of eight characters, and a sentence of 256 characters
        assertEquals(0, feed(parser, "$GLRMC,123519,A,4807.038,N,01131.000,E,022.4,084.4*6A\r\n"));
        assertEquals(0, feed(parser, "$GPRMCXYZ,123519,A,4807.038,N*6A\r\n"));
        StringBuilder longSentence = new StringBuilder("$GPRMC,");
        while (longSentence.length() < 300) longSentence.append('1');
        assertEquals(0, feed(parser, longSentence + "\r\n"));
        // status V and a sentence cut short: published, but as no fix and without a position
        assertEquals(1, feed(parser, "$GPRMC,123519,V,4807.038*6A\r\n"));
        PositionFix fix = new PositionFix();
        parser.copyFix(fix);
        assertEquals(2, fix.fixAge);
        assertEquals(48117300, fix.latitude);
        assertEquals(Integer.MIN_VALUE, fix.longitude);
    }

    @Test
    public void sentenceAfterOneWithoutChecksumInTheSameBufferIsRead() {
        NmeaParser parser = new NmeaParser();
        assertEquals(1, feed(parser, "$GPGGA,123519,4807.038,N,01131.000,E,1,08,0.9,545.4,M,46.9,M,,\r\n"
                + "$GPRMC,123519.250,A,4807.0380,N,01131.0000,W,010.0,084.4,230394,003.1,W*6A\r\n"));
    }
}
