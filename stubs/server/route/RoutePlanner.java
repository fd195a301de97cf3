package server.route;

import app.map.util.GeoMath;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.PriorityQueue;

/**
 * Stands in for the route server: the shortest path over a few streets (streets.txt next to
 * this file), from where the origin lies on its nearest street to the street point nearest to the
 * destination, sent as the route-graph records the app's route reader
 * (app.gps.satellite.SceneTiles.readInto) takes - gaps/04 §5. Each stretch of a street between
 * two points where streets meet (or its ends) is one edge, its other points bends of it; every
 * edge is in the reply, the route's edges marked "on route" with the link to follow and the
 * distance and time left to the destination.
 *
 * <p>The request dispatcher calls {@link #route} with the origin and destination of the route
 * request (type 4) in microdegrees and sends the records it returns as reply chunks, in order,
 * each under its code (44, 18, 5, 6).
 */
public final class RoutePlanner {

    /** One reply chunk: its code and its bytes. */
    public static final class Record {
        public final int code;
        public final byte[] data;

        Record(int code, byte[] data) {
            this.code = code;
            this.data = data;
        }
    }

    /** Metres per microdegree of latitude, as the app's projection (app.map.util.Projection). */
    private static final double M_PER_UDEG = 0.111316;
    /** Travel speed in m/s by road class 1..6. */
    private static final int[] SPEED = {0, 30, 22, 14, 11, 8, 2};
    /** Walking speed in tenths of a metre a second, on any road. */
    private static final int WALK_SPEED = 14;

    private static final class Edge {
        int id;
        String name;
        int roadClass;
        int from;
        int to;
        int[] points;   // its street points, from first to last (node ids)
        int[] xs;
        int[] ys;
        int length;
    }

    private final List<int[]> nodes = new ArrayList<>();      // {lat, lon} in microdegrees
    private final List<Edge> edges = new ArrayList<>();       // id = index + 1
    private final Map<Integer, List<Edge>> incident = new HashMap<>();
    private final int lat0;
    private final int lon0;
    private int maxX;
    private int maxY;

    /** Reads the streets file (see streets.txt for its lines). */
    public RoutePlanner(InputStream streets) throws IOException {
        Map<String, Integer> nodeIds = new LinkedHashMap<>();
        List<Object[]> lines = new ArrayList<>();
        BufferedReader in = new BufferedReader(new InputStreamReader(streets, StandardCharsets.UTF_8));
        int minLat = Integer.MAX_VALUE;
        int minLon = Integer.MAX_VALUE;
        for (String line; (line = in.readLine()) != null; ) {
            line = line.trim();
            if (!line.startsWith("street ")) continue;
            String[] f = line.substring(7).split("\\s*\\|\\s*");
            String[] pts = f[2].trim().split("\\s+");
            int[] ids = new int[pts.length];
            for (int i = 0; i < pts.length; i++) {
                String[] ll = pts[i].split(",");
                int lat = (int) Math.round(Double.parseDouble(ll[0]) * 1e6);
                int lon = (int) Math.round(Double.parseDouble(ll[1]) * 1e6);
                minLat = Math.min(minLat, lat);
                minLon = Math.min(minLon, lon);
                String key = lat + "," + lon;
                Integer id = nodeIds.get(key);
                if (id == null) {
                    id = nodes.size();
                    nodeIds.put(key, id);
                    nodes.add(new int[] {lat, lon});
                }
                ids[i] = id;
            }
            lines.add(new Object[] {f[0], Integer.valueOf(f[1].trim()), ids});
        }
        // The projection's centre is the south-west corner, so every x and y is positive (u24).
        lat0 = minLat - 1000;
        lon0 = minLon - 1000;
        // A street is cut into edges where streets meet (a route graph's junctions); its other
        // points bend the edge between them.
        Map<Integer, Integer> uses = new HashMap<>();
        for (Object[] l : lines) {
            for (int id : (int[]) l[2]) uses.merge(id, 1, Integer::sum);
        }
        for (Object[] l : lines) {
            int[] ids = (int[]) l[2];
            for (int i = 0, j; i + 1 < ids.length; i = j) {
                for (j = i + 1; j + 1 < ids.length && uses.get(ids[j]) == 1; j++) {
                }
                Edge e = new Edge();
                e.id = edges.size() + 1;
                e.name = (String) l[0];
                e.roadClass = (Integer) l[1];
                e.points = Arrays.copyOfRange(ids, i, j + 1);
                e.from = ids[i];
                e.to = ids[j];
                densify(e);
                edges.add(e);
                incident.computeIfAbsent(e.from, k -> new ArrayList<>()).add(e);
                incident.computeIfAbsent(e.to, k -> new ArrayList<>()).add(e);
            }
        }
    }

