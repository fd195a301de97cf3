package app.map.path;

/**
 * The guidance nodes of one stretch of the route: the edges it covers (ids[0..size), the last
 * one holding the manoeuvre), the distance left where it starts (endTime) and at its manoeuvre
 * (startTime), the offset of the manoeuvre in its edge (cursor) and whether it ends at the
 * destination (arrived).
 */
public final class NodeList {
    public PathEdge[] items;
    public int count;
    public int[] ids;
    public int size;
    public int startTime;
    public int endTime;
    public int cursor;
    public boolean arrived;

    public NodeList() {
        items = new PathEdge[8];
        for (int i = 0; i < items.length; i++) {
            items[i] = new PathEdge();
            items[i].reset();
        }
        ids = new int[64];
        reset();
    }

    public final void reset() {
        count = 0;
        size = 0;
        startTime = Integer.MIN_VALUE;
        endTime = Integer.MIN_VALUE;
        cursor = -1;
        arrived = false;
    }

    /** The next free node, reset, or null when all are taken. */
    public final PathEdge add(int kind) {
        if (count == items.length) {
            return null;
        }
        PathEdge e = items[count++];
        e.reset();
        e.kind = kind;
        e.active = true;
        return e;
    }

    /** Adds an edge id; false when the list is full. */
    public final boolean addId(int id) {
        if (size == ids.length) {
            return false;
        }
        ids[size++] = id;
        return true;
    }

    public final boolean containsId(int id) {
        for (int i = 0; i < size; i++) {
            if (ids[i] == id) {
                return true;
            }
        }
        return false;
    }
}
