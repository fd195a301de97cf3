/*
 * A pooled Route that stores its own position in the NodePool slot array and a reached flag, which
 * is true while the entry is free and false while handed out.
 */
package app.routes;

import app.traffic.Route;

final class SlotEntry extends Route {
   private boolean reached;
   private int index;

   static boolean setReached(SlotEntry entry, boolean reached) {
      return entry.reached = reached;
   }

   static boolean isReached(SlotEntry entry) {
      return entry.reached;
   }

   private SlotEntry(NodePool pool, int index, byte unused) {
      this.index = index;
      this.reached = true;
   }

   SlotEntry(NodePool pool, int index) {
      this(pool, index, (byte)0);
   }

   static int getIndex(SlotEntry entry) {
      return entry.index;
   }
}