    /** x east and y north in metres from the centre, as Projection.project gives them. */
    int[] project(int lat, int lon) {
        double x = (lon - lon0) * Math.cos(Math.toRadians(lat / 1e6)) * M_PER_UDEG;
        double y = (lat - lat0) * M_PER_UDEG;
        return new int[] {(int) Math.round(x), (int) Math.round(y)};
    }

    /** Points of the edge, with steps short enough for the record's signed-byte deltas. */
    private void densify(Edge e) {
        List<int[]> out = new ArrayList<>();
        double length = 0;
        for (int k = 0; k + 1 < e.points.length; k++) {
            int[] a = project(nodes.get(e.points[k])[0], nodes.get(e.points[k])[1]);
            int[] b = project(nodes.get(e.points[k + 1])[0], nodes.get(e.points[k + 1])[1]);
            int dx = b[0] - a[0];
            int dy = b[1] - a[1];
            int steps = Math.max(1, (Math.max(Math.abs(dx), Math.abs(dy)) + 99) / 100);
            for (int i = k == 0 ? 0 : 1; i <= steps; i++) {
                out.add(new int[] {a[0] + dx * i / steps, a[1] + dy * i / steps});
            }
            length += Math.sqrt((double) dx * dx + (double) dy * dy);
        }
        e.xs = new int[out.size()];
        e.ys = new int[out.size()];
        for (int i = 0; i < out.size(); i++) {
            e.xs[i] = out.get(i)[0];
            e.ys[i] = out.get(i)[1];
            maxX = Math.max(maxX, e.xs[i]);
            maxY = Math.max(maxY, e.ys[i]);
        }
        e.length = (int) Math.round(length);
    }

    private int nearestNode(int lat, int lon) {
        int[] p = project(lat, lon);
        int best = -1;
        long bestD = Long.MAX_VALUE;
        for (int i = 0; i < nodes.size(); i++) {
            if (!incident.containsKey(i)) continue;             // a bend, not a junction
            int[] q = project(nodes.get(i)[0], nodes.get(i)[1]);
            long d = (long) (q[0] - p[0]) * (q[0] - p[0]) + (long) (q[1] - p[1]) * (q[1] - p[1]);
            if (d < bestD) {
                bestD = d;
                best = i;
            }
        }
        return best;
    }

    /**
     * The street edge nearest to the point: {edge index, metres from the edge's first point to
     * the point's foot on it}.
     */
    private int[] nearestFoot(int lat, int lon) {
        int[] p = project(lat, lon);
        int[] best = {0, 0};
        double bestD = Double.MAX_VALUE;
        for (Edge e : edges) {
            double along = 0;
            for (int i = 0; i + 1 < e.xs.length; i++) {
                double ax = e.xs[i], ay = e.ys[i];
                double dx = e.xs[i + 1] - ax, dy = e.ys[i + 1] - ay;
                double u = Math.max(0, Math.min(1, ((p[0] - ax) * dx + (p[1] - ay) * dy) / Math.max(1, dx * dx + dy * dy)));
                double d = Math.hypot(ax + u * dx - p[0], ay + u * dy - p[1]);
                if (d < bestD) {
                    bestD = d;
                    best = new int[] {e.id - 1, (int) Math.min(e.length, Math.round(along + u * Math.hypot(dx, dy)))};
                }
                along += Math.hypot(dx, dy);
            }
        }
        return best;
    }

