package app.routes;

/**
 * One edge of a junction view (Instruction type 4): the edge and, on the first and last edge of
 * the view, where the view starts and ends in it (startKind 3 a start offset; endKind 1 the end
 * of the route, 2 an end offset).
 */
public final class NodeMark {
   public int nodeId;
   public short startOffset;
   public short endOffset;
   public int startKind;
   public int endKind;
}
