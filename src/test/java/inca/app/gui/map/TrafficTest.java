package inca.app.gui.map;

import static inca.app.gui.map.MapBrowseTest.onEventThread;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static testutil.Midlet.keys;

import app.core.Component;
import app.core.ComponentContainer;
import app.core.ImageComponent;
import app.core.TextComponent;
import app.map.PlaceKey;
import app.map.Tile;
import app.map.util.GeoMath;
import app.place.Place;
import app.screen.ScreenManager;
import inca.app.MainApp;
import inca.cache.TileCache;

import java.util.ArrayList;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;

/** The stand-in town's traffic event (world.txt) on the main map 101 and its traffic screens, by keys. */
public class TrafficTest {
    private static MainApp app;

    @BeforeClass
    public static void start() throws Exception {
        app = testutil.Midlet.startInNewHome(120000);
    }

    static void texts(Component c, List<String> out) {
        if (c instanceof TextComponent && ((TextComponent) c).getText() != null) out.add(((TextComponent) c).getText());
        if (c instanceof ImageComponent && ((ImageComponent) c).getText() != null) out.add(((ImageComponent) c).getText());
        if (c instanceof ComponentContainer) {
            ComponentContainer k = (ComponentContainer) c;
            for (int i = 0; i < k.getComponentCount(); i++) texts(k.getComponent(i), out);
        }
    }

    @Test
    public void theEventShowsOnTheMapWithItsStreetInTheTrafficLayer_key1OpensTrafficInfo150() throws Exception {
        MapCanvas map = app.getMapController();
        for (int i = 0; i < 50 && app.autoRefresh; i++) Thread.sleep(100);
        Place event = new Place((byte) 11);
        event.latitude = 52098500;
        event.longitude = 5127000;
        event.packLocation();
        onEventThread(() -> {
            ScreenManager.hideOverlay();
            ScreenManager.popToScreen(101, false);
            app.runMapAction(new MapAction(event, 2, (byte) 1));
            return null;
        });
        // the event (chunk 17) is the map's focused place, a traffic place (category 20)
        Place focused = null;
        for (int i = 0; i < 100 && ((focused = map.pickPoint(true)) == null || focused.category != 20); i++) Thread.sleep(100);
        assertEquals(20, focused.category);
        assertEquals("Accident on Canal Walk: one lane closed", focused.getDescription());
        // the tile under it has a traffic image (its street part drawn red)
        long at = GeoMath.latLonToPacked(event.latitude, event.longitude);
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
        List<String> shown = new ArrayList<>();
        texts(ScreenManager.getCurrentScreen().getBodyPanel(), shown);
        assertTrue(shown.toString(), shown.contains("Accident") && shown.contains("Accident on Canal Walk: one lane closed"));
        keys(-6);
        assertEquals(101, testutil.Midlet.screen());
    }
}
