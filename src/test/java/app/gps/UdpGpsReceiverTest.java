package app.gps;

import static org.junit.Assert.assertEquals;

import app.data.PositionFix;
import app.map.util.ServerParams;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import org.junit.Test;
import testutil.Emu;

/** GPS over UDP: a datagram of ten UTF fields on the configured port becomes the latest fix. */
public class UdpGpsReceiverTest {

    @Test
    public void datagramBecomesAFix() throws Exception {
        Emu.init();
        try (DatagramSocket probe = new DatagramSocket(0, InetAddress.getByName("127.0.0.1"))) {
            ServerParams.port = probe.getLocalPort();
        }
        UdpGpsReceiver receiver = new UdpGpsReceiver();
        receiver.setMode(5);
        try (DatagramSocket feed = new DatagramSocket()) {
            ByteArrayOutputStream b = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(b);
            for (String f : new String[] {"52.09", "5.11", "-90", "36.00", "123456.789", "7", "12", "", "", "1"}) {
                out.writeUTF(f);
            }
            long end = System.currentTimeMillis() + 5000;
            while (receiver.getSatellites() == 0 && System.currentTimeMillis() < end) {
                feed.send(new DatagramPacket(b.toByteArray(), b.size(), InetAddress.getByName("127.0.0.1"), ServerParams.port));
                Thread.sleep(100);
            }
        } finally {
            receiver.reset();
        }
        PositionFix fix = new PositionFix();
        receiver.compareFix(fix);
        assertEquals(52090000, fix.latitude);
        assertEquals(5110000, fix.longitude);
        assertEquals(270, fix.heading);
        assertEquals(1, fix.fixAge);
        assertEquals(7, fix.altitude);              // satellites
        assertEquals(45296789, fix.speedAccuracy);  // time of day, ms
    }
}
