package inca.app.gui.map;

import static inca.app.gui.map.CarGuidanceTest.leg;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import inca.app.MainApp;
import inca.positioning.RouteStyle;

import org.junit.Test;

/**
 * Departures from the route under car guidance ("Drive here" on a place's details, 140): each
 * gets a new route from the position, and a car off the road is shown on the off-road map 146.
 */
public class RouteDeparturesTest {
    @Test
    public void everyDepartureFromTheRouteGetsANewRoute_offTheRoadTheOffRoadMap() throws Exception {
        double[] start = {52.0900, 5.1100};
        double[] corner = {52.0930, 5.1180};                        // the route goes on along Harbour Road
        double[] onMarketStreet = {52.1020, 5.1195};                // departure 1: north along Market Street
        double[] onCanalWalk = {52.1030, 5.1288};                   // departure 2: a jump to Canal Walk
        double[] north = {52.1045, 5.1294};
        double[] offTheRoad = {52.1042, 5.1305};                    // 80 m east of Canal Walk
        StringBuilder fixes = new StringBuilder();
        for (int i = 0; i < 30; i++) leg(fixes, start, start, 1);
        leg(fixes, start, corner, 15);
        leg(fixes, corner, onMarketStreet, 10);
        leg(fixes, onCanalWalk, north, 5);
        leg(fixes, north, offTheRoad, 15);
        for (int i = 0; i < 90; i++) leg(fixes, offTheRoad, offTheRoad, 0);
        MainApp app = CarGuidanceTest.guide(fixes, 52106100, 5131000, "Station Hotel", "Drive here", 129);

        // each departure is guided on a new route along the street the car took
        RouteStyle shown = app.navigationEngine.state;
        for (String street : new String[] {"Market Street", "Canal Walk"}) {
            for (int i = 0; i < 1500 && !street.equals(shown.getTitle()) && testutil.Midlet.screen() == 129; i++) Thread.sleep(100);
            assertEquals(129, testutil.Midlet.screen());
            assertEquals(street, shown.getTitle());
            if (street.equals("Market Street")) {                   // the first route asked there is guided
                assertTrue(app.navigationEngine.primarySample.waypoint.origin.latitude < 52094000);
            }
        }
        // off the road: a new route from the position, and the off-road map while the car stays there
        for (int i = 0; i < 600 && testutil.Midlet.screen() != 146 && testutil.Midlet.screen() != 101; i++) Thread.sleep(100);
        assertEquals(146, testutil.Midlet.screen());
        Thread.sleep(3000);
        assertEquals(146, testutil.Midlet.screen());
        assertTrue(app.navigationEngine.primarySample.waypoint.origin.longitude > 5130000);
    }
}