    /**
     * The shortest path from the origin's foot on the nearest street (as a route server starts
     * a route where the car is: a route asked for again from the position starts on the street
     * the car is on) to the destination's foot on the nearest street, as signed edge ids
     * (negative: the edge is driven from its last point to its first). A foot that is a street
     * point starts or ends there. Empty when both ends are the same point or no path joins them.
     */
    public int[] shortestPath(int originLat, int originLon, int destLat, int destLon) {
        return shortestPath(originLat, originLon, destLat, destLon, -1);
    }

    /**
     * As above; a heading (degrees, the request's, from the position's fix) starts a route from
     * inside a stretch the way the car drives along it (the graph has U-turns only at dead ends).
     */
    public int[] shortestPath(int originLat, int originLon, int destLat, int destLon, int heading) {
        int[] foot = nearestFoot(originLat, originLon);
        Edge start = edges.get(foot[0]);
        boolean onEdge = foot[1] > 0 && foot[1] < start.length;
        // metres of the stretch the heading points along (a heading across it picks no way; 0 is
        // none: the app sends it for a fix without a course)
        double along = heading <= 0 || heading >= 360 ? 0
                : (start.xs[start.xs.length - 1] - start.xs[0]) * Math.sin(Math.toRadians(heading))
                + (start.ys[start.ys.length - 1] - start.ys[0]) * Math.cos(Math.toRadians(heading));
        if (Math.abs(along) < start.length / 2) along = 0;
        int[] destFoot = nearestFoot(destLat, destLon);
        Edge end = edges.get(destFoot[0]);
        boolean endOnEdge = destFoot[1] > 0 && destFoot[1] < end.length;
        if (onEdge && endOnEdge && start == end) {
            // along the one street stretch both feet are on
            if (foot[1] == destFoot[1]) return new int[0];
            return new int[] {destFoot[1] > foot[1] ? start.id : -start.id};
        }
        int from = nearestNode(originLat, originLon);
        int to = nearestNode(destLat, destLon);
        int[] dist = new int[nodes.size()];
        int[] via = new int[nodes.size()];
        Arrays.fill(dist, Integer.MAX_VALUE);
        PriorityQueue<int[]> queue = new PriorityQueue<>((p, q) -> Integer.compare(p[1], q[1]));
        if (onEdge) {
            // both ends of the start edge are reached along it from the foot (only the one ahead
            // with a heading)
            if (along <= 0) {
                dist[start.from] = foot[1];
                queue.add(new int[] {start.from, dist[start.from]});
            }
            if (along >= 0) {
                dist[start.to] = start.length - foot[1];
                queue.add(new int[] {start.to, dist[start.to]});
            }
        } else {
            dist[from] = 0;
            queue.add(new int[] {from, 0});
        }
        while (!queue.isEmpty()) {
            int[] top = queue.poll();
            int v = top[0];
            if (top[1] > dist[v]) continue;
            for (Edge e : incident.getOrDefault(v, new ArrayList<>())) {
                // the start edge is driven again only back out of a dead end (a U-turn there)
                if (avoided.contains(e.id) || onEdge && e == start && incident.get(v).size() > 1) continue;
                int w = e.from == v ? e.to : e.from;
                if (dist[v] + e.length < dist[w]) {
                    dist[w] = dist[v] + e.length;
                    via[w] = e.from == v ? e.id : -e.id;
                    queue.add(new int[] {w, dist[w]});
                }
            }
        }
        int endEdge = 0;
        if (endOnEdge) {
            // the stretch of the destination's foot is entered at the end it is nearer by
            long viaFrom = dist[end.from] == Integer.MAX_VALUE ? Long.MAX_VALUE : (long) dist[end.from] + destFoot[1];
            long viaTo = dist[end.to] == Integer.MAX_VALUE ? Long.MAX_VALUE : (long) dist[end.to] + end.length - destFoot[1];
            if (viaFrom == Long.MAX_VALUE && viaTo == Long.MAX_VALUE) return new int[0];
            to = viaFrom <= viaTo ? end.from : end.to;
            endEdge = viaFrom <= viaTo ? end.id : -end.id;
        } else if (!onEdge && from == to || dist[to] == Integer.MAX_VALUE) {
            return new int[0];
        }
        List<Integer> path = new ArrayList<>();
        if (endEdge != 0) path.add(endEdge);
        int v = to;
        while (via[v] != 0) {
            int s = via[v];
            path.add(0, s);
            Edge e = edges.get(Math.abs(s) - 1);
            v = s > 0 ? e.from : e.to;
        }
        if (onEdge) path.add(0, v == start.to ? start.id : -start.id);
        int[] r = new int[path.size()];
        for (int i = 0; i < r.length; i++) r[i] = path.get(i);
        return r;
    }

