/*
 * A pooled TimingState that remembers its position in the NodePool array and whether it is free;
 * the flag is true on creation and after release, and false while handed out.
 */
package app.routes;

import app.traffic.TimingState;

final class NodeSlot extends TimingState {
   private boolean used;
   private int index2;

   static boolean setUsed(NodeSlot slot, boolean used) {
      return slot.used = used;
   }

   static boolean isUsed(NodeSlot slot) {
      return slot.used;
   }

   private NodeSlot(NodePool pool, int index, byte unused) {
      this.index2 = index;
      this.used = true;
   }

   NodeSlot(NodePool pool, int index) {
      this(pool, index, (byte)0);
   }

   static int getIndex(NodeSlot slot) {
      return slot.index2;
   }
}
