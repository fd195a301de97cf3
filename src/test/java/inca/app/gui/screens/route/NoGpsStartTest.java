package inca.app.gui.screens.route;

import static inca.app.gui.screens.route.RouteBrowsingTest.pickOption;
import static inca.app.gui.screens.route.RouteBrowsingTest.waitFor;
import static inca.app.gui.screens.route.RouteBrowsingTest.waitForScreen;
import static org.junit.Assert.assertEquals;
import static testutil.Midlet.keys;

import app.screen.ScreenManager;
import inca.app.MainApp;
import inca.app.settings.AppSettings;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;

/**
 * A walk asked before the phone has a position waits on the no-GPS screen 118; the first fixes
 * (on Mill Lane, west of the cafe) take it away and the walk is guided from them on 130.
 */
public class NoGpsStartTest {
    @Test
    public void walkHereWithoutAPositionWaitsOn118_theFirstFixesStartTheWalkFromThemOnThePedestrianScreen() throws Exception {
        StringBuilder fixes = new StringBuilder();
        for (int i = 0; i < 10; i++) fixes.append("-\n");           // 10 s without a position
        for (int i = 0; i < 90; i++) fixes.append("52.099670 5.113000 0 0.0 0 10 10\n");
        File file = File.createTempFile("fixes", ".txt");
        file.deleteOnExit();
        Files.write(file.toPath(), fixes.toString().getBytes("UTF-8"));
        System.setProperty("location.fixes", file.getPath());
        MainApp app = testutil.Midlet.startInNewHome(120000);
        AppSettings.roamingNoticePending = false;
        AppSettings.walkEnabled = true;                             // a granted package, as a test may

        MainApp.runOnUi(() -> {
            ScreenManager.hideOverlay();
            ScreenManager.popToScreen(101, false);
        });
        // '1' opens the details 140 of the place under the map's cursor (the cafe at the start point)
        waitFor("no details of the place under the cursor", () -> {
            keys('1');
            return testutil.Midlet.screen() == 140;
        });
        pickOption("Walk here");
        waitForScreen(118);
        assertEquals(14, app.navigationType);
        // the fixes come: 118 goes, and the walk (type 10 again) starts from them
        for (int i = 0; i < 400 && testutil.Midlet.screen() != 130; i++) Thread.sleep(100);
        assertEquals(130, testutil.Midlet.screen());
        assertEquals(10, app.navigationType);
        assertEquals(52099670, app.locationRepository.origin.latitude, 100);
        assertEquals(5113000, app.locationRepository.origin.longitude, 100);
    }
}
