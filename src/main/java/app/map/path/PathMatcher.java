package app.map.path;

import app.model.ScanState;
import app.routes.RouteLabelBuilder;
import app.traffic.Record;
import app.traffic.Route;
import app.traffic.Session;
import app.traffic.TimingState;

/**
 * Matches a route position (edge id in count, distance left in signal) to the stretch of the
 * route that leads to the next manoeuvre, and fills a node list with that stretch and its
 * guidance nodes. A manoeuvre is where the street name changes, or the destination.
 */
public final class PathMatcher {
    /** Distance left at which the arrival node fires. */
    public static int arrivalDistance = 20;

    private final Session graph;
    private final TimingState edge = new TimingState();
    private final Route names = new Route();

    public PathMatcher(Session graph) {
        this.graph = graph;
    }

    /** True while the position lies on the stretch the list covers. */
    public final boolean matches(ScanState position, NodeList list) {
        return list.size > 0 && list.containsId(position.count)
                && position.signal <= list.endTime && position.signal >= list.startTime;
    }

    /**
     * Fills out with the stretch from the position's edge to the next manoeuvre and with its
     * nodes of the kinds in mask. Returns 1 when found, -2 while the graph is not ready, -3 when
     * the position's edge is not on the route.
     */
    public final int search(ScanState position, NodeList current, NodeList out,
            boolean metric, boolean speak, int mask, boolean vibrate) {
        out.reset();
        if (!graph.isReady()) {
            return -2;
        }
        int id = position.count;
        synchronized (graph) {
            if (graph.saveState(id, edge) != 1) {
                return -3;
            }
            String street = streetName(id);
            out.endTime = edge.speed;
            int left;
            int length;
            while (true) {
                out.addId(id);
                length = RouteLabelBuilder.computeDistance(graph, edge);
                left = edge.speed - length;
                int next = edge.mode;
                if (next == 0) {
                    out.arrived = true;
                    break;
                }
                String nextStreet = streetName(next);
                if (street == null ? nextStreet != null : !street.equals(nextStreet)) {
                    break;
                }
                if (out.size == out.ids.length || graph.saveState(next, edge) != 1) {
                    break;
                }
                id = next;
            }
            out.startTime = left < 0 ? 0 : left;
            out.cursor = length;
        }
        PathEdge node;
        if ((mask & 8) != 0 && (node = out.add(8)) != null) {
            // the manoeuvre: shown from the start of the stretch on
            node.markA = out.startTime;
            node.bound = Integer.MIN_VALUE;
            node.base = out.endTime;
        }
        if (out.arrived && (mask & 32) != 0 && (node = out.add(32)) != null) {
            node.bound = Integer.MIN_VALUE;
            node.base = arrivalDistance;
        }
        return 1;
    }

    private String streetName(int id) {
        if (graph.findRouteIndex(id, names) != 1) {
            return null;
        }
        Record name = names.findEntry(1);
        return name == null ? null : name.readName();
    }
}
