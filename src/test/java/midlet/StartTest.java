package midlet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import app.place.Place;
import app.screen.ScreenManager;
import inca.app.MainApp;
import inca.app.settings.AppSettings;


import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import server.StandInServer;

/** The MIDlet started headless, as the README starts it, against the stand-in server. */
public class StartTest {
    private static StandInServer server;
    private static MainApp app;

    @BeforeClass
    public static void start() throws Exception {
        server = new StandInServer(0, null);
        server.start();
        app = testutil.Midlet.start(server, 60000);
    }

    @AfterClass
    public static void stop() {
        server.stop();
    }

    @Test
    public void reachesTheMainMapThroughSplashLoginAndSync() {
        assertEquals(101, ScreenManager.getCurrentScreen().screenIndex);
        assertTrue(AppSettings.sessionToken != null && AppSettings.sessionToken.length() > 0);
    }

    @Test
    public void navigationWithoutTheEnabledFlagOpensThePurchaseScreen() {
        app.locationRepository.destination = new Place((byte) 0);
        app.navigationType = 11;
        assertNull(app.startNavigating());
        assertEquals(126, ScreenManager.getCurrentScreen().screenIndex);
        ScreenManager.popScreen(false);
    }

    @Test
    public void withoutAPositionTheRouteWaitsOnTheNoGpsScreen() {
        boolean walk = AppSettings.walkEnabled;
        AppSettings.walkEnabled = true;
        try {
            app.locationRepository.origin = null;
            app.locationRepository.destination = new Place((byte) 0);
            app.navigationType = 10;
            assertNull(app.startNavigating());
            assertEquals(14, app.navigationType);
            assertEquals(118, ScreenManager.getCurrentScreen().screenIndex);
            ScreenManager.popScreen(false);
        } finally {
            AppSettings.walkEnabled = walk;
        }
    }
}
