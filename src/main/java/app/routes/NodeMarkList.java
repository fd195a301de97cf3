package app.routes;

/** The edges of a junction view, marks[0..count), and the view's centre (centerX, centerY). */
public final class NodeMarkList {
   public NodeMark[] marks = new NodeMark[8];
   public int count;
   public int centerX;
   public int centerY;

   public final void add(NodeMark mark) {
      if (this.count == this.marks.length) {
         NodeMark[] grown = new NodeMark[this.count * 2];
         System.arraycopy(this.marks, 0, grown, 0, this.count);
         this.marks = grown;
      }
      this.marks[this.count++] = mark;
   }

   public final void clear() {
      for (int i = 0; i < this.count; i++) {
         this.marks[i] = null;
      }
      this.count = 0;
      this.centerX = 0;
      this.centerY = 0;
   }
}
