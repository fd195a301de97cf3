package inca.app.gui.map;

import static inca.app.gui.map.CarGuidanceTest.leg;
import static org.junit.Assert.assertEquals;

import inca.app.MainApp;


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
        double[] beforeEnd = {52.09875, 5.11895};                   // 40 m before the end
        double[] end = {52.0991, 5.1191};                           // the cafe, where its route ends
        StringBuilder fixes = new StringBuilder();
        for (int i = 0; i < 15; i++) leg(fixes, start, start, 1);    // standing while the place is chosen
        leg(fixes, start, corner, 30);
        leg(fixes, corner, beforeEnd, 30);
        leg(fixes, beforeEnd, end, 45);                             // the last 20 m between two fixes
        for (int i = 0; i < 60; i++) leg(fixes, end, end, 1);
        MainApp app = CarGuidanceTest.guide(fixes, 52099100, 5119100, "Market Corner Cafe", "Drive here", 129);

        for (int i = 0; i < 1200 && (testutil.Midlet.screen() == 129 || testutil.Midlet.screen() == 0); i++) Thread.sleep(100);
        assertEquals(101, testutil.Midlet.screen());
        assertEquals("Your destination is on the right", app.lastMessage);
        assertEquals("your destination", app.navigationEngine.state.getCaption());
    }
}
