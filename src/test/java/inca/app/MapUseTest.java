package inca.app;

import static org.junit.Assert.assertEquals;
import static testutil.Midlet.keys;

import app.core.BaseImage;
import app.core.Scheduler;
import app.core.geom.Bounds;
import app.screen.AppScreen;
import app.screen.ScreenManager;
import inca.app.gui.map.MapCanvas;

import org.junit.BeforeClass;
import org.junit.Test;

/** The main map 101 by keys, as a user browses it: its tiles after a zoom and a pan. */
public class MapUseTest {
    private static MainApp app;

    @BeforeClass
    public static void start() throws Exception {
        app = testutil.Midlet.startInNewHome(120000);
    }

    /** Pixels of the screen's top row and left column (in the grid's first tile row and column) left white, no tile laid there; waited for up to 10 s. */
    static int white(MapCanvas map) throws InterruptedException {
        int white = -1;
        for (int i = 0; i < 100 && white != 0; i++) {
            Thread.sleep(100);
            BaseImage img = BaseImage.create(240, 320, 0xFFFFFFFF);
            map.draw(img.getGraphics(), new Bounds(0, 0, 240, 320));
            int[] rgb = img.getRGB();
            white = 0;
            for (int n = 0; n < 320; n++) {
                if ((rgb[n < 240 ? n : (n - 240) * 240] & 0xFFFFFF) == 0xFFFFFF) white++;
            }
        }
        return white;
    }

    @Test
    public void afterHashStarAndAPanEveryTileOfTheScreenIsDrawn() throws Exception {
        for (int i = 0; i < 50 && !ScreenManager.hasOverlay(); i++) Thread.sleep(100);
        keys(Scheduler.KEY_RIGHT_SOFT);
        MapCanvas map = app.getMapController();
        int shift = map.zoomShift;
        keys('#');
        for (int i = 0; i < 30 && map.zoomShift == shift; i++) Thread.sleep(100);
        assertEquals(shift - 1, map.zoomShift);
        assertEquals(0, white(map));
        keys('*');
        for (int i = 0; i < 30 && map.zoomShift != shift; i++) Thread.sleep(100);
        assertEquals(0, white(map));
        // fire closes the zoom bar that '*' left open
        keys(AppScreen.keyFire, AppScreen.keyRight, AppScreen.keyRight, AppScreen.keyRight, AppScreen.keyRight, AppScreen.keyRight);
        assertEquals(0, white(map));
    }
}
