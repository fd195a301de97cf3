/*
 * Mutable holder pairing a route state and waypoint with kind, start, duration and position.
 */
package inca.positioning;

public final class Segment {

    public RouteState range;
    public Waypoint file;

    public byte kind;
    public int start, duration, position;
}
