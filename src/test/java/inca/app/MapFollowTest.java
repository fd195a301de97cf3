package inca.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static testutil.Midlet.keys;

import app.screen.AppScreen;
import app.screen.ScreenManager;
import inca.app.gui.map.MapCanvas;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;

/** The main map 101 follows the own position of a moving GPS (the follow-me permit of the login) until a pan. */
public class MapFollowTest {

    @Test
    public void theMapFollowsMovingFixesUntilAnArrowPansIt() throws Exception {
        // eastwards, 0.015 degrees (about 1 km) a fix
        StringBuilder lines = new StringBuilder();
        for (int i = 0; i < 60; i++) lines.append("52.0940 ").append((5115 + 15 * i) / 1000.0).append(" 0 100 90 10 10\n");
        File fixes = File.createTempFile("fixes", ".txt");
        Files.write(fixes.toPath(), lines.toString().getBytes("UTF-8"));
        System.setProperty("location.fixes", fixes.getPath());
        MapCanvas map = testutil.Midlet.startInNewHome(120000).getMapController();
        for (int i = 0; i < 50 && !ScreenManager.hasOverlay(); i++) Thread.sleep(100);
        keys(-7);
        long before = map.getCenter();
        Thread.sleep(3000);
        assertTrue("the map stayed put", (map.getCenter() >> 32) > (before >> 32));
        keys(AppScreen.keyUp);
        before = map.getCenter();
        Thread.sleep(3000);
        assertEquals(before, map.getCenter());
    }
}
