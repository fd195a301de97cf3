package app.nav;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import app.data.PositionFix;
import app.gps.satellite.SceneTiles;
import app.gps.satellite.SceneTilesRouteTest;
import app.map.util.RouteGuide;
import app.model.ScanState;
import org.junit.Test;

/** Map matching of fixes onto the route graph of the stand-in server's route from A to B. */
public class RouteGuidanceTest {

    private long time = 36000000L;

    /** Guidance over the route, started as SessionController starts it for a new route. */
    public static RouteGuidance startedOver(SceneTiles graph, RouteGuide guide) {
        RouteGuidance guidance = new RouteGuidance();
        guidance.attach(graph, guide);
        guidance.start();
        guidance.configure(Integer.MIN_VALUE, Integer.MIN_VALUE, 0, 0, 0, false, false);
        return guidance;
    }

    private ScanState feed(RouteGuidance guidance, double lat, double lon) {
        PositionFix fix = new PositionFix();
        fix.latitude = (int) Math.round(lat * 1e6);
        fix.longitude = (int) Math.round(lon * 1e6);
        fix.fixAge = 1;
        fix.accuracy = 10;
        fix.heading = Integer.MIN_VALUE;
        fix.fixQuality = 100;
        fix.altitude = 9;
        fix.timestamp = time;
        fix.speedAccuracy = (int) time;
        time += 10000;
        ScanState state = new ScanState();
        guidance.score(fix, new PositionFix(), state);
        return state;
    }

    @Test
    public void fixesAlongTheRouteAdvanceAndAFixAwayIsOffRoute() throws Exception {
        SceneTiles graph = SceneTilesRouteTest.routeGraph();
        RouteGuidance guidance = startedOver(graph, SceneTilesRouteTest.routeGuide(graph));

        // Along Harbour Road, then up Canal Walk: on the road (kind 1 or 4), the offset on the
        // edge and the edge itself move on, and the distance left to B shrinks.
        double[][] along = {
            {52.0900, 5.1100}, {52.0910, 5.1127}, {52.0920, 5.1153}, {52.0930, 5.1180},
            {52.0940, 5.1207}, {52.0950, 5.1233}, {52.0960, 5.1260}, {52.0975, 5.1266},
            {52.0990, 5.1272}, {52.1005, 5.1278}};
        int lastLeft = Integer.MAX_VALUE;
        int lastEdge = 0;
        for (double[] p : along) {
            ScanState s = feed(guidance, p[0], p[1]);
            assertTrue("kind " + s.kind, s.kind == 1 || s.kind == 4);
            assertTrue(s.signal <= lastLeft);
            lastLeft = s.signal;
            lastEdge = s.count;
        }
        assertEquals(8, lastEdge);                  // Canal Walk's first edge
        assertTrue(lastLeft < 1500);

        // Half a kilometre west of the route, on Mill Lane: no road of the route is matched.
        ScanState away = feed(guidance, 52.1005, 5.1150);
        assertTrue("kind " + away.kind, away.kind != 1 && away.kind != 4);
    }
}
