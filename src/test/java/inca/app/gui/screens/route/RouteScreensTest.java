package inca.app.gui.screens.route;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static testutil.Midlet.keys;

import app.core.Component;
import app.core.ComponentContainer;
import app.core.Scheduler;
import app.core.TextComponent;
import app.data.PositionFix;
import app.map.util.StringPool;
import app.place.Place;
import app.screen.AppScreen;
import app.screen.ScreenManager;
import app.textfield.TextArea;
import inca.app.MainApp;
import inca.app.gui.map.MapAction;
import inca.app.settings.AppSettings;
import inca.positioning.RouteState;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Routes planned by keys from the main map, with the phone's GPS (the JSR-179 stand-in) at the
 * Harbour Fish Restaurant: a place's screen (116), the route's start (141), the summary (123)
 * and the route's screen (130).
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class RouteScreensTest {
    private static MainApp app;

    @BeforeClass
    public static void start() throws Exception {
        List<String> fixes = new ArrayList<>();
        for (int i = 0; i < 600; i++) fixes.add("52.0931 5.1182");
        File file = File.createTempFile("fixes", ".txt");
        file.deleteOnExit();
        Files.write(file.toPath(), fixes);
        System.setProperty("location.fixes", file.getPath());
        app = testutil.Midlet.startInNewHome(120000);
        AppSettings.roamingNoticePending = false;
    }

    private static void waitFor(String what, Callable<Boolean> done) throws Exception {
        long end = System.currentTimeMillis() + 15000;
        while (!done.call()) {
            assertTrue(what, System.currentTimeMillis() < end);
            Thread.sleep(50);
        }
    }

    private static int screen() {
        AppScreen shown = ScreenManager.getCurrentScreen();
        return shown == null ? -1 : shown.screenIndex;
    }

    /** The text of the dialog over the screen, or null. */
    private static String dialogText() {
        if (!ScreenManager.hasOverlay()) return null;
        final String[] text = new String[1];
        MainApp.runOnUi(() -> text[0] = findText((Component) ScreenManager.getOverlay()));
        return text[0];
    }

    private static String findText(Component c) {
        if (c instanceof TextArea) return ((TextComponent) c).getText();
        if (c instanceof ComponentContainer) {
            ComponentContainer k = (ComponentContainer) c;
            for (int i = 0; i < k.getComponentCount(); i++) {
                String t = findText(k.getComponent(i));
                if (t != null) return t;
            }
        }
        return null;
    }

    /** The main map on a point, its place screen (116) by fire, the route's start (141) by '0' and fire. */
    private static void startScreenOf(int lat, int lon) throws Exception {
        Place place = new Place((byte) 11);
        place.latitude = lat;
        place.longitude = lon;
        place.packLocation();
        MainApp.runOnUi(() -> {
            ScreenManager.hideOverlay();
            app.finishScreens();
            app.runMapAction(new MapAction(place, 2, (byte) 1));
        });
        waitFor("no fix", () -> app.hasGpsFix());
        waitFor("the place is not under the cursor", () -> {
            Place focused = app.getMapController().pickPoint(true);
            return focused != null && focused.latitude == lat && focused.longitude == lon;
        });
        Thread.sleep(1000);
        keys(AppScreen.keyFire);
        waitFor("the place did not open", () -> screen() == 116);
        keys('0');
        Thread.sleep(1000);
        keys(AppScreen.keyFire);
        waitFor("the route's start screen did not open", () -> screen() == 141);
        Thread.sleep(1000);
    }

    /**
     * To the Canal Museum: on 141 My position (the first entry) starts from the fix and opens the
     * summary, whose car route comes from the stand-in with its length and its time, and shows on
     * 130 with the first instruction. On the route's area the screen offers the guidance (text
     * 149), whose Yes starts it from the position.
     */
    @Test
    public void bCarRouteFromMyPositionThroughTheSummary() throws Exception {
        startScreenOf(52101100, 5128100);
        keys(AppScreen.keyFire);
        waitFor("the summary did not open", () -> screen() == 123);
        assertEquals(52093100, app.locationRepository.origin.latitude);
        assertEquals("Canal Museum", app.locationRepository.destination.getName());
        Thread.sleep(1000);
        keys(AppScreen.keyDown, AppScreen.keyFire);      // Car route
        waitFor("the route did not show", () -> screen() == 130 && app.navigationEngine.primarySample.getTotalLength() > 0);
        RouteState route = app.navigationEngine.primarySample;
        // Harbour Road (14 m/s) and Canal Walk (8 m/s)
        int length = route.getTotalLength();
        assertTrue("length " + length, length > 1150 && length < 1300);
        assertTrue("time " + route.getRemainingTime(), route.getRemainingTime() > length / 14 + 20);
        waitFor("no instruction", () -> {
            String t = findText((Component) ScreenManager.getCurrentScreen().getScrollable(false));
            return t != null && t.indexOf("on Harbour Road, turn left") > 0;
        });
        waitFor("no offer of guidance", () -> StringPool.getString(149).equals(dialogText()));
        keys(Scheduler.KEY_RIGHT_SOFT);
        waitFor("the guidance did not start", () -> app.navigationType == 11 && !ScreenManager.hasOverlay());
        MainApp.runOnUi(() -> app.stopNavigation(true));
    }

    /**
     * On 141, a start picked on the map (133) where the destination is, and My position when the
     * destination is where the position is, are refused with text 307; a start elsewhere opens
     * the summary.
     */
    @Test
    public void aStartAtTheDestinationIsRefused() throws Exception {
        startScreenOf(52093100, 5118200);       // Harbour Fish Restaurant, where the position is
        assertEquals("Harbour Fish Restaurant", app.locationRepository.destination.getName());
        keys(AppScreen.keyFire);                // My position
        waitFor("My position was not refused", () -> StringPool.getString(307).equals(dialogText()));
        assertEquals(141, screen());
        keys(Scheduler.KEY_RIGHT_SOFT);
        waitFor("the dialog stayed", () -> !ScreenManager.hasOverlay());
        Thread.sleep(1000);
        keys(AppScreen.keyDown, AppScreen.keyDown, AppScreen.keyDown, AppScreen.keyFire);
        waitFor("the start's map did not open", () -> screen() == 133);
        Thread.sleep(1000);
        keys(AppScreen.keyFire);                // the destination's point
        waitFor("the destination as start was not refused", () -> StringPool.getString(307).equals(dialogText()));
        keys(Scheduler.KEY_RIGHT_SOFT);
        waitFor("the dialog stayed", () -> !ScreenManager.hasOverlay());
        Thread.sleep(1000);
        keys(AppScreen.keyUp, AppScreen.keyUp, AppScreen.keyFire);
        waitFor("the summary did not open", () -> screen() == 123);
        assertTrue(app.locationRepository.origin.latitude > 52093100);
    }

    /**
     * The summary's demo of the label (the mixed package's, granted as a test may) is guided on
     * the screen by itself: the position moves along the route to the Canal Museum, while the
     * phone's GPS stands at the Harbour Fish Restaurant.
     */
    private static void demoMovesOn(String label, int guidance) throws Exception {
        startScreenOf(52101100, 5128100);
        keys(AppScreen.keyFire);                // My position
        waitFor("the summary did not open", () -> screen() == 123);
        Thread.sleep(1000);
        AppSettings.mixedEnabled = true;
        RouteBrowsingTest.pickOption(label);
        waitFor("the demo did not start", () -> screen() == guidance && app.gpsReceiver.isDemoMode());
        PositionFix fix = app.gpsReceiver.getLatestFix();
        int lat = fix.latitude, lon = fix.longitude;
        waitFor("the demo stood at " + lat + "," + lon, () -> {
            PositionFix now = app.gpsReceiver.getLatestFix();
            return Math.abs(now.latitude - lat) + Math.abs(now.longitude - lon) > 150;
        });
        assertEquals(guidance, screen());
        MainApp.runOnUi(() -> app.stopNavigation(true));
    }

    /** "Demo drive" on the car screen 129, "Demo walk" on the pedestrian screen 130. */
    @Test
    public void cTheSummarysDemosMoveAlongTheRoute() throws Exception {
        demoMovesOn(StringPool.getString(55), 129);
        demoMovesOn(StringPool.getString(54), 130);
    }
}
