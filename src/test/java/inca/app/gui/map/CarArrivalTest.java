package inca.app.gui.map;

import static inca.app.gui.map.CarGuidanceTest.leg;
import static inca.app.gui.map.MapPlaceTest.pickOption;
import static org.junit.Assert.assertEquals;
import static testutil.Midlet.keys;

import app.place.Place;
import app.screen.MainMenu;
import app.screen.ScreenManager;
import inca.app.MainApp;
import inca.app.settings.AppSettings;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;

/**
 * Arrival as the program reaches it: car guidance 129 to the Market Corner Cafe ("Drive here" on
 * its details), along Harbour Road and Market Street to the route's end, where the route's
 * destination step ends the guidance (NavigationController.onTick): the main map 101 with the
 * side of the street the destination is on.
 */
public class CarArrivalTest {
    @Test
    public void carGuidanceThatReachesTheRoutesEndAnnouncesTheArrivalOnTheMainMap() throws Exception {
        double[] start = {52.0900, 5.1100};
        double[] corner = {52.0930, 5.1180};
        double[] nearEnd = {52.098911, 5.118985};                   // 10 m before the end: within the destination step
        double[] end = {52.0990, 5.1190};
        StringBuilder fixes = new StringBuilder();
        for (int i = 0; i < 30; i++) leg(fixes, start, start, 1);    // standing while the place is chosen
        leg(fixes, start, corner, 30);
        leg(fixes, corner, nearEnd, 30);
        leg(fixes, nearEnd, end, 30);
        for (int i = 0; i < 60; i++) leg(fixes, end, end, 1);
        File file = File.createTempFile("fixes", ".txt");
        file.deleteOnExit();
        Files.write(file.toPath(), fixes.toString().getBytes("UTF-8"));
        System.setProperty("location.fixes", file.getPath());
        MainApp app = testutil.Midlet.start(120000);
        AppSettings.roamingNoticePending = false;

        MapCanvas map = MapPlaceTest.mapOn(app, 52099100, 5119100);
        Place focused = null;
        for (int i = 0; i < 50 && ((focused = map.pickPoint(true)) == null || !"Market Corner Cafe".equals(focused.getName())); i++) {
            Thread.sleep(100);
        }
        assertEquals("Market Corner Cafe", focused.getName());
        for (int i = 0; i < 100 && app.navigationEngine.getLastFix() == null; i++) Thread.sleep(100);
        AppSettings.driveEnabled = true;                            // a granted package, as a test may
        keys('1');
        for (int i = 0; i < 50 && testutil.Midlet.screen() != 140; i++) Thread.sleep(100);
        pickOption((MainMenu) ScreenManager.getCurrentScreen(), c -> c.getLabel().equals("Drive here"));
        for (int i = 0; i < 200 && testutil.Midlet.screen() != 129; i++) Thread.sleep(100);
        assertEquals(129, testutil.Midlet.screen());

        for (int i = 0; i < 1200 && testutil.Midlet.screen() == 129; i++) Thread.sleep(100);
        assertEquals(101, testutil.Midlet.screen());
        assertEquals("Your destination is on the right", app.lastMessage);
        assertEquals("your destination", app.navigationEngine.state.getCaption());
    }
}
