package inca.app.gui.map;

import static org.junit.Assert.assertEquals;

import app.place.Place;
import inca.app.MainApp;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;

import org.junit.Test;

/** Fixes of the phone's GPS (the JSR-179 stand-in) reach the main map as its own position. */
public class OwnPositionTest {

    @Test
    public void aGpsFixReachesTheMapsOwnPosition() throws Exception {
        File fixes = File.createTempFile("fixes", ".txt");
        Files.write(fixes.toPath(), "52.0940 5.1210 0 5 90 10 10\n".getBytes("UTF-8"));
        System.setProperty("location.fixes", fixes.getPath());
        MapCanvas map = testutil.Midlet.start(60000).getMapController();
        Field own = MapCanvas.class.getDeclaredField("lastFix");
        own.setAccessible(true);
        for (int i = 0; i < 100 && ((Place) own.get(map)).latitude != 52094000; i++) {
            Thread.sleep(100);
        }
        assertEquals(52094000, ((Place) own.get(map)).latitude);
        assertEquals(5121000, ((Place) own.get(map)).longitude);
    }
}
