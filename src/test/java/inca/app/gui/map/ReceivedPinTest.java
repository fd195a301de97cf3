package inca.app.gui.map;

import static org.junit.Assert.assertTrue;

import app.core.BaseImage;
import app.core.Canvas2;
import app.core.Display2;
import app.core.geom.Bounds;
import app.map.util.GeoMath;
import inca.app.MainApp;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashSet;
import java.util.Set;

import org.junit.Test;

/** A place received by SMS drops as a pin on the main map (screen 101). */
public class ReceivedPinTest {

    @Test
    public void aPlaceReceivedBySmsDropsAPinWhereItLies() throws Exception {
        File inbox = Files.createTempDirectory("sms-inbox").toFile();
        System.setProperty("sms.inbox", inbox.getPath());
        MainApp app = testutil.Midlet.start(120000);
        MapCanvas map = app.getMapController();
        File port = new File(inbox, "16792");
        port.mkdirs();
        Files.write(new File(port, "1").toPath(),
            "sms://+4470000001\nA place for you\nHarbour Cafe\nBy the sea\n+441234567\n-\n5;52094000;5121000;1"
                .getBytes(StandardCharsets.UTF_8));
        for (int i = 0; i < 150 && app.locationRepository.listFor((byte) 64).isEmpty(); i++) Thread.sleep(100);
        // the map takes the places received since it last looked when it refreshes its places
        Display2.getInstance().runLater(app::refreshLocations);
        long at = GeoMath.latLonToPacked(52094000, 5121000);
        Set<Long> pins = new HashSet<>();
        long spot = 0;
        for (long end = System.currentTimeMillis() + 5000; !pins.contains(spot) && System.currentTimeMillis() < end; ) {
            spot = GeoMath.unoffsetPacked(GeoMath.unpackX(at), GeoMath.unpackY(at), map.zoomShift, map.getCenter());
            // the dropping pin clips to its 20x24 frame, its bottom middle on the place
            map.draw(new Canvas2(BaseImage.create(240, 320, 0xFFFFFFFF).getGraphics().getGraphics()) {
                public void clipRect(int x, int y, int w, int h) {
                    pins.add(GeoMath.packXY(x + (w >> 1), y + h));
                }
            }, new Bounds(0, 0, 240, 320));
        }
        assertTrue("no pin drawn at the received place", pins.contains(spot));
    }
}
