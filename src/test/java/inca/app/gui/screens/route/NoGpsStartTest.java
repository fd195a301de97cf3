package inca.app.gui.screens.route;

import static inca.app.gui.screens.route.RouteBrowsingTest.pickOption;
import static inca.app.gui.screens.route.RouteBrowsingTest.detailsUnderTheCursor;
import static inca.app.gui.screens.route.RouteBrowsingTest.waitForScreen;
import static org.junit.Assert.assertEquals;

import inca.app.MainApp;
import inca.app.settings.AppSettings;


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
        inca.app.gui.map.CarGuidanceTest.playFixes(fixes);
        MainApp app = testutil.Midlet.startInNewHome(120000);
        AppSettings.roamingNoticePending = false;
        AppSettings.walkEnabled = true;                             // a granted package, as a test may

        detailsUnderTheCursor();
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
