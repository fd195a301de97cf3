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

   /** Appends an event (the route planner's junction view). */
   public final void add(Event event) {
      if (this.events == null || this.count == this.events.length) {
         Event[] grown = new Event[this.count + 8];
         if (this.events != null) {
            System.arraycopy(this.events, 0, grown, 0, this.count);
         }
         this.events = grown;
      }
      this.events[this.count++] = event;
   }

   /** Empties the batch for reuse. */
   public final void clear() {
      this.count = 0;
      this.x = 0;
      this.y = 0;
      this.routeX = 0;
      this.routeY = 0;
   }
}