    /**
     * Where the path starts on its start edge: metres from the edge's first point, or, driven
     * backwards, the metres still to go on it to where the path leaves it (the driven metres:
     * its length, or to the destination when it is also the last edge).
     */
    private int startOffset(int originLat, int originLon, int first, int driven) {
        Edge e = edges.get(Math.abs(first) - 1);
        int at = footInside(originLat, originLon, e);
        if (at < 0) at = first > 0 ? 0 : e.length;
        return first < 0 ? at - (e.length - driven) : at;
    }

    /** Metres driven on the path's last edge to where the path ends on it (the destination's foot). */
    int endOffset(int destLat, int destLon, int last) {
        Edge e = edges.get(Math.abs(last) - 1);
        int at = footInside(destLat, destLon, e);
        if (at < 0) return e.length;
        return last > 0 ? at : e.length - at;
    }

    /**
     * Metres from the edge's first point to the point's foot on its nearest street, when that
     * foot lies inside this edge (not at either end); else -1.
     */
    private int footInside(int lat, int lon, Edge e) {
        int[] foot = nearestFoot(lat, lon);
        return foot[0] == e.id - 1 && foot[1] > 0 && foot[1] < e.length ? foot[1] : -1;
    }

    /** The middle of the streets' extent, {latitude, longitude} in microdegrees. */
    public int[] centre() {
        int minLat = Integer.MAX_VALUE, maxLat = Integer.MIN_VALUE;
        int minLon = Integer.MAX_VALUE, maxLon = Integer.MIN_VALUE;
        for (int[] n : nodes) {
            minLat = Math.min(minLat, n[0]);
            maxLat = Math.max(maxLat, n[0]);
            minLon = Math.min(minLon, n[1]);
            maxLon = Math.max(maxLon, n[1]);
        }
        return new int[] {(minLat + maxLat) / 2, (minLon + maxLon) / 2};
    }

    /** Length of a path from {@link #shortestPath} in metres. */
    public int length(int[] path) {
        int sum = 0;
        for (int s : path) sum += edges.get(Math.abs(s) - 1).length;
        return sum;
    }

    /** Name of the street an edge belongs to. */
    public String streetOf(int edgeId) {
        return edges.get(Math.abs(edgeId) - 1).name;
    }

