package inca.app.gui.map;

import static inca.app.gui.map.CarGuidanceTest.leg;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import inca.app.MainApp;
import inca.positioning.RouteStyle;

import org.junit.Test;

/**
 * A departure from the route into a dead end under car guidance ("Drive here" on a place's
 * details, 140): the new route from the position goes on to the dead end and back, and 129
 * guides it while the car drives in.
 */
public class DeadEndDepartureTest {
    @Test
    public void aDepartureIntoADeadEndGetsARouteThatTurnsThere() throws Exception {
        double[] start = {52.0900, 5.1100};
        double[] corner = {52.0930, 5.1180};                        // departure 1: north along Market Street
        double[] millCorner = {52.0990, 5.1190};                    // departure 2: west into Mill Lane
        double[] inMillLane = {52.09975, 5.1120};                   // 500 m on, Mill Lane's west end is a dead end
        StringBuilder fixes = new StringBuilder();
        for (int i = 0; i < 30; i++) leg(fixes, start, start, 1);
        leg(fixes, start, corner, 15);
        leg(fixes, corner, millCorner, 12);
        leg(fixes, millCorner, inMillLane, 10);
        for (int i = 0; i < 60; i++) leg(fixes, inMillLane, inMillLane, 0);
        MainApp app = CarGuidanceTest.guide(fixes, 52106100, 5131000, "Station Hotel", "Drive here", 129);

        RouteStyle shown = app.navigationEngine.state;
        for (int i = 0; i < 1800 && !"Mill Lane".equals(shown.getTitle()) && testutil.Midlet.screen() == 129; i++) Thread.sleep(100);
        assertEquals(129, testutil.Midlet.screen());
        assertEquals("Mill Lane", shown.getTitle());
        // the car drives on into Mill Lane, on the route asked there
        Thread.sleep(20000);
        assertEquals(129, testutil.Midlet.screen());
        assertEquals("Mill Lane", shown.getTitle());
        assertTrue(app.isNavigating());
        assertTrue(app.navigationEngine.primarySample.waypoint.origin.longitude < 5119000);
    }
}
