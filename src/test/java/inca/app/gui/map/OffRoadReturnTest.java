package inca.app.gui.map;

import static inca.app.gui.map.CarGuidanceTest.leg;
import static org.junit.Assert.assertEquals;

import inca.app.MainApp;

import org.junit.Test;

/**
 * A car under guidance ("Drive here" on a place's details, 140) that leaves the road across open
 * ground is shown on the off-road map 146, and is guided again on 129 once back on the road.
 */
public class OffRoadReturnTest {
    @Test
    public void aCarBackOnTheRoadFromOffTheRoadIsGuidedAgain() throws Exception {
        double[] start = {52.0900, 5.1100};
        double[] onHarbourRoad = {52.0915, 5.1140};
        double[][] openGround = {{52.0880, 5.1160}, {52.0870, 5.1200}, {52.0900, 5.1200}};
        double[] corner = {52.0930, 5.1180};                        // Harbour Road and Market Street
        double[] east = {52.0960, 5.1260};                          // on along Harbour Road, the route's road
        StringBuilder fixes = new StringBuilder();
        for (int i = 0; i < 30; i++) leg(fixes, start, start, 1);
        leg(fixes, start, onHarbourRoad, 12);
        double[] at = onHarbourRoad;
        for (double[] next : openGround) {
            leg(fixes, at, next, 12);
            at = next;
        }
        leg(fixes, at, corner, 12);
        leg(fixes, corner, east, 12);
        for (int i = 0; i < 60; i++) leg(fixes, east, east, 0);
        MainApp app = CarGuidanceTest.guide(fixes, 52106100, 5131000, "Station Hotel", "Drive here", 129);

        for (int i = 0; i < 900 && testutil.Midlet.screen() != 146; i++) Thread.sleep(100);
        assertEquals(146, testutil.Midlet.screen());
        // back on Harbour Road: guided on 129 along it (the guidance not ended with "blocked", 101)
        for (int i = 0; i < 1500 && testutil.Midlet.screen() == 146; i++) Thread.sleep(100);
        Thread.sleep(5000);
        assertEquals(129, testutil.Midlet.screen());
        assertEquals("Harbour Road", app.navigationEngine.state.getTitle());
    }
}
