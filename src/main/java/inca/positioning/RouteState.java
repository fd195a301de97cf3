package inca.positioning;

import app.core.list.RouteList;
import app.gps.satellite.SceneTiles;
import app.routes.LineBreaker;
import app.routes.RoutePlanner;
import app.map.util.Margins;
import app.map.util.RouteGuide;
import app.model.ScanState;
import app.traffic.Session;
import app.traffic.TimingState;

import java.util.Vector;

/**
 * One route of a route reply: the request it answers (waypoint), its graph as the server's parts
 * 5, 6, 30 and 36 fill it, the geometry over the graph (guide), the planner that finds the next
 * manoeuvre, the instruction list the guidance thread fills (updater), and the values of the
 * reply's header part 18.
 */
public final class RouteState {
   /** Assumed speed in metres per second while the graph gives no time. */
   public static final int DEFAULT_SPEED = 14;

   public Waypoint waypoint;
   /** The session that asked for the route. */
   public final SessionController context;
   /** The route graph; session is the same graph as the controller reads it (one lock). */
   public final SceneTiles graph;
   public final Session session;
   public final RouteGuide guide;
   public final RoutePlanner matcher;
   /** Turn-by-turn instructions, filled by the guidance thread. */
   public final RouteList updater;

   public byte mode;
   public byte routeFlag;
   public int limit;
   public int timeoutMs;
   public Vector avoidCodes;
   public Vector restrictions;
   /** The route's box as it arrived (right, bottom, left, top) and in map units. */
   public int[] segmentIds;
   public final Margins cache = new Margins(Integer.MIN_VALUE, Integer.MIN_VALUE, Integer.MIN_VALUE, Integer.MIN_VALUE);
   /** The box in degrees (top, bottom, left, right = north, south, west, east). */
   public Margins lastRequest;

   /** How the route line is drawn: colour, width and brightness, for a ready or a normal route. */
   public static final int READY_ROUTE_MODE = 0x808080, READY_REMAINING_LENGTH = 6, READY_TRAVEL_TIME = 160;
   public static final int DEFAULT_ROUTE_MODE = 0x0000FF, DEFAULT_REMAINING_LENGTH = 6, DEFAULT_TRAVEL_TIME = 255;
   public int routeMode = DEFAULT_ROUTE_MODE;
   public int remainingLength = DEFAULT_REMAINING_LENGTH;
   public int travelTime = DEFAULT_TRAVEL_TIME;
   /** The route's line cut into map tiles at the five tile levels, for the map overlay. */
   public final RouteTiles renderer = new RouteTiles();

   /** Length of the route left in metres and its time in seconds, and the totals. */
   private int lengthLeft;
   private int timeLeft;
   private int totalLength;
   private int totalTime;

   /** The instruction search of the route (GuidanceThread); a stopped one is replaced by a new one. */
   public Worker worker;

   /** What the route needs of its instruction search. */
   public interface Worker {
      void start();

      void stop();
   }

   public RouteState(Waypoint waypoint, SessionController context) {
      this.waypoint = waypoint;
      this.context = context;
      this.graph = new SceneTiles();
      this.session = this.graph;
      this.guide = new RouteGuide();
      this.guide.setLocator(this.graph);
      this.matcher = new LineBreaker();
      this.matcher.init(this.graph, false, context.language);
      this.updater = new RouteList();
      this.worker = new GuidanceThread(this);
   }

   /** After a graph part: the geometry follows the graph again. */
   public final void reset() {
      this.guide.updateFromLocator();
   }

   /**
    * The route is complete: its line is cut into tiles, and its length and time from the start
    * edge are taken as the totals and as what is left.
    */
   public final void renderRoute() {
      synchronized (this.graph) {
         if (!this.graph.isReady()) {
            return;
         }
         this.guide.updateFromLocator();
         TimingState edge = new TimingState();
         int length = 0;
         int time = 0;
         // The start edge carries the length and the time left to the destination from its own
         // start; the part of it behind the route's start is taken off, with its share of the
         // edge's time.
         if (this.graph.saveState(this.graph.getIndex(), edge) == 1) {
            length = edge.speed;
            time = edge.delayLimit;
            int edgeLength = length;
            int edgeTime = time;
            TimingState next = new TimingState();
            if (edge.mode != 0 && this.graph.saveState(edge.mode, next) == 1) {
               edgeLength -= next.speed;
               edgeTime -= next.delayLimit;
            }
            int behind = this.graph.getOffset();
            if (behind > 0 && behind <= edgeLength) {
               length -= behind;
               time -= edgeTime * behind / edgeLength;
            }
         }
         this.totalLength = length;
         this.totalTime = time;
         this.lengthLeft = length;
         this.timeLeft = this.totalTime;
         this.renderer.fill(this.graph, this.guide);
      }
   }

   /** Length of the whole route, set when the route is drawn. */
   /** A warning that comes with the route (shown once when navigation ends); null when none. */
   public String warningText;

   /** The route's warning, once: it is cleared when taken. */
   public final String takeWarningText() {
      String text = warningText;
      warningText = null;
      return text;
   }

   public final int getTotalLength() {
      return this.totalLength;
   }

   public final int getRemainingLength() {
      return this.lengthLeft;
   }

   public final int getRemainingTime() {
      return this.timeLeft;
   }

   /**
    * The travel time in seconds that the route's traffic adds within the given length left: the
    * delays of its events that end nearer the destination (the time left counts none of them).
    */
   public final int computeTravelTime(int lengthLeft) {
      int delay = 0;
      RouteList events = this.graph.getTable();
      for (int i = 0; i < events.size(); i++) {
         app.traffic.TrafficEvent event = (app.traffic.TrafficEvent) events.get(i);
         if (event.endY < lengthLeft) {
            delay += event.delay;
         }
      }
      return delay;
   }

   /** Takes the length and time left from a route position (signal and rssi). */
   public final void adjustRemainingLength(ScanState position) {
      if (position != null && (position.kind == 1 || position.kind == 4)) {
         this.lengthLeft = position.signal;
         this.timeLeft = position.rssi;
      }
   }

   /** Starts (or restarts) the search for the instructions ahead. */
   public final void startWorker() {
      if (this.worker != null) {
         this.worker.start();
      }
   }

   /** Stops the instruction search; the next start begins a new one. */
   public final void stopWorker() {
      if (this.worker != null) {
         this.worker.stop();
         this.worker = new GuidanceThread(this);
      }
   }

   /** The route is no longer followed. */
   public final void deactivate() {
      this.stopWorker();
      this.updater.clear();
      this.lengthLeft = 0;
      this.timeLeft = 0;
   }
}
