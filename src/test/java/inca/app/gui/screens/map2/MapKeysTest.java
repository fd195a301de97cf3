package inca.app.gui.screens.map2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static testutil.Midlet.keys;

import app.core.Scheduler;
import app.screen.AppScreen;
import app.screen.ScreenManager;
import app.ui.carousel.Carousel;
import inca.app.MainApp;
import inca.app.settings.AppSettings;

import java.util.concurrent.Callable;

import org.junit.BeforeClass;
import org.junit.Test;

/** The soft keys, carousel and curtain of the map screens, by keys on the MIDlet started headless against the stand-in server. */
public class MapKeysTest {
    @BeforeClass
    public static void start() throws Exception {
        testutil.Midlet.start(60000);
        // The map's one-time roaming notice would open over whichever screen a test is on.
        AppSettings.roamingNoticePending = false;
    }

    private static void waitFor(String what, Callable<Boolean> done) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (!done.call()) {
            assertTrue(what, System.currentTimeMillis() < end);
            Thread.sleep(50);
        }
    }

    @Test
    public void theLeftSoftKeyShowsTheCarouselWhoseArrowsAndFireOpenAWidgetsScreen() throws Exception {
        MainApp.runOnUi(() -> ScreenManager.popToScreen(101, false));
        Carousel carousel = ((BaseMapScreen) ScreenManager.getCurrentScreen()).getCurrentForm();
        keys(Scheduler.KEY_LEFT_SOFT);
        assertTrue("the carousel is not shown", carousel.isHighlighted());
        // weather, Twitter, parking: two steps right (each slide ends before the next key counts)
        for (int i = 0; i < 2; i++) {
            Thread.sleep(400);
            keys(AppScreen.keyRight);
        }
        Thread.sleep(400);
        keys(AppScreen.keyFire);
        // the parking widget opens its first-use disclaimer
        waitFor("the parking screen did not open", () -> ScreenManager.getCurrentScreen().screenIndex == 163);
    }
}
