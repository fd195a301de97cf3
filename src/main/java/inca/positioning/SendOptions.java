package inca.positioning;

import java.util.Vector;

/**
 * The options of one route request: how SessionController schedules it (urgent, queued, waiting,
 * delay), what the request message carries (type, timeout, distance, maxCount, restrictions and
 * the flags written by OutgoingMessage) and how guidance treats the route (mode, metric,
 * avoidTolls, enabled).
 */
public final class SendOptions {
   /** Sent at once, never queued, with no delay. */
   public boolean urgent;
   public boolean queued;
   public boolean waiting;
   /** Delay before a queued request is sent, ms. */
   public int delay;
   /** The scanner starts a transfer when the countdown fires. */
   public boolean notifyScanner;
   /** A walk: guided on the pedestrian screen, its line drawn grey. */
   public boolean ready;

   /** Route mode: 0 car, else pedestrian (instruction table and speed class). */
   public int mode;
   /** 0 metric units, else imperial. */
   public int metric;
   public boolean avoidTolls;
   /** Instructions are spoken. */
   public boolean enabled;

   /** Map-matching radii (JAD Corridor-Radius, Origin-Radius, Destination-Radius). */
   public int corridorRadius;
   public int originRadius;
   public int destinationRadius;

   public byte type;
   public int timeout;
   public int distance;
   public int maxCount;
   /** StatusFlags, one per avoided road kind. */
   public Vector restrictions;
   public boolean primaryFlag;
   public boolean secondaryFlag;
   public boolean preferred;
   public boolean extraFlag;
   public boolean versionTwo;
}
