package inca.app.gui.map;

import static inca.app.gui.map.CarGuidanceTest.leg;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import app.screen.ScreenManager;
import inca.app.MainApp;

import org.junit.Test;

/**
 * The main map's search of the position's address (BaseMapScreen.advanceState): after a car's
 * arrival the main map 101 keeps the arrival message (pending) while the fixes go on.
 */
public class AddressLookupUseTest {
    @Test
    public void afterTheArrivalTheMainMapKeepsItsMessage() throws Exception {
        double[] start = {52.0900, 5.1100};
        double[] corner = {52.0930, 5.1180};
        double[] end = {52.0991, 5.1191};
        StringBuilder fixes = new StringBuilder();
        for (int i = 0; i < 15; i++) leg(fixes, start, start, 1);
        leg(fixes, start, corner, 30);
        leg(fixes, corner, end, 30);
        for (int i = 0; i < 90; i++) leg(fixes, end, end, 1);
        MainApp app = CarGuidanceTest.guide(fixes, 52099100, 5119100, "Market Corner Cafe", "Drive here", 129);
        for (int i = 0; i < 1200 && (testutil.Midlet.screen() == 129 || testutil.Midlet.screen() == 0); i++) Thread.sleep(100);
        assertEquals(101, testutil.Midlet.screen());
        Thread.sleep(5000);
        assertTrue(testutil.Midlet.texts(ScreenManager.getCurrentScreen()).startsWith("Your destination is on the right|"));
    }
}
