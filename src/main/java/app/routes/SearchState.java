/*
 * A mutable record of a search step's nodes, label, mode, level and count. reset empties every
 * field, and the constructor calls it, so new and reset objects start alike.
 */
package app.routes;

import app.traffic.Record;

public class SearchState {
   public int mode;
   public boolean active;
   public int level;
   public Record leftNode;
   public Record rightNode;
   public Record pivotNode;
   public Record startNode;
   public Record endNode;
   public String label;
   public int count;

   public final void reset() {
      this.startNode = null;
      this.endNode = null;
      this.leftNode = null;
      this.rightNode = null;
      this.pivotNode = null;
      this.active = false;
      this.label = null;
      this.count = 0;
      this.mode = -1;
      this.level = 0;
   }

   public SearchState() {
      this.reset();
   }
}
