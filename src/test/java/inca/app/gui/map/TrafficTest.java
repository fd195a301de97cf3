package inca.app.gui.map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static testutil.Midlet.keys;

import app.map.PlaceKey;
import app.map.Tile;
import app.map.util.GeoMath;
import app.place.Place;
import app.screen.ScreenManager;
import inca.app.MainApp;
import inca.cache.TileCache;

import org.junit.BeforeClass;
import org.junit.Test;

/** The stand-in town's traffic event (world.txt) on the main map 101 and its traffic screens, by keys. */
public class TrafficTest {
    private static MainApp app;

    @BeforeClass
    public static void start() throws Exception {
        app = testutil.Midlet.startInNewHome(120000);
    }

    @Test
    public void theEventShowsOnTheMapWithItsStreetInTheTrafficLayer_key1OpensTrafficInfo150() throws Exception {
        MapCanvas map = MapPlaceTest.mapOn(app, 52098500, 5127000);
        // the event (chunk 17) is the map's focused place, a traffic place (category 20)
        Place focused = null;
        for (int i = 0; i < 100 && ((focused = map.pickPoint(true)) == null || focused.category != 20); i++) Thread.sleep(100);
        assertEquals(20, focused.category);
        assertEquals("Accident on Canal Walk: one lane closed", focused.getDescription());
        // the tile under it has a traffic image (its street part drawn red)
        long at = GeoMath.latLonToPacked(52098500, 5127000);
        boolean traffic = false;
        for (int i = 0; i < 50 && !traffic; i++, Thread.sleep(100)) {
            for (short z = 0; z < 8; z++) {
                Tile tile = TileCache.getInstance().getEntry(new PlaceKey(GeoMath.unpackX(at) >> (z + 6), GeoMath.unpackY(at) >> (z + 6), z));
                traffic |= tile != null && tile.layerData[1] != null;
            }
        }
        assertTrue(traffic);

        keys('1');
        assertEquals(150, testutil.Midlet.screen());
        String shown = "|" + testutil.Midlet.texts(ScreenManager.getCurrentScreen().getBodyPanel());
        assertTrue(shown, shown.contains("|Accident|") && shown.contains("|Accident on Canal Walk: one lane closed|"));
        keys(-6);
        assertEquals(101, testutil.Midlet.screen());
    }
}
