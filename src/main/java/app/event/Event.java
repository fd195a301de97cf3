package app.event;

/**
 * One manoeuvre event on the route, as the navigation view places it: the edge it lies on, a
 * track point (kind 3) at {@code arg} along the edge, and a limit point (type 1: at value - 10,
 * type 2: at value).
 */
public final class Event {
   /** Edge id, signed by the driving direction. */
   public int id;
   /** 3: the event sets the track point. */
   public int kind;
   /** Distance of the track point. */
   public int arg;
   /** 1 or 2: the event sets the limit point; else none. */
   public int type;
   /** Distance of the limit point. */
   public int value;
}
