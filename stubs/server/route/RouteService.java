package server.route;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Stands in for the route server's request handling: reads the payloads of route request (4),
 * route update (14) and cell lookup (19) as the app writes them (inca.positioning.OutgoingMessage,
 * LocationRequest, RouteDataWriter) and gives the reply chunks. The dispatcher sends the chunks
 * in order under their codes; a chunk of code 0 is an error (code byte, text), after which the
 * client reads no more.
 */
public final class RouteService {

    /** Cell positions stay valid this long on the client, seconds. */
    static final int CELL_VALIDITY_S = 300;
    /** A cell position is this rough, metres. */
    static final int CELL_ACCURACY_M = 1000;

    private final RoutePlanner planner;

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
     * Route request (4): label, the navigation type (10 and 14 on foot), error code and code
     * bytes, then (when the error code is 0) origin and destination as Place records; the rest
     * of the options is not needed here.
     */
    public List<RoutePlanner.Record> route(DataInputStream in) throws IOException {
        in.readUTF();
        int type = in.readByte();
        int errorCode = in.readByte();
        in.readByte();
        List<RoutePlanner.Record> out = new ArrayList<>();
        if (errorCode != 0) {
            return out;                          // the client withdrew the request
        }
        int[] origin = readPlace(in);
        int[] dest = readPlace(in);
        out = planner.route(origin[0], origin[1], dest[0], dest[1], type == 10 || type == 14);
        if (out.isEmpty()) {
            out.add(error(-2, "No route between these places"));
        }
        return out;
    }

    /**
     * Route update (14): route label, edge and offset of the position on it, mode, rate, the
     * route's start and end times and its base. The stand-in's streets carry no traffic, so the
     * route stays as it is: chunk 32 (flags 0, route flag 0) and no traffic data.
     */
    public List<RoutePlanner.Record> update(DataInputStream in) throws IOException {
        in.readUTF();
        in.readShort();
        in.readShort();
        in.readByte();
        in.readByte();
        in.readInt();
        in.readInt();
        in.readInt();
        List<RoutePlanner.Record> out = new ArrayList<>();
        out.add(new RoutePlanner.Record(32, new byte[] {0, 0}));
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
