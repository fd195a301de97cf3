package inca.app.gui.map;

import static inca.app.gui.map.CarGuidanceTest.leg;
import static inca.app.gui.map.MapPlaceTest.pickOption;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static testutil.Midlet.keys;

import app.place.Place;
import app.screen.MainMenu;
import app.screen.ScreenManager;
import inca.app.MainApp;
import inca.app.settings.AppSettings;

import java.io.File;
import java.nio.file.Files;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;

/**
 * Walking guidance as the program reaches it: from the start with the phone's GPS at the Market
 * Corner Cafe, Mill Pizza opened by '1' on the main map (details 140) and its "Walk here" chosen,
 * the pedestrian screen 130 guides, and its instruction's distance shrinks as the fixes walk
 * west along Mill Lane.
 */
public class WalkGuidanceTest {
    /** The metres of the instruction that the screen shows, -1 before it shows one. */
    static int metres() {
        Matcher m = Pattern.compile("In (\\d+) ?m").matcher(testutil.Midlet.texts(ScreenManager.getCurrentScreen()));
        return m.find() ? Integer.parseInt(m.group(1)) : -1;
    }

    @Test
    public void walkHereFromThePlaceDetailsOpensThePedestrianScreenWhoseInstructionFollowsTheFixes() throws Exception {
        double[] cafe = {52.0991, 5.1191};
        double[] westOnMillLane = {52.09967, 5.11300};
        StringBuilder fixes = new StringBuilder();
        for (int i = 0; i < 15; i++) leg(fixes, cafe, cafe, 1);      // standing while the place is chosen
        leg(fixes, cafe, westOnMillLane, 8);
        for (int i = 0; i < 60; i++) leg(fixes, westOnMillLane, westOnMillLane, 1);
        File file = File.createTempFile("fixes", ".txt");
        file.deleteOnExit();
        Files.write(file.toPath(), fixes.toString().getBytes("UTF-8"));
        System.setProperty("location.fixes", file.getPath());
        MainApp app = testutil.Midlet.start(120000);
        AppSettings.roamingNoticePending = false;

        MapCanvas map = MapPlaceTest.mapOn(app, 52100800, 5113000);
        Place focused = null;
        for (int i = 0; i < 50 && ((focused = map.pickPoint(true)) == null || !"Mill Pizza".equals(focused.getName())); i++) {
            Thread.sleep(100);
        }
        assertEquals("Mill Pizza", focused.getName());
        for (int i = 0; i < 100 && app.navigationEngine.getLastFix() == null; i++) Thread.sleep(100);
        AppSettings.walkEnabled = true;                             // a granted package, as a test may
        keys('1');
        for (int i = 0; i < 50 && testutil.Midlet.screen() != 140; i++) Thread.sleep(100);
        pickOption((MainMenu) ScreenManager.getCurrentScreen(), c -> c.getLabel().equals("Walk here"));
        assertEquals(10, app.navigationType);
        for (int i = 0; i < 200 && testutil.Midlet.screen() != 130; i++) Thread.sleep(100);
        assertEquals(130, testutil.Midlet.screen());

        for (int i = 0; i < 600 && metres() < 0; i++) Thread.sleep(100);
        int left = metres();
        assertTrue(testutil.Midlet.texts(ScreenManager.getCurrentScreen()), left > 0);
        for (int i = 0; i < 600 && metres() > left - 150; i++) Thread.sleep(100);
        assertTrue(metres() + " after " + left, metres() > 0 && metres() <= left - 150);
        assertEquals(130, testutil.Midlet.screen());
    }
}
