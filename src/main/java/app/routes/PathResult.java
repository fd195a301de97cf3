package app.routes;

/**
 * What a route planner finds from a route position: the edges up to the next manoeuvre
 * (nodes[0..nodeCount), the last one ending at cell limit, -1 for its whole length), the
 * distance left at the start of that stretch (startCost) and at the manoeuvre (endCost), the
 * edge the manoeuvre leads onto (endNode) and the instructions for it (instructions[0..
 * instructionCount)). ready marks a stretch filled from a single search.
 */
public final class PathResult {
   public int[] nodes = new int[16];
   public int nodeCount;
   public int limit;
   public int startCost;
   public int endCost;
   public int endNode;
   public boolean ready;
   /** The stretch ends at the destination. */
   public boolean arrived;
   public Instruction[] instructions = new Instruction[0];
   public int instructionCount;

   public PathResult() {
      this.clear();
   }

   /** Empties the result; the instruction objects are kept for reuse and cleared. */
   public final void clear() {
      this.nodeCount = 0;
      this.limit = -1;
      this.startCost = -1;
      this.endCost = -1;
      this.endNode = 0;
      this.ready = false;
      this.arrived = false;
      this.instructionCount = 0;
      for (int i = 0; i < this.instructions.length; i++) {
         this.instructions[i].clear();
      }
   }
}
