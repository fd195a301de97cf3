package inca.app.gui.map;

import static inca.app.gui.map.CarGuidanceTest.leg;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import app.screen.ScreenManager;
import inca.app.MainApp;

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
        MainApp app = CarGuidanceTest.guide(fixes, 52100800, 5113000, "Mill Pizza", "Walk here", 130);
        assertEquals(10, app.navigationType);

        for (int i = 0; i < 600 && metres() < 0; i++) Thread.sleep(100);
        int left = metres();
        assertTrue(testutil.Midlet.texts(ScreenManager.getCurrentScreen()), left > 0);
        for (int i = 0; i < 600 && metres() > left - 150; i++) Thread.sleep(100);
        assertTrue(metres() + " after " + left, metres() > 0 && metres() <= left - 150);
        assertEquals(130, testutil.Midlet.screen());
    }
}
