package server.route;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stands in for the route server's request handling: reads the payloads of route request (4),
 * route update (14, with the way around the traffic of world.txt) and cell lookup (19) as the app writes them (inca.positioning.OutgoingMessage,
 * LocationRequest, RouteDataWriter) and gives the reply chunks. The dispatcher sends the chunks
 * in order under their codes; a chunk of code 0 is an error (code byte, text), after which the
 * client reads no more.
 */
public final class RouteService {

    /** Cell positions stay valid this long on the client, seconds. */
    static final int CELL_VALIDITY_S = 300;
    /** A cell position is this rough, metres. */
    static final int CELL_ACCURACY_M = 1000;

    /** An alternative a route update offers stays offered this long, seconds. */
    static final int ALTERNATIVE_VALIDITY_S = 120;
    /** The kind of the alternative around the traffic (the code the app asks for it with). */
    static final int AROUND_TRAFFIC = 1;

    private final RoutePlanner planner;
    /** The routes asked for, by label: origin and destination (lat, lon in microdegrees). */
    private final Map<String, int[]> routes = new ConcurrentHashMap<>();
    /** The alternatives offered by route updates, by route label: from where, to where. */
    private final Map<String, int[]> alternatives = new ConcurrentHashMap<>();

    public RouteService(RoutePlanner planner) {
        this.planner = planner;
    }

    /** Over stubs/server/route/streets.txt under the working directory, else the bundled copy. */
    public static RouteService open() throws IOException {
        java.nio.file.Path local = java.nio.file.Paths.get("stubs", "server", "route", "streets.txt");
        try (java.io.InputStream in = java.nio.file.Files.exists(local)
                ? java.nio.file.Files.newInputStream(local)
                : RouteService.class.getResourceAsStream("/server/route/streets.txt")) {
            if (in == null) {
                throw new IOException("streets.txt not found");
            }
            return new RouteService(new RoutePlanner(in));
        }
    }

    /**
     * Route request (4): label, the navigation type (10, 14 and 16 on foot), error code and code
     * bytes, then (when the error code is 0) origin and destination as Place records and the
     * heading of the position's fix (a car's route starts the way it drives; a walker turns); the
     * rest of the options is not needed here.
     */
    public List<RoutePlanner.Record> route(DataInputStream in) throws IOException {
        String label = in.readUTF();
        int type = in.readByte();
        int errorCode = in.readByte();
        int code = in.readByte();
        if (errorCode != 0) {
            return alternative(label, code);
        }
        int[] origin = readPlace(in);
        int[] dest = readPlace(in);
        int heading = in.readInt();
        boolean onFoot = type == 10 || type == 14 || type == 16;
        routes.put(label, new int[] {origin[0], origin[1], dest[0], dest[1]});
        List<RoutePlanner.Record> out = planner.route(origin[0], origin[1], dest[0], dest[1], onFoot ? -1 : heading, onFoot);
        if (out.isEmpty()) {
            out.add(error(-2, "No route between these places"));
        }
        return out;
    }

    /**
     * Route update (14): route label, edge and offset of the position on it, mode, rate, the
     * route's start and end times and its base. Chunk 32 (flags 0, route flag 0); when the rest of
     * the route from that edge drives over traffic and a faster way around it exists from the
     * position, also chunk 33, the alternative the app offers (TransferSession): how long it stays offered
     * (s), two unused ints, its box in world pixels (min y, max y, min x, max x), its kind (the
     * code the app asks for it with), its length (m) and time (min) from the position, and the
     * delay of its traffic (s; none, it keeps off the traffic), which the app adds to the time
     * shown as it adds the route's own (RouteState.computeTravelTime).
     */
    public List<RoutePlanner.Record> update(DataInputStream in) throws IOException {
        String label = in.readUTF();
        int edge = Math.abs(in.readShort());
        int offset = in.readShort();
        in.readByte();
        in.readByte();
        in.readInt();
        in.readInt();
        in.readInt();
        List<RoutePlanner.Record> out = new ArrayList<>();
        out.add(new RoutePlanner.Record(32, new byte[] {0, 0}));
        int[] route = routes.get(label);
        if (route == null) {
            return out;
        }
        int[] path = planner.shortestPath(route[0], route[1], route[2], route[3]);
        int at = -1;
        for (int i = 0; i < path.length; i++) {
            if (Math.abs(path[i]) == edge) at = i;
        }
        if (at < 0 || !planner.hasTraffic(Arrays.copyOfRange(path, at + 1, path.length))) {
            return out;
        }
        // Both ways measured from the position (offset metres driven on its edge): the rest of its
        // edge and of the route, with its traffic's delays, or the way around, which starts there
        // (the app follows a route from the edge the position is on) and ends, as the route the app
        // then asks for does, at the destination's foot on its last edge; only a faster one is offered.
        int[] here = planner.pointOn(path[at], offset);
        int[] rest = Arrays.copyOfRange(path, at + 1, path.length);
        int[] around = planner.shortestPathAroundTraffic(here[0], here[1], route[2], route[3]);
        if (around.length == 0) {
            return out;
        }
        int edgeLength = planner.length(new int[] {path[at]});
        int edgeSeconds = planner.seconds(new int[] {path[at]});
        int driven = around[0] == path[at] ? offset : around[0] == -path[at] ? edgeLength - offset : 0;
        int last = around[around.length - 1];
        int lastLength = planner.length(new int[] {last});
        int past = lastLength - planner.endOffset(route[2], route[3], last);
        int length = planner.length(around) - driven - past;
        int seconds = planner.seconds(around) - (edgeLength == 0 ? 0 : edgeSeconds * driven / edgeLength)
                - (lastLength == 0 ? 0 : planner.seconds(new int[] {last}) * past / lastLength);
        int restSeconds = planner.seconds(rest) + (edgeLength == 0 ? 0 : edgeSeconds * (edgeLength - offset) / edgeLength);
        if (seconds >= restSeconds) {
            return out;
        }
        alternatives.put(label, new int[] {here[0], here[1], route[2], route[3]});
        int[] box = planner.worldBox(around);
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        DataOutputStream o = new DataOutputStream(b);
        o.writeInt(ALTERNATIVE_VALIDITY_S);
        o.writeInt(0);
        o.writeInt(0);
        for (int v : box) {
            o.writeInt(v);
        }
        o.writeByte(AROUND_TRAFFIC);
        o.writeInt(length);
        o.writeInt((seconds + 59) / 60);
        o.writeInt(0);
        out.add(new RoutePlanner.Record(33, b.toByteArray()));
        return out;
    }

