/*
 * Plain mutable holder of one route entry's flags, index and names, with no behavior.
 */
package inca.app.protocol;

public final class RouteItem {
    public boolean visible;
    public boolean selected;
    public boolean enabled;
    public String label;
    public int index;
    public String shortName;
    public String longName;
}
