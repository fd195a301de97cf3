package inca.app.gui.map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static testutil.Midlet.keys;

import app.core.BaseImage;
import app.core.Canvas2;
import app.core.Scheduler;
import app.core.geom.Bounds;
import app.map.util.GeoMath;
import app.place.Place;
import app.screen.ScreenManager;
import app.textfield.SelectableList;
import inca.app.MainApp;
import inca.app.gui.screens.myplaces.MyPlacesScreen;
import inca.app.settings.AppSettings;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.HashSet;
import java.util.Set;

import org.junit.Test;

/** A place received by SMS is listed in My Places (152) from its sender and drops as a pin on the main map (screen 101). */
public class ReceivedPinTest {

    private static Object field(Object owner, String name) throws Exception {
        Field f = owner.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(owner);
    }

    @Test
    public void aPlaceReceivedBySmsIsListedFromItsSenderAndDropsAPinWhereItLies() throws Exception {
        File inbox = Files.createTempDirectory("sms-inbox").toFile();
        System.setProperty("sms.inbox", inbox.getPath());
        // The one-time roaming notice was seen on an earlier run (no notice shows under a dialog).
        AppSettings.roamingNoticePending = false;
        MainApp app = testutil.Midlet.start(120000);
        MapCanvas map = app.getMapController();
        testutil.Midlet.locationSms(inbox, "52094000;5121000");
        // its notice is up on the map; '#' opens My Places with it, Close goes back to the map, which
        // drops a pin on each place received since it last looked
        for (int i = 0; i < 150 && !(ScreenManager.getCurrentScreen().hasNotification()); i++) Thread.sleep(100);
        keys('#');
        assertTrue(ScreenManager.getCurrentScreen() instanceof MyPlacesScreen);
        SelectableList list = (SelectableList) field(ScreenManager.getCurrentScreen(), "placesList");
        Place received = (Place) list.getModel().get(0);
        assertEquals("Harbour Cafe", received.getDisplayName());
        // its row names the number it came from, not the place's own phone
        String[] row = new String[1];
        MainApp.runOnUi(() -> row[0] = testutil.Midlet.texts(list.getDataSource().getItem(list, received, 0, true)));
        assertTrue(row[0], row[0].contains("From: +4470000001|"));
        keys(Scheduler.KEY_LEFT_SOFT);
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
