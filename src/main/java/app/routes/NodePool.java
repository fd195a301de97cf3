/*
 * Lends out reusable TimingState and Route objects from two growable arrays, so searches can
 * borrow scratch objects without allocating each time. Each array keeps a cursor at a free
 * element. Acquiring hands that element out, then scans forward for the next free or empty
 * position, creating entries lazily and growing the array when the scan reaches its end. Releasing
 * marks an element free, resets it and moves the cursor back if the element lies lower.
 */
package app.routes;

import app.traffic.Route;
import app.traffic.TimingState;

public final class NodePool {
   /**
    * Kept at a non-null free slot; acquireNode takes nodes[nodeIndex] without checking it.
    */
   private int nodeIndex = 0;
   private NodeSlot[] nodes = new NodeSlot[100];
   private int slotIndex = 0;
   private SlotEntry[] slots = new SlotEntry[20];

   public final TimingState acquireNode() {
      int nextFree = -1;
      // The used flag of a NodeSlot is true while the slot is free, so clearing it marks the
      // handed-out slot as taken. Example: with slots 0..98 taken and the cursor at 99, slot 99 is
      // returned and the scan finds nothing. The array then grows to 200 and a new slot 100
      // becomes the cursor.
      NodeSlot acquired = this.nodes[this.nodeIndex];
      ++this.nodeIndex;
      NodeSlot.setUsed(acquired, false);

      int position;
      // find the next free slot, creating one where the array is still empty
      for(position = this.nodeIndex; position < this.nodes.length; ++position) {
         if (this.nodes[position] == null) {
            this.nodes[position] = new NodeSlot(this, position);
            nextFree = position;
            break;
         }

         if (NodeSlot.isUsed(this.nodes[position])) {
            nextFree = position;
            break;
         }
      }

      if (nextFree == -1) {
         position = this.nodes.length;
         this.growNodes();
         this.nodes[position] = new NodeSlot(this, position);
         nextFree = position;
      }

      this.nodeIndex = nextFree;
      return acquired;
   }

   private void growNodes() {
      NodeSlot[] previous = this.nodes;
      this.nodes = new NodeSlot[previous.length + 100];
      System.arraycopy(previous, 0, this.nodes, 0, previous.length);
   }

   public final void releaseNode(TimingState node) {
      if (node != null) {
         // The cast fails with ClassCastException for a TimingState not made by a NodePool. The
         // stored position decides which slot is freed, so objects must come back to the pool that
         // lent them. Null is ignored.
         int position = NodeSlot.getIndex((NodeSlot)node);
         if (position >= 0 && position < this.nodes.length) {
            NodeSlot.setUsed(this.nodes[position], true);
            this.nodes[position].reset();
            // Keeps the cursor at the lowest freed position, so slots near the front are reused
            // first.
            if (position < this.nodeIndex) {
               this.nodeIndex = position;
            }

         }
      }
   }

   /**
    * Frees every taken slot, makes sure slot 0 exists and restarts from it; objects still held by
    * callers count as free afterwards.
    */
   public final void resetNodes() {
      for(int position = 0; position < this.nodes.length; ++position) {
         if (this.nodes[position] != null && !NodeSlot.isUsed(this.nodes[position])) {
            NodeSlot.setUsed(this.nodes[position], true);
            this.nodes[position].reset();
         }
      }

      if (this.nodes.length < 0) {
         this.growNodes();
      }

      if (this.nodes[0] == null) {
         this.nodes[0] = new NodeSlot(this, 0);
      }

      this.nodeIndex = 0;
   }

   public final Route acquireSlot() {
      // Same scheme as acquireNode, for Route entries: the reached flag is true while an entry is
      // free, and growth adds 20 entries at a time.
      SlotEntry acquired = this.slots[this.slotIndex];
      SlotEntry.setReached(acquired, false);
      ++this.slotIndex;
      int nextFree = -1;

      int position;
      // find the next free entry, creating one where the array is still empty
      for(position = this.slotIndex; position < this.slots.length; ++position) {
         if (this.slots[position] == null) {
            this.slots[position] = new SlotEntry(this, position);
            nextFree = position;
            break;
         }

         if (SlotEntry.isReached(this.slots[position])) {
            nextFree = position;
            break;
         }
      }

      if (nextFree == -1) {
         position = this.slots.length;
         this.growSlots();
         this.slots[position] = new SlotEntry(this, position);
         nextFree = position;
      }

      this.slotIndex = nextFree;
      return acquired;
   }

   private void growSlots() {
      SlotEntry[] previous = this.slots;
      this.slots = new SlotEntry[previous.length + 20];
      System.arraycopy(previous, 0, this.slots, 0, previous.length);
   }

   public final void releaseSlot(Route route) {
      if (route != null) {
         int position = SlotEntry.getIndex((SlotEntry)route);
         if (position >= 0 && position < this.slots.length) {
            SlotEntry.setReached(this.slots[position], true);
            this.slots[position].reset();
            if (position < this.slotIndex) {
               this.slotIndex = position;
            }

         }
      }
   }

   public final void resetSlots() {
      for(int position = 0; position < this.slots.length; ++position) {
         if (this.slots[position] != null && !SlotEntry.isReached(this.slots[position])) {
            SlotEntry.setReached(this.slots[position], true);
            this.slots[position].reset();
         }
      }

      if (this.slots.length < 0) {
         this.growSlots();
      }

      if (this.slots[0] == null) {
         this.slots[0] = new SlotEntry(this, 0);
      }

      this.slotIndex = 0;
   }

   public NodePool() {
      new Route();
      new TimingState();
      this.nodes[0] = new NodeSlot(this, 0);
      this.nodeIndex = 0;
      this.slots[0] = new SlotEntry(this, 0);
      this.slotIndex = 0;
   }
}
