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
 * "Drive here" chosen, the guidance screen 129 follows the fixes along the route.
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

    @Test
    public void driveHereFromThePlaceDetailsOpensCarGuidanceThatFollowsTheFixes() throws Exception {
        double[] start = {52.0900, 5.1100};
        double[] junction = {52.0930, 5.1180};
        StringBuilder fixes = new StringBuilder();
        for (int i = 0; i < 30; i++) leg(fixes, start, start, 1);    // standing while the place is chosen
        leg(fixes, start, junction, 15);                            // Harbour Road
        leg(fixes, junction, new double[] {52.0990, 5.1190}, 15);   // left into Market Street
        File file = File.createTempFile("fixes", ".txt");
        file.deleteOnExit();
        Files.write(file.toPath(), fixes.toString().getBytes("UTF-8"));
        System.setProperty("location.fixes", file.getPath());
        MainApp app = testutil.Midlet.start(120000);

        MapCanvas map = MapPlaceTest.mapOn(app, 52099100, 5119100);
        Place focused = null;
        for (int i = 0; i < 50 && ((focused = map.pickPoint(true)) == null || !"Market Corner Cafe".equals(focused.getName())); i++) {
            Thread.sleep(100);
        }
        assertEquals("Market Corner Cafe", focused.getName());
        for (int i = 0; i < 100 && app.navigationEngine.getLastFix() == null; i++) Thread.sleep(100);
        AppSettings.driveEnabled = true;                            // a granted package, as a test may
        keys('1');
        for (int i = 0; i < 50 && (ScreenManager.getCurrentScreen() == null || ScreenManager.getCurrentScreen().screenIndex != 140); i++) Thread.sleep(100);
        assertEquals(140, ScreenManager.getCurrentScreen().screenIndex);
        pickOption((MainMenu) ScreenManager.getCurrentScreen(), c -> c.getLabel().equals("Drive here"));
        assertEquals(11, app.navigationType);
        for (int i = 0; i < 200 && ScreenManager.getCurrentScreen().screenIndex != 129; i++) Thread.sleep(100);
        assertEquals(129, ScreenManager.getCurrentScreen().screenIndex);

        // Along Harbour Road the distance left shrinks with each fix; then the route turns left
        // into Market Street and the guidance names it.
        RouteStyle shown = app.navigationEngine.state;
        for (int i = 0; i < 600 && (!"Harbour Road".equals(shown.getTitle()) || shown.getColor() <= 0); i++) Thread.sleep(100);
        assertEquals("Harbour Road", shown.getTitle());
        int left = shown.getColor();
        for (int i = 0; i < 1200 && !"Market Street".equals(shown.getTitle()); i++) Thread.sleep(100);
        assertEquals("Market Street", shown.getTitle());
        assertTrue(shown.getColor() + " after " + left, shown.getColor() < left - 300);
        assertEquals(129, ScreenManager.getCurrentScreen().screenIndex);
    }
}