    /**
     * The reply to a route request (type 4): chunks 44 (one route), 18 (its header), 5 (graph
     * header) and 6 (the graph block). No route between the two points gives an empty list; the
     * dispatcher then answers with an error chunk. On foot, each edge takes the time of a walk.
     */
    public List<Record> route(int originLat, int originLon, int destLat, int destLon, int heading, boolean onFoot) throws IOException {
        List<Record> out = new ArrayList<>();
        int[] path = shortestPath(originLat, originLon, destLat, destLon, heading);
        if (path.length == 0) return out;

        // Remaining distance and time from the start of each route edge, in driving direction.
        Map<Integer, Integer> next = new HashMap<>();
        Map<Integer, int[]> left = new HashMap<>();
        int dist = 0;
        int time = 0;
        int first = path[0];
        int last = path[path.length - 1];
        int endOffset = endOffset(destLat, destLon, last);
        for (int i = path.length - 1; i >= 0; i--) {
            Edge e = edges.get(Math.abs(path[i]) - 1);
            int driven = i == path.length - 1 ? endOffset : e.length;
            dist += driven;
            time += onFoot ? (driven * 10 + WALK_SPEED - 1) / WALK_SPEED
                    : (driven + SPEED[e.roadClass] - 1) / SPEED[e.roadClass];
            left.put(path[i], new int[] {dist, time});
            next.put(path[i], i + 1 < path.length ? path[i + 1] : 0);
        }

        out.add(new Record(44, new byte[] {1}));

        Chunk h18 = new Chunk();
        h18.out.writeInt(0);            // mode
        h18.out.writeShort(0);          // no avoid codes
        h18.out.writeInt(600);          // timeout, s
        h18.out.writeByte(0);           // route flag
        h18.out.writeInt(length(path)); // limit
        h18.out.writeByte(0);           // no restrictions
        // The route's box in world pixels (app.map.util.GeoMath), in the order the app's
        // positioning SessionController reads it: north y, south y, west x, east x.
        int[] box = {Integer.MAX_VALUE, Integer.MIN_VALUE, Integer.MAX_VALUE, Integer.MIN_VALUE};
        for (int s : path) {
            Edge e = edges.get(Math.abs(s) - 1);
            for (int n : e.points) {
                long p = GeoMath.latLonToPacked(nodes.get(n)[0], nodes.get(n)[1]);
                box[0] = Math.min(box[0], GeoMath.unpackY(p));
                box[1] = Math.max(box[1], GeoMath.unpackY(p));
                box[2] = Math.min(box[2], GeoMath.unpackX(p));
                box[3] = Math.max(box[3], GeoMath.unpackX(p));
            }
        }
        h18.out.writeBoolean(true);
        for (int v : box) h18.out.writeInt(v);
        out.add(new Record(18, h18.bytes()));

        // The graph block: edge records, the street names, one quadtree node. Each street has a
        // name descriptor (id 1: the street name, then the name as u16 length and UTF-8) and an
        // element list holding just that descriptor, which its edges point at.
        Map<String, Integer> elementOf = new HashMap<>();
        Chunk elementsOut = new Chunk();
        Chunk descOut = new Chunk();
        for (Edge e : edges) {
            if (elementOf.containsKey(e.name)) continue;
            int desc = descOut.size();
            descOut.out.writeByte(0x10);
            descOut.out.writeUTF(e.name);
            elementOf.put(e.name, elementsOut.size());
            elementsOut.out.writeByte(1);
            elementsOut.out.writeShort(desc);
        }
        byte[] elements = elementsOut.bytes();
        byte[] descs = descOut.bytes();
        Chunk edgesOut = new Chunk();
        int[] offsets = new int[edges.size()];
        for (Edge e : edges) {
            offsets[e.id - 1] = edgesOut.size();
            writeEdge(edgesOut.out, e, elementOf.get(e.name), next, left, last);
        }
        byte[] primary = edgesOut.bytes();
        Chunk tree = new Chunk();
        tree.out.writeByte(0x03);                // level 0, quadrant 0, node with id
        tree.out.writeShort(1);                  // node id
        tree.out.writeByte(1);                   // in use
        tree.out.writeShort(0);                  // no single ids of the first kind
        tree.out.writeShort(0);                  // nor of the second
        tree.out.writeShort(1);                  // first kind: edges 1..
        tree.out.writeShort(edges.size());       // ..all of them
        tree.out.writeShort(0);
        tree.out.writeShort(0);
        byte[] chunks = tree.bytes();

        Chunk h = new Chunk();
        DataOutputStream o = h.out;
        o.writeInt(0);
        o.writeInt(lon0);                        // projection centre: lon, lat, lon
        o.writeInt(lat0);
        o.writeInt(lon0);
        o.writeByte(0);                          // value and delay shifts
        o.writeShort(first);                     // start edge and offset on it
        o.writeInt(startOffset(originLat, originLon, first,
                first == last ? endOffset : edges.get(Math.abs(first) - 1).length));
        o.writeShort(last);                      // the two end edges (the last one twice) and
        o.writeInt(endOffset);                   // the metres driven on them to the end
        o.writeShort(last);
        o.writeInt(endOffset);
        o.writeByte(0);                          // drives on the right, mode 0
        o.writeInt(primary.length);
        o.writeShort(edges.size() + 1);          // level count (ids start at 1)
        o.writeInt(0);                           // no secondary edges
        o.writeShort(edges.size() + 1);          // split index: every edge is primary
        o.writeShort(0);
        o.writeShort(elements.length);
        o.writeShort(descs.length);
        o.writeShort(0);                         // strings
        byte[] eventBytes = eventRecords(path, left);
        o.writeShort(trafficOn(path).size());    // events
        o.writeShort(0);                         // markers
        o.writeInt(0);                           // age, s
        o.writeInt(0);                           // root box: min y, min x, max y, max x
        o.writeInt(0);
        o.writeInt(maxY + 1);
        o.writeInt(maxX + 1);
        o.writeByte(1);                          // tree depth
        o.writeInt(chunks.length + 1);
        o.writeShort(0);                         // no sub-chunks
        o.writeInt(0);
        o.writeShort(0);                         // empty pair table
        out.add(new Record(5, h.bytes()));

        Chunk b = new Chunk();
        o = b.out;
        o.writeShort(1);                         // first edge id
        o.writeShort(edges.size());
        o.writeShort(-1);                        // no secondary edges
        o.writeShort(0);
        o.writeInt(0);                           // primary offset and length
        o.writeShort(primary.length);
        o.writeInt(0);
        o.writeShort(0);
        o.writeShort(0);                         // desc offset, length
        o.writeShort(descs.length);
        o.writeShort(0);                         // element offset, length
        o.writeShort(elements.length);
        o.writeShort(0);                         // string offset, length
        o.writeShort(0);
        o.writeShort(0);                         // events: offset, length
        o.writeShort(eventBytes.length);
        o.writeShort(0);
        o.writeShort(0);                         // markers
        o.writeShort(0);                         // sub-chunks
        int records = (chunks.length + 254) / 255;
        o.writeByte(records);
        for (int i = 0; i < records; i++) {
            int len = Math.min(255, chunks.length - i * 255);
            o.writeByte(0);
            o.writeShort(i * 255);
            o.writeByte(len);
        }
        o.write(chunks);
        for (int off : offsets) {
            o.writeByte(off >> 16);
            o.writeShort(off & 0xFFFF);
        }
        o.write(primary);
        o.write(elements);
        o.write(descs);
        o.write(eventBytes);
        out.add(new Record(6, b.bytes()));
        return out;
    }

