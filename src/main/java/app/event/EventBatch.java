package app.event;

/**
 * The manoeuvre batch (MapData, Brush at some users): the events that place the manoeuvre arrow
 * on the route, the manoeuvre point x/y in view units and routeX/routeY, the point the route
 * controller centres the map on.
 */
public final class EventBatch {
   public int count;
   public Event[] events;
   public int x;
   public int y;
   public int routeX;
   public int routeY;
}
