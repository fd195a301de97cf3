package app.routes;

import app.event.EventBatch;

/**
 * One guidance instruction of a planned route (PathResult.instructions): its type (1 text, 2 turn
 * or marker, 4 junction view, 8 number, 32 arrival, 64 level), where along the route it applies
 * (position, minPos, startLimit; distances left to the destination), the junction view's edges
 * (marks) and the
 * sound/text codes the planner emits for it into buffer[0..pos) (RouteLabelBuilder appends there).
 */
public final class Instruction {
   public int type;
   /** Not yet applied by the route controller, and put off to the next fix. */
   public boolean active = true;
   public boolean skip;
   /** For type 2: the summed length of the sounds, which the controller scales into the lead. */
   public int factor = -1;
   public int subType;
   public int position;
   public int minPos;
   public int distance;
   public int extra;
   public int lateral;
   public int level;
   public int mode;
   public int spaceWidth;
   public int spaceCode;
   public int startLimit;
   public String text;
   public final EventBatch marks = new EventBatch();
   /** Instruction codes and their count. */
   public int[] buffer = new int[8];
   public int pos;

   public Instruction() {
      this.clear();
   }

   /** Empties the instruction for reuse: no bounds (MIN_VALUE, MAX_VALUE), no distance (-1). */
   public final void clear() {
      this.type = 0;
      this.active = true;
      this.skip = false;
      this.factor = -1;
      this.subType = 0;
      this.position = 0;
      this.minPos = Integer.MIN_VALUE;
      this.distance = -1;
      this.extra = 0;
      this.lateral = 0;
      this.level = 0;
      this.mode = 0;
      this.spaceWidth = 0;
      this.spaceCode = 0;
      this.startLimit = Integer.MAX_VALUE;
      this.text = null;
      this.marks.clear();
      this.pos = 0;
   }
}