    /** An edge record: points, then the record of each driving direction (gaps/04 §5). */
    private void writeEdge(DataOutputStream o, Edge e, int element, Map<Integer, Integer> next,
            Map<Integer, int[]> left, int last) throws IOException {
        o.writeByte(e.xs[0] >> 16);
        o.writeShort(e.xs[0] & 0xFFFF);
        o.writeByte(e.ys[0] >> 16);
        o.writeShort(e.ys[0] & 0xFFFF);
        int kind = e.roadClass <= 3 ? 1 : 2;
        o.writeByte((kind << 4) | (e.roadClass << 1));
        o.writeShort(element);                   // the street's element list
        o.writeShort(e.xs.length - 1);
        for (int i = 1; i < e.xs.length; i++) {
            o.writeByte(e.xs[i] - e.xs[i - 1]);
            o.writeByte(e.ys[i] - e.ys[i - 1]);
        }
        for (int sign = 1; sign >= -1; sign -= 2) {
            int self = sign * e.id;
            int at = sign > 0 ? e.to : e.from;
            List<Integer> links = new ArrayList<>();
            for (Edge f : incident.getOrDefault(at, new ArrayList<>())) {
                if (f != e) links.add(f.from == at ? f.id : -f.id);
            }
            boolean onRoute = left.containsKey(self);
            int layer = 31;
            boolean uTurn = onRoute && next.get(self) == -self;
            if (onRoute && next.get(self) != 0) layer = uTurn ? links.size() : links.indexOf(next.get(self));
            o.writeByte(links.size() << 3 | (uTurn ? 0x02 : 0)); // links; a U-turn only where the route makes one
            o.writeByte((layer << 3) | (onRoute ? 0x04 : 0));
            boolean special = self == last;
            if ((onRoute && layer != 31) || special) writeManoeuvre(o, self, onRoute ? next.get(self) : 0, last);
            for (int l : links) o.writeShort(l);
            for (int i = 0; i < links.size(); i += 4) {
                int bits = 0;
                for (int j = 0; j < 4 && i + j < links.size(); j++) bits |= 0x03 << (j * 2);
                o.writeByte(bits);
            }
            if (onRoute) {
                o.writeShort(Math.min(0xFFFF, left.get(self)[0]));
                o.writeShort(Math.min(0xFFFF, left.get(self)[1]));
            }
        }
    }

