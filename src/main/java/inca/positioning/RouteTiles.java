package inca.positioning;

import app.map.util.GeoMath;
import app.map.util.RouteGuide;
import app.traffic.Route;
import app.traffic.Session;
import app.traffic.TimingState;
import map.tilecache.Segment;
import map.tilecache.TileCache;

/**
 * The line of one route in map tiles: each edge of the route graph, from the start edge to the
 * destination, becomes a segment in map coordinates (those of the map's tiles, as the tile cache
 * draws the line over them) stored at every tile level it is drawn at.
 */
public final class RouteTiles extends TileCache {

    /**
     * Empties the tiles and cuts the route of the graph into them; the guide turns the graph's
     * points (metres from its centre) into map coordinates.
     */
    public final void fill(Session graph, RouteGuide guide) {
        initCaches();
        TimingState edge = new TimingState();
        Route path = new Route();
        int[] scratch = new int[2];
        int id = graph.getIndex();
        // the edges are followed by their next ids; a bad graph cannot loop for ever
        for (int n = 0; id != 0 && n < 10000 && graph.saveState(id, edge) == 1; n++) {
            if (graph.attachRoute(id > 0 ? id : -id, path) == 1) {
                // The start edge is drawn from the route's start, the destination's edge to the
                // destination (metres along it, scaled to map units as its points are).
                int startAt = id == graph.getIndex() ? graph.getOffset() : 0;
                int stopAt = graph.hasEntry(id) ? graph.lookupKind(id) : 0;
                int metres = RouteGuide.pathLength(path);
                for (int i = 0; i < path.pos; i++) {
                    long point = guide.getPointKey(path.ids[i], path.offsets[i], scratch);
                    path.ids[i] = GeoMath.unpackX(point);
                    path.offsets[i] = GeoMath.unpackY(point);
                }
                if (metres > 0) {
                    int units = RouteGuide.pathLength(path);
                    startAt = (int) ((long) startAt * units / metres);
                    stopAt = (int) ((long) stopAt * units / metres);
                }
                Segment segment = new Segment();
                segment.appendPath(path, id > 0, startAt, stopAt);
                for (int level = 0; level < 5; level++) {
                    storePath(segment, level);
                }
            }
            id = edge.mode;
        }
    }
}
