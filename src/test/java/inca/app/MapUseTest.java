package inca.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static testutil.Midlet.keys;

import app.core.BaseImage;
import app.core.Scheduler;
import app.core.geom.Bounds;
import app.screen.AppScreen;
import app.screen.MainMenu;
import app.screen.ScreenManager;
import inca.app.gui.map.MapCanvas;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.app.ui.Message;

/** The main map 101 by keys, as a user browses it: its tiles after a zoom and a pan, its help page. */
public class MapUseTest {
    private static MainApp app;
    private static final BlockingQueue<String> requests = new LinkedBlockingQueue<>();

    @BeforeClass
    public static void start() throws Exception {
        // the URLs the program asks the device to handle, as headless MicroEmulator reports them
        Message.addListener((level, title, text, e) -> {
            if (text.startsWith("MIDlet requests")) requests.add(text.substring(text.lastIndexOf(' ') + 1));
        });
        app = testutil.Midlet.startInNewHome(120000);
        // the first-run roaming notice, closed by its key
        for (int i = 0; i < 50 && !ScreenManager.hasOverlay(); i++) Thread.sleep(100);
        keys(Scheduler.KEY_RIGHT_SOFT);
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

    @Test
    public void theMapsHelpEntryOpensTheJadsHelpUrlWithTheProjectsName() throws Exception {
        MainMenu map = (MainMenu) ScreenManager.getCurrentScreen();
        keys(Scheduler.KEY_RIGHT_SOFT);
        for (int i = 0; map.getItemAt(i).getId() != 2555; i++) {
            if (map.getItemAt(i) != AppScreen.spaceCommand) keys(AppScreen.keyDown);
        }
        keys(AppScreen.keyFire);
        String page = requests.poll(5, TimeUnit.SECONDS);
        assertTrue(page, page.startsWith("http://127.0.0.1:" + testutil.Midlet.server.port() + "/help?hId=101&"));
        assertTrue(page, page.contains("&proj=navigator&"));
    }
}