    /**
     * The routing block of a route edge (SceneTiles.saveState): a manoeuvre where the route
     * leaves the street at the edge's end - move type 1, turn type 14 left or 15 right, the
     * manoeuvre spanning this edge and the one turned into (tag 2) - or the arrival on the last
     * edge (move type 5); otherwise none.
     */
    private void writeManoeuvre(DataOutputStream o, int self, int nextId, int last) throws IOException {
        int turn = 0;
        if (self == last) {
            turn = 5;
        } else if (nextId != 0 && !streetOf(self).equals(streetOf(nextId))) {
            int[] a = heading(self, false);
            int[] b = heading(nextId, true);
            turn = (long) a[0] * b[1] - (long) a[1] * b[0] > 0 ? 14 : 15;
        }
        if (turn == 0) {
            o.writeByte(0);
            return;
        }
        int moveType = turn == 5 ? 5 : 1;
        o.writeByte(0x01 | ((moveType - 1) << 3));           // manoeuvre, direction 1
        o.writeShort(turn == 5 ? 0 : turn - 13);               // turn type
        o.writeByte((turn == 5 ? 1 : 2) << 2 | (turn == 5 ? 0 : 2)); // edges in the manoeuvre; announced ahead
    }

    /** Direction (dx, dy) of an edge driven as id gives, at its start or at its end. */
    private int[] heading(int id, boolean atStart) {
        Edge e = edges.get(Math.abs(id) - 1);
        int n = e.xs.length - 1;
        int from;
        int to;
        if (id > 0) {
            from = atStart ? 0 : n - 1;
            to = atStart ? 1 : n;
        } else {
            from = atStart ? n : 1;
            to = atStart ? n - 1 : 0;
        }
        return new int[] {e.xs[to] - e.xs[from], e.ys[to] - e.ys[from]};
    }

    // ---- Traffic: the events of the server's world.txt on the edges, and routes around them ----

    /** A traffic event on an edge: its type (the app's icons, 1-6), delay in seconds and text. */
    private static final class Event {
        int edge;
        int type;
        int delay;
        String text;
    }

    private final List<Event> events = new ArrayList<>();
    /** Edges that shortestPath leaves out while a route around the traffic is planned. */
    private final java.util.Set<Integer> avoided = new java.util.HashSet<>();

    /** Puts a traffic event on the edge of the street nearest the point (microdegrees). */
    public void addTraffic(String street, int lat, int lon, int type, int delaySeconds, String text) {
        int[] p = project(lat, lon);
        Event ev = new Event();
        double best = Double.MAX_VALUE;
        for (Edge e : edges) {
            if (!e.name.equals(street)) continue;
            for (int i = 0; i + 1 < e.xs.length; i++) {
                double d = java.awt.geom.Line2D.ptSegDistSq(e.xs[i], e.ys[i], e.xs[i + 1], e.ys[i + 1], p[0], p[1]);
                if (d < best) {
                    best = d;
                    ev.edge = e.id;
                }
            }
        }
        if (ev.edge == 0) throw new IllegalArgumentException("traffic on an unknown street: " + street);
        ev.type = type;
        ev.delay = delaySeconds;
        ev.text = text;
        events.add(ev);
    }

    /** The traffic events on a path's edges, in driving order. */
    private List<Event> trafficOn(int[] path) {
        List<Event> on = new ArrayList<>();
        for (int s : path) {
            for (Event ev : events) {
                if (ev.edge == Math.abs(s)) on.add(ev);
            }
        }
        return on;
    }

    /** True when the path drives over an edge with traffic. */
    public boolean hasTraffic(int[] path) {
        return !trafficOn(path).isEmpty();
    }

    /** Seconds to drive a path: each edge at the speed of its road class, plus the delays of its traffic. */
    public int seconds(int[] path) {
        int t = 0;
        for (int s : path) {
            Edge e = edges.get(Math.abs(s) - 1);
            t += (e.length + SPEED[e.roadClass] - 1) / SPEED[e.roadClass];
        }
        for (Event ev : trafficOn(path)) t += ev.delay;
        return t;
    }

