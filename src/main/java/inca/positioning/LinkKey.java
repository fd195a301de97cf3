package inca.positioning;

/**
 * A node of the route search: an edge id (negative for the edge taken backwards), the cost
 * reached at it (offset) and the node it was reached from (next). Keys are equal by edge id, so a
 * table holds one entry per edge.
 */
public final class LinkKey {
    public int nodeId;
    public int offset;
    public LinkKey next;

    public final void init(int nodeId, int offset, LinkKey next) {
        this.nodeId = nodeId;
        this.offset = offset;
        this.next = next;
    }

    public final boolean equals(Object o) {
        return o instanceof LinkKey && ((LinkKey) o).nodeId == nodeId;
    }

    public final int hashCode() {
        return nodeId;
    }
}
