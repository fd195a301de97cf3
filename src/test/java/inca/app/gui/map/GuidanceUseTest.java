package inca.app.gui.map;

import static inca.app.gui.map.CarGuidanceTest.leg;
import static inca.app.gui.map.MapPlaceTest.pickOption;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static testutil.Midlet.keys;

import app.core.Command2;
import app.core.event.ActionEvent;
import app.place.Place;
import app.screen.AppScreen;
import app.screen.MainMenu;
import app.screen.ScreenManager;
import inca.app.MainApp;
import inca.app.gui.screens.search.SearchScreen;
import inca.app.settings.AppSettings;

import org.junit.Test;

/**
 * Car guidance as a driver uses it, through "Drive here" on a place's details (140): the route
 * overview 124 from the guidance's options.
 */
public class GuidanceUseTest {
    @Test
    public void theRouteOverviewShowsTheRouteAndItsCloseReturnsToTheGuidance() throws Exception {
        double[] start = {52.0900, 5.1100};
        double[] corner = {52.0930, 5.1180};
        StringBuilder fixes = new StringBuilder();
        for (int i = 0; i < 40; i++) leg(fixes, start, start, 1);
        leg(fixes, start, corner, 5);
        for (int i = 0; i < 60; i++) leg(fixes, corner, corner, 1);
        CarGuidanceTest.playFixes(fixes);
        MainApp app = testutil.Midlet.start(120000);
        AppSettings.roamingNoticePending = false;
        AppSettings.driveEnabled = true;
        for (int i = 0; i < 100 && app.navigationEngine.getLastFix() == null; i++) Thread.sleep(100);
        // the museum searched for (the curtain's Navigate, 1014), its details (140), "Drive here"
        MainApp.runOnUi(() -> ScreenManager.getCurrentScreen().onAction(new ActionEvent(new Command2("", 1014))));
        SearchScreen search = (SearchScreen) ScreenManager.getCurrentScreen();
        for (int[] letter : new int[][] {{'6'}, {'8', '8'}, {'7', '7', '7', '7'}, {'3', '3'}, {'8', '8'}, {'6'}}) {
            keys(letter);
            Thread.sleep(700);
        }
        MainApp.runOnUi(() -> search.onAction(new ActionEvent(new Command2("", 1201))));
        for (int i = 0; i < 150 && search.getResultCount() == 0; i++) Thread.sleep(100);
        keys(AppScreen.keyDown, AppScreen.keyFire);
        for (int i = 0; i < 50 && testutil.Midlet.screen() != 140; i++) Thread.sleep(100);
        pickOption((MainMenu) ScreenManager.getCurrentScreen(), c -> c.getLabel().equals("Drive here"));
        for (int i = 0; i < 300 && testutil.Midlet.screen() != 129; i++) Thread.sleep(100);
        assertEquals(129, testutil.Midlet.screen());

        pickOption((MainMenu) ScreenManager.getCurrentScreen(), c -> c.getLabel().equals("Route overview"));
        for (int i = 0; i < 50 && testutil.Midlet.screen() != 124; i++) Thread.sleep(100);
        assertEquals(124, testutil.Midlet.screen());
        Thread.sleep(1000);
        Place centre = app.getMapCenter(false);                     // between the position and the museum
        assertTrue(centre.latitude + "," + centre.longitude, centre.latitude > 52090000 && centre.latitude < 52101100
                && centre.longitude > 5110000 && centre.longitude < 5128100);

        keys(-6);                                                   // Close
        for (int i = 0; i < 50 && testutil.Midlet.screen() != 129; i++) Thread.sleep(100);
        assertEquals(129, testutil.Midlet.screen());
        assertTrue(app.isNavigating());
    }
}
