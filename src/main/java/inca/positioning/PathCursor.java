/*
 * Walks a linked chain of LinkKey nodes from tail to head, reporting each node id as a phase, with
 * a start time at the first id and an end time at the last.
 */
package inca.positioning;

import app.traffic.Phase;

public final class PathCursor implements Phase {
    private LinkKey node;
    private int firstKey;
    private int altCost;
    private int lastKey;
    private int cost;

    /**
     * Reverses the chain in place, so the caller's head node ends up last. For A(id 3) linked to
     * B(id 7, offset 20) with initialCost 50, the result is firstKey 7, altCost -20, lastKey 3 and
     * cost 50.
     */
    PathCursor(LinkKey head, int initialCost) {
        LinkKey prev = null;

        // Reverse the linked list so iteration starts at the former tail
        LinkKey next;
        for (LinkKey current = head; current != null; current = next) {
            next = current.next;
            current.next = prev;
            prev = current;
        }

        this.node = prev;
        if (this.node != null) {
            this.firstKey = this.node.nodeId;
            this.altCost = -this.node.offset;
            this.lastKey = head.nodeId;
            this.cost = initialCost;
        }

        // When both ends share an id, the larger of the two values becomes the end time.
        if (this.firstKey == this.lastKey && this.altCost > this.cost) {
            int swap = this.cost;
            this.cost = this.altCost;
            this.altCost = swap;
        }

    }

    public final boolean isActive() {
        return this.node != null;
    }

    public final void advance() {
        this.node = this.node.next;
    }

    public final int getPhase() {
        return this.node.nodeId;
    }

    public final int getEndTime() {
        return this.node.nodeId == this.lastKey ? this.cost : -1;
    }

    public final int getStartTime() {
        return this.node.nodeId == this.firstKey ? this.altCost : -1;
    }
}
