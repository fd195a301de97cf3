package inca.app.gui.map;

import static inca.app.gui.map.CarGuidanceTest.leg;
import static org.junit.Assert.assertTrue;

import app.screen.AppScreen;
import app.screen.ScreenManager;
import inca.app.MainApp;
import inca.app.settings.AppSettings;

import org.junit.Test;

/**
 * The main map 101 with a fix looks the position's place up (request 10) and shows the address
 * the stand-in answers with, the nearest street of world.txt and its number, in its balloon; a
 * point the map is moved to is looked up for its details (140).
 */
public class PositionAddressUseTest {
    @Test
    public void theMainMapShowsTheAddressOfThePosition() throws Exception {
        double[] here = {52.0950, 5.1233};                          // on Harbour Road
        StringBuilder fixes = new StringBuilder();
        for (int i = 0; i < 120; i++) leg(fixes, here, here, 1);
        CarGuidanceTest.playFixes(fixes);
        MainApp app = testutil.Midlet.start(120000);
        AppSettings.roamingNoticePending = false;
        MapPlaceTest.mapOn(app, 52095000, 5123300);
        String shown = "";
        for (int i = 0; i < 300 && !shown.contains("|Harbour Road 54|"); i++) {
            Thread.sleep(100);
            shown = testutil.Midlet.texts(ScreenManager.getCurrentScreen());
        }
        assertTrue(shown, shown.contains("|Harbour Road 54|"));
        // the map moved off the position by its arrows: '1' shows the point's address (140)
        for (int i = 0; i < 5; i++) {
            testutil.Midlet.keys(AppScreen.keyUp);
            Thread.sleep(150);
        }
        Thread.sleep(1000);
        testutil.Midlet.keys('1');
        for (int i = 0; i < 100 && testutil.Midlet.screen() != 140; i++) Thread.sleep(100);
        shown = testutil.Midlet.texts(ScreenManager.getCurrentScreen());
        assertTrue(shown, shown.contains("|Lindenport|") && !shown.contains("|Harbour Road 54|"));
    }
}
