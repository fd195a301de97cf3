package app.routes;

/**
 * One guidance instruction of a planned route (PathResult.instructions): its type (1 text, 2 turn
 * or marker, 8 number, 64 level), where along the route it applies (position, minPos) and the
 * sound/text codes the planner emits for it into buffer[0..pos) (RouteLabelBuilder appends there).
 */
public final class Instruction {
   public int type;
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
   public String text;
   /** Instruction codes and their count. */
   public int[] buffer = new int[8];
   public int pos;
}
