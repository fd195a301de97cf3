package app.gps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import app.data.PositionFix;
import app.gps.satellite.SceneTiles;
import app.gps.satellite.SceneTilesRouteTest;
import app.map.util.RouteGuide;
import org.junit.Test;

/** The demo drive: simulated fixes along the stand-in server's route. */
public class RouteTrackerTest {

    @Test
    public void demoDriveMovesAlongTheRoute() throws Exception {
        SceneTiles graph = SceneTilesRouteTest.routeGraph();
        RouteGuide guide = SceneTilesRouteTest.routeGuide(graph);
        RouteTracker demo = new RouteTracker(graph, guide);
        assertTrue(demo.start2());

        // Polled once a second as the position engine does, the car speeds up north-east along
        // Harbour Road from A.
        PositionFix start = new PositionFix();
        demo.compareFix(start);
        assertEquals(52090000, start.latitude, 10);
        assertEquals(5110000, start.longitude, 10);
        PositionFix last = start;
        for (int i = 0; i < 3; i++) {
            Thread.sleep(1000);
            PositionFix fix = new PositionFix();
            demo.compareFix(fix);
            assertEquals(1, fix.fixAge);
            assertEquals(3, fix.source);                // demo
            assertEquals(58, fix.heading);
            assertTrue(fix.latitude >= last.latitude && fix.longitude >= last.longitude);
            last = fix;
        }
        assertTrue(last.latitude > start.latitude + 50 && last.longitude > start.longitude + 150);
    }
}
