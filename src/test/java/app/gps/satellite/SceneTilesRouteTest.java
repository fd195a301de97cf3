package app.gps.satellite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import app.traffic.TimingState;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import org.junit.Test;
import server.route.RoutePlanner;

/** The stand-in server's route reply read into the route graph, as SessionController feeds it. */
public class SceneTilesRouteTest {

    static final int[] A = {52090000, 5110000};   // west end of Harbour Road
    static final int[] B = {52107000, 5140000};   // east end of Station Avenue

    /** The graph of the route from A to B, read from the reply's chunks 5 and 6. */
    public static SceneTiles routeGraph(RoutePlanner planner) throws IOException {
        SceneTiles graph = new SceneTiles();
        graph.setFlag(15000, true);
        for (RoutePlanner.Record r : planner.route(A[0], A[1], B[0], B[1])) {
            if (r.code == 5) assertEquals(1, graph.readInto(1, r.data));
            if (r.code == 6) assertEquals(1, graph.readInto(2, r.data));
        }
        return graph;
    }

    public static RoutePlanner planner() throws IOException {
        try (FileInputStream in = new FileInputStream("stubs/server/route/streets.txt")) {
            return new RoutePlanner(in);
        }
    }

    @Test
    public void routeFollowsTheStreetsWithItsLengthLeft() throws IOException {
        RoutePlanner planner = planner();
        SceneTiles graph = routeGraph(planner);
        int[] path = planner.shortestPath(A[0], A[1], B[0], B[1]);

        // From the start edge, each edge names the next one on the route and the distance left.
        List<String> streets = new ArrayList<>();
        TimingState edge = new TimingState();
        int left = planner.length(path);
        int id = graph.getIndex();
        for (int i = 0; i < path.length; i++) {
            assertEquals(path[i], id);
            assertEquals(1, graph.saveState(id, edge));
            assertEquals(left, edge.speed);
            if (streets.isEmpty() || !streets.get(streets.size() - 1).equals(planner.streetOf(id))) {
                streets.add(planner.streetOf(id));
            }
            left -= planner.length(new int[] {id});
            id = edge.mode;
        }
        assertEquals(0, id);
        assertTrue(planner.length(path) > 3000 && planner.length(path) < 3300);
        assertEquals(Arrays.asList("Harbour Road", "Canal Walk", "Station Avenue"), streets);
    }
}