    /** Takes the traffic lines of world.txt: {street, type, point, delay in minutes, text}. */
    public void traffic(List<String[]> lines) {
        for (String[] f : lines) {
            String[] ll = f[2].split(",");
            planner.addTraffic(f[0], (int) Math.round(Double.parseDouble(ll[0]) * 1e6),
                    (int) Math.round(Double.parseDouble(ll[1]) * 1e6), Integer.parseInt(f[1].trim()),
                    Integer.parseInt(f[3].trim()) * 60, f[4]);
        }
    }

    /**
     * A route request with a non-zero error code carries only its header: the app asks for an
     * alternative a route update offered (its label and the kind in the code). The route around
     * the traffic from where it was offered, or an error when none was.
     */
    private List<RoutePlanner.Record> alternative(String label, int code) throws IOException {
        int[] a = alternatives.get(label);
        List<RoutePlanner.Record> out = new ArrayList<>();
        if (code != AROUND_TRAFFIC || a == null) {
            out.add(error(-2, "No such alternative"));
            return out;
        }
        out = planner.routeAroundTraffic(a[0], a[1], a[2], a[3]);
        if (out.isEmpty()) {
            out.add(error(-2, "No route between these places"));
        }
        return out;
    }

    /**
     * Cell lookup (19): cell id, area code, mcc, mnc, home mcc, home mnc. The stand-in has no cell
     * database: a known cell id gives the middle of its streets, roughly (chunk 29: latitude,
     * longitude, accuracy, validity in seconds); an empty one is an error.
     */
    public List<RoutePlanner.Record> cell(DataInputStream in) throws IOException {
        String cellId = in.readUTF();
        for (int i = 0; i < 5; i++) {
            in.readUTF();
        }
        List<RoutePlanner.Record> out = new ArrayList<>();
        if (cellId.length() == 0) {
            out.add(error(-2, "Unknown cell"));
            return out;
        }
        int[] c = planner.centre();
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        DataOutputStream o = new DataOutputStream(b);
        o.writeInt(c[0]);
        o.writeInt(c[1]);
        o.writeInt(CELL_ACCURACY_M);
        o.writeInt(CELL_VALIDITY_S);
        out.add(new RoutePlanner.Record(29, b.toByteArray()));
        return out;
    }

    /** Latitude and longitude (microdegrees) of a Place record (app.place.Place.writeTo). */
    private static int[] readPlace(DataInputStream in) throws IOException {
        in.readByte();
        in.readByte();
        int lat = in.readInt();
        int lon = in.readInt();
        for (int i = 0; i < 6; i++) {
            in.readInt();
        }
        int n = in.readInt();
        for (int i = 0; i < n; i++) {
            in.readUTF();
            in.readUTF();
        }
        return new int[] {lat, lon};
    }

    private static RoutePlanner.Record error(int code, String text) throws IOException {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        DataOutputStream o = new DataOutputStream(b);
        o.writeByte(code);
        o.writeUTF(text);
        return new RoutePlanner.Record(0, b.toByteArray());
    }
}
