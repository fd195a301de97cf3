package app.gps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import app.data.PositionFix;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import org.junit.Test;
import testutil.Emu;

/** GPS over an NMEA stream: the reader opens the Connector URL and parses what arrives. */
public class StreamReaderTest {

    @Test
    public void fixArrivesOverTheStream() throws Exception {
        Emu.init();
        try (ServerSocket gps = new ServerSocket(0, 1, java.net.InetAddress.getByName("127.0.0.1"))) {
            StreamReader reader = new StreamReader("socket://127.0.0.1:" + gps.getLocalPort());
            reader.setMode(5);
            try (Socket s = gps.accept(); OutputStream out = s.getOutputStream()) {
                out.write("$GPRMC,123519,A,5205.4000,N,00506.6000,E,010.0,084.4,230394,003.1,W*6A\r\n".getBytes());
                out.flush();
                long end = System.currentTimeMillis() + 5000;
                while (reader.getSatellites() == 0 && System.currentTimeMillis() < end) {
                    Thread.sleep(50);
                }
                assertEquals(1, reader.getStatus());
                PositionFix fix = new PositionFix();
                reader.compareFix(fix);
                assertEquals(52090000, fix.latitude);
                assertEquals(5110000, fix.longitude);
                assertEquals(1, fix.fixAge);
            } finally {
                reader.reset();
            }
            assertTrue(reader.getStatus() == 0);
        }
    }
}
