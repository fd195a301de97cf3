package inca.positioning;

import app.place.Place;

/**
 * One route request (RouteRequest at its senders): the two ends, the options, and what the request
 * message (OutgoingMessage) writes of it. The copy constructor gives a follow-up request for the
 * same route, such as a traffic re-route.
 */
public final class Waypoint {
   public byte kind;
   public Place origin;
   public Place destination;
   public SendOptions options;
   /** Alternatives are asked for. */
   public boolean enabled;
   /** Request type, as SessionController.sendMessage got it. */
   public byte priority;
   public String label;
   public byte status;
   public int heading;
   public int position;

   public Waypoint(byte kind, Place origin, Place destination, SendOptions options, boolean enabled, byte priority, String label) {
      this.kind = kind;
      this.origin = origin;
      this.destination = destination;
      this.options = options;
      this.enabled = enabled;
      this.priority = priority;
      this.label = label == null ? "" : label;
   }

   public Waypoint(Waypoint other) {
      this(other.kind, other.origin, other.destination, other.options, other.enabled, other.priority, other.label);
      this.status = other.status;
      this.heading = other.heading;
      this.position = other.position;
   }

   /**
    * The text shown for a failed request: the server's own text when it sent one, else the code's
    * kind (connection, reply, timeout, HTTP, session).
    */
   /**
    * A re-request from the current position (status 1): its start already lies on the old
    * route, so the guidance does not snap it again.
    */
   public boolean isResolved() {
      return status == 1;
   }

   public static String describeCode(byte code, String detail) {
      if (detail != null && detail.length() > 0) {
         return detail;
      }
      switch (code) {
         case -1:
            return "Connection error (" + code + ")";
         case -2:
            return "The server's reply could not be read (" + code + ")";
         case -3:
            return "The server did not answer in time (" + code + ")";
         case -9:
            return "HTTP error (" + code + ")";
         case -61:
            return "The session has expired (" + code + ")";
         default:
            return "Error " + code;
      }
   }
}
