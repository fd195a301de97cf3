package midlet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import app.place.Place;
import app.screen.ScreenManager;
import inca.app.MainApp;
import inca.app.settings.AppSettings;
import inca.positioning.StatusFlags;

import org.junit.BeforeClass;
import org.junit.Test;

/** The MIDlet started headless, as the README starts it, against the stand-in server. */
public class StartTest {
    private static MainApp app;

    @BeforeClass
    public static void start() throws Exception {
        app = testutil.Midlet.start(120000);
    }

    @Test
    public void reachesTheMainMapThroughSplashLoginAndSync() {
        assertEquals(101, testutil.Midlet.screen());
        assertTrue(AppSettings.sessionToken != null && AppSettings.sessionToken.length() > 0);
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
            assertEquals(118, testutil.Midlet.screen());
            ScreenManager.popScreen(false);
        } finally {
            AppSettings.walkEnabled = walk;
        }
    }

    /** Avoiding dirt roads (flag 8) puts avoid rule 3 into the route request the engine sends. */
    @Test
    public void dirtRoadsAvoidedInTheSettingsReachTheRouteRequest() throws Exception {
        boolean drive = AppSettings.driveEnabled;
        AppSettings.driveEnabled = true;
        AppSettings.avoidFlags = 8;
        try {
            app.locationRepository.origin = place(52090000, 5110000);
            app.locationRepository.destination = place(52107000, 5140000);
            app.navigationType = 11;
            assertNull(app.startNavigating());
            for (int i = 0; i < 100 && app.navigationEngine.primarySample.waypoint == null; i++) Thread.sleep(100);
            java.util.Vector rules = app.navigationEngine.primarySample.waypoint.options.restrictions;
            assertEquals(1, rules.size());
            assertEquals(3, ((StatusFlags) rules.elementAt(0)).mode);
        } finally {
            AppSettings.driveEnabled = drive;
            AppSettings.avoidFlags = 0;
            app.stopNavigation(true);
        }
    }

    static Place place(int lat, int lon) {
        Place p = new Place((byte) 11);
        p.latitude = lat;
        p.longitude = lon;
        return p;
    }
}
