package app.gps.satellite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import app.data.PositionFix;
import app.map.util.RouteGuide;
import app.place.Place;
import app.traffic.Route;
import app.traffic.TimingState;
import inca.positioning.OutgoingMessage;
import inca.positioning.SendOptions;
import inca.positioning.Waypoint;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import org.junit.Test;
import server.StandInServer;
import server.route.RoutePlanner;

/** A route asked of the stand-in server, read into the route graph as SessionController feeds it. */
public class SceneTilesRouteTest {

    static final int[] A = {52090000, 5110000};   // west end of Harbour Road
    static final int[] B = {52107000, 5140000};   // east end of Station Avenue

    /** A route guide over the graph, set up as RouteState sets it up for a new route. */
    public static RouteGuide routeGuide(SceneTiles graph) {
        RouteGuide guide = new RouteGuide();
        guide.setLocator(graph);
        guide.updateFromLocator();
        return guide;
    }

    /**
     * The graph of the route from A to B: the route request (type 4) as the app writes it, asked
     * of the stand-in server over HTTP, and the reply's chunks 5 and 6 read as SessionController
     * reads them.
     */
    public static SceneTiles routeGraph() throws IOException {
        OutgoingMessage request = new OutgoingMessage();
        request.fileEntry = new Waypoint((byte) 0, place(A), place(B), new SendOptions(), false, (byte) 0, "A-B");
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(body);
        // request header as app.network.NetworkRequest writes it: version, no session, type,
        // chunks received, retry, flags, no compression, no statistics
        out.writeByte(4);
        out.writeInt(-1);
        out.writeByte(request.getType());
        out.writeInt(0);
        out.writeBoolean(false);
        out.writeByte(request.getFlags());
        out.writeBoolean(false);
        out.writeByte(0);
        request.write(out);

        StandInServer server = new StandInServer(0, null);
        server.start();
        SceneTiles graph = new SceneTiles();
        graph.setFlag(15000, true);
        try {
            HttpURLConnection http = (HttpURLConnection) new URL("http://127.0.0.1:" + server.port() + "/?sid=FF").openConnection();
            http.setRequestMethod("POST");
            http.setDoOutput(true);
            http.getOutputStream().write(body.toByteArray());
            DataInputStream in = new DataInputStream(http.getInputStream());
            in.readByte();
            in.readInt();
            for (int type = -1; type != 1; ) {
                in.readByte();
                type = in.readByte();
                byte[] data = new byte[in.readInt()];
                in.readFully(data);
                assertTrue("error chunk", type != 0);
                if (type == 5) assertEquals(1, graph.readInto(1, data));
                if (type == 6) assertEquals(1, graph.readInto(2, data));
            }
        } finally {
            server.stop();
        }
        return graph;
    }

    private static Place place(int[] latLon) {
        PositionFix fix = new PositionFix();
        fix.latitude = latLon[0];
        fix.longitude = latLon[1];
        return new Place(fix);
    }

    private static RoutePlanner planner() throws IOException {
        try (FileInputStream in = new FileInputStream("stubs/server/route/streets.txt")) {
            return new RoutePlanner(in);
        }
    }

    @Test
    public void routeFollowsTheNamedStreetsWithItsLengthLeft() throws IOException {
        RoutePlanner planner = planner();
        SceneTiles graph = routeGraph();
        int[] path = planner.shortestPath(A[0], A[1], B[0], B[1]);

        // From the start edge, each edge names the next one on the route and the distance left.
        List<String> streets = new ArrayList<>();
        TimingState edge = new TimingState();
        Route route = new Route();
        int left = planner.length(path);
        int id = graph.getIndex();
        for (int i = 0; i < path.length; i++) {
            assertEquals(path[i], id);
            assertEquals(1, graph.saveState(id, edge));
            assertEquals(left, edge.speed);
            // the street name is the edge's name element (id 1)
            assertEquals(1, graph.findRouteIndex(id, route));
            String street = route.findEntry(1).readName();
            if (streets.isEmpty() || !streets.get(streets.size() - 1).equals(street)) {
                streets.add(street);
            }
            left -= planner.length(new int[] {id});
            id = edge.mode;
        }
        assertEquals(0, id);
        assertTrue(planner.length(path) > 3000 && planner.length(path) < 3300);
        assertEquals(Arrays.asList("Harbour Road", "Canal Walk", "Station Avenue"), streets);
    }
}