    /** The shortest path that keeps off the edges with traffic (empty when none does). */
    public synchronized int[] shortestPathAroundTraffic(int originLat, int originLon, int destLat, int destLon) {
        for (Event ev : events) avoided.add(ev.edge);
        try {
            return shortestPath(originLat, originLon, destLat, destLon);
        } finally {
            avoided.clear();
        }
    }

    /** The route reply ({@link #route}) of the shortest path that keeps off the edges with traffic. */
    public synchronized List<Record> routeAroundTraffic(int originLat, int originLon, int destLat, int destLon)
            throws IOException {
        for (Event ev : events) avoided.add(ev.edge);
        try {
            return route(originLat, originLon, destLat, destLon, -1, false);
        } finally {
            avoided.clear();
        }
    }

    /** {latitude, longitude} of the point reached after the metres driven on the edge, as its signed id says. */
    public int[] pointOn(int signedEdge, int metres) {
        Edge e = edges.get(Math.abs(signedEdge) - 1);
        int left = Math.max(0, Math.min(e.length, signedEdge > 0 ? metres : e.length - metres));
        for (int k = 0; k + 1 < e.points.length; k++) {
            int[] a = nodes.get(e.points[k]);
            int[] b = nodes.get(e.points[k + 1]);
            int[] pa = project(a[0], a[1]);
            int[] pb = project(b[0], b[1]);
            double l = Math.hypot(pb[0] - pa[0], pb[1] - pa[1]);
            if (left <= l || k + 2 == e.points.length) {
                double t = l == 0 ? 0 : Math.min(1, left / l);
                return new int[] {(int) Math.round(a[0] + t * (b[0] - a[0])), (int) Math.round(a[1] + t * (b[1] - a[1]))};
            }
            left -= l;
        }
        return nodes.get(e.from);
    }

    /** {min y, max y, min x, max x} of a path in the app's world pixels (app.map.util.GeoMath). */
    public int[] worldBox(int[] path) {
        int[] box = {Integer.MAX_VALUE, Integer.MIN_VALUE, Integer.MAX_VALUE, Integer.MIN_VALUE};
        for (int s : path) {
            Edge e = edges.get(Math.abs(s) - 1);
            for (int n : e.points) {
                long packed = app.map.util.GeoMath.latLonToPacked(nodes.get(n)[0], nodes.get(n)[1]);
                box[0] = Math.min(box[0], app.map.util.GeoMath.unpackY(packed));
                box[1] = Math.max(box[1], app.map.util.GeoMath.unpackY(packed));
                box[2] = Math.min(box[2], app.map.util.GeoMath.unpackX(packed));
                box[3] = Math.max(box[3], app.map.util.GeoMath.unpackX(packed));
            }
        }
        return box;
    }

    /**
     * The traffic event records of a route's graph block (SceneTiles.readBytes): delay (s), first
     * and last edge, the distance left to the destination where the event starts and ends, speed,
     * the text (u16 characters, u16 bytes, UTF-8), code, type, lanes and report age.
     */
    private byte[] eventRecords(int[] path, Map<Integer, int[]> left) throws IOException {
        Chunk c = new Chunk();
        for (int s : path) {
            for (Event ev : events) {
                if (ev.edge != Math.abs(s)) continue;
                int start = left.get(s)[0];
                c.out.writeShort(ev.delay);
                c.out.writeShort(s);
                c.out.writeShort(s);
                c.out.writeShort(Math.min(0xFFFF, start));
                c.out.writeShort(Math.min(0xFFFF, start - edges.get(Math.abs(s) - 1).length));
                c.out.writeByte(0);
                byte[] text = ev.text.getBytes(StandardCharsets.UTF_8);
                c.out.writeShort(ev.text.length());
                c.out.writeShort(text.length);
                c.out.write(text);
                c.out.writeShort(0);
                c.out.writeShort(ev.type);
                c.out.writeShort(1);
                c.out.writeInt(0);
            }
        }
        return c.bytes();
    }

    private static final class Chunk {
        final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        final DataOutputStream out = new DataOutputStream(bytes);

        int size() {
            return bytes.size();
        }

        byte[] bytes() {
            return bytes.toByteArray();
        }
    }
}
