package app.map.path;

import app.core.BaseImage;
import app.event.EventBatch;

/**
 * One guidance node on the route ahead: something that happens when the distance left to the
 * destination falls between bound and cost. Kinds: 1 an image, 2 a spoken instruction (sound ids
 * pathIds[0..pointCount)), 4 a junction view, 8 the next manoeuvre (markA its distance left,
 * markB the distance left at the manoeuvre after it), 32 the arrival, 64 the info image of route
 * entry entryIndex of route routeId.
 */
public final class PathEdge {
    public int kind;
    public boolean active;
    public boolean skip;
    /** Upper and lower distance left of the node's range. */
    public int cost;
    public int bound;
    /** Distance left at the node; limit (-1 if none) and extra give the speed-scaled lead. */
    public int base;
    public int limit;
    public int extra;
    /** For kind 2 the summed length of the sounds, scaled by the speed into the lead. */
    public int factor;
    public int group;
    public int rank;
    public int[] pathIds = new int[8];
    public int pointCount;
    public int routeId;
    public int entryIndex;
    public BaseImage payload;
    public EventBatch routeRef;
    public int markA;
    public int markB;

    public final void reset() {
        kind = 0;
        active = false;
        skip = false;
        cost = Integer.MAX_VALUE;
        bound = Integer.MIN_VALUE;
        base = 0;
        limit = -1;
        extra = 0;
        factor = -1;
        group = 0;
        rank = 0;
        pointCount = 0;
        routeId = 0;
        entryIndex = 0;
        payload = null;
        routeRef = null;
        markA = -1;
        markB = -1;
    }
}
