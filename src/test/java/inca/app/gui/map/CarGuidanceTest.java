package inca.app.gui.map;

import static inca.app.gui.map.MapPlaceTest.pickOption;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static testutil.Midlet.keys;

import app.place.Place;
import app.screen.MainMenu;
import app.screen.ScreenManager;
import inca.app.MainApp;
import inca.app.settings.AppSettings;
import inca.positioning.RouteStyle;

import java.io.File;
import java.nio.file.Files;
import java.util.Locale;

import org.junit.Test;

/**
 * Car guidance as the program reaches it: from the start with the phone's GPS (the JSR-179
 * stand-in playing a fixes file), a place of the main map opened by '1' (details 140) and its
 * "Drive here" chosen, the guidance screen 129 follows the fixes along the route; fixes that leave
 * it ask for a new route from the position, which, off the road, shows the off-road map 146.
 */
public class CarGuidanceTest {
    /** One fix a second from a to b at the speed, in metres a second. */
    static void leg(StringBuilder fixes, double[] a, double[] b, double speed) {
        double dy = (b[0] - a[0]) * 111316;
        double dx = (b[1] - a[1]) * 111316 * Math.cos(Math.toRadians(a[0]));
        int n = (int) Math.max(1, Math.round(Math.hypot(dx, dy) / speed));
        int course = (int) Math.round((Math.toDegrees(Math.atan2(dx, dy)) + 360) % 360);
        for (int i = 0; i < n; i++) {
            fixes.append(String.format(Locale.ROOT, "%.6f %.6f 0 %.1f %d 10 10%n",
                    a[0] + (b[0] - a[0]) * i / n, a[1] + (b[1] - a[1]) * i / n, speed, course));
        }
    }

    /** The phone's GPS of the next start (the JSR-179 stand-in) plays the fixes, one a second. */
    public static void playFixes(StringBuilder fixes) throws java.io.IOException {
        File file = File.createTempFile("fixes", ".txt");
        file.deleteOnExit();
        Files.write(file.toPath(), fixes.toString().getBytes("UTF-8"));
        System.setProperty("location.fixes", file.getPath());
    }

    /**
     * From the start with the phone's GPS playing the fixes, the main map on a point (in
     * microdegrees) where the place of that name is focused, its details (140) opened by '1' and
     * their entry chosen (the route's package granted, as a test may); returns once the screen
     * the entry leads to is shown.
     */
    static MainApp guide(StringBuilder fixes, int latitude, int longitude, String place, String entry, int screen) throws Exception {
        playFixes(fixes);
        MainApp app = testutil.Midlet.start(120000);
        AppSettings.roamingNoticePending = false;
        MapCanvas map = MapPlaceTest.mapOn(app, latitude, longitude);
        Place focused = null;
        for (int i = 0; i < 50 && ((focused = map.pickPoint(true)) == null || !place.equals(focused.getName())); i++) {
            Thread.sleep(100);
        }
        assertEquals(place, focused.getName());
        for (int i = 0; i < 100 && app.navigationEngine.getLastFix() == null; i++) Thread.sleep(100);
        AppSettings.driveEnabled = true;
        AppSettings.walkEnabled = true;
        keys('1');
        for (int i = 0; i < 50 && testutil.Midlet.screen() != 140; i++) Thread.sleep(100);
        assertEquals(140, testutil.Midlet.screen());
        pickOption((MainMenu) ScreenManager.getCurrentScreen(), c -> c.getLabel().equals(entry));
        for (int i = 0; i < 200 && testutil.Midlet.screen() != screen; i++) Thread.sleep(100);
        assertEquals(screen, testutil.Midlet.screen());
        return app;
    }

    @Test
    public void driveHereFromThePlaceDetailsOpensCarGuidanceThatFollowsTheFixes_offTheRoadANewRouteAndTheOffRoadMap() throws Exception {
        double[] start = {52.0900, 5.1100};
        double[] onHarbourRoad = {52.0915, 5.1140};
        double[] offTheRoad = {52.09089, 5.11462};                  // 80 m south-east of Harbour Road
        StringBuilder fixes = new StringBuilder();
        for (int i = 0; i < 30; i++) leg(fixes, start, start, 1);    // standing while the place is chosen
        leg(fixes, start, onHarbourRoad, 10);
        leg(fixes, onHarbourRoad, offTheRoad, 5);
        for (int i = 0; i < 60; i++) leg(fixes, offTheRoad, offTheRoad, 1);
        MainApp app = guide(fixes, 52099100, 5119100, "Market Corner Cafe", "Drive here", 129);
        assertEquals(11, app.navigationType);

        // Along Harbour Road the distance left shrinks with each fix.
        RouteStyle shown = app.navigationEngine.state;
        for (int i = 0; i < 600 && (!"Harbour Road".equals(shown.getTitle()) || shown.getColor() <= 0); i++) Thread.sleep(100);
        assertEquals("Harbour Road", shown.getTitle());
        int left = shown.getColor();
        for (int i = 0; i < 600 && shown.getColor() > left - 150; i++) Thread.sleep(100);
        assertTrue(shown.getColor() + " after " + left, shown.getColor() <= left - 150);
        assertEquals(129, testutil.Midlet.screen());

        // Off the road the route is asked for again from the position; the new route's guidance
        // finds the position off the road and shows it on the off-road map 146.
        for (int i = 0; i < 900 && testutil.Midlet.screen() != 146; i++) Thread.sleep(100);
        assertEquals(146, testutil.Midlet.screen());
        Thread.sleep(3000);                                         // it stays while the fixes are off the road
        assertEquals(146, testutil.Midlet.screen());
        assertEquals(1, app.navigationEngine.primarySample.waypoint.status);
        assertTrue(app.navigationEngine.primarySample.waypoint.origin.latitude < 52091000);
        assertEquals(2, shown.getLineStyle());
    }
}
