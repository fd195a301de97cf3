package app.core.layout;

import app.core.Component;
import app.core.ComponentContainer;
import app.core.geom.Size;

/**
 * Border layout: children are added with the constraint "North", "South", "East", "West" or
 * "Center". North and South span the width at their preferred height, East and West take their
 * preferred width between them, and Center takes what is left. One child per constraint; adding a
 * second replaces the first in the layout.
 */
public class FlowLayout extends LayoutManager {
    public static final String NORTH = "North";
    public static final String SOUTH = "South";
    public static final String CENTER = "Center";
    public static final String EAST = "East";
    public static final String WEST = "West";

    private Component north;
    private Component south;
    private Component center;
    private Component east;
    private Component west;

    public void placeComponent(Object constraint, Component c, ComponentContainer parent) {
        if (NORTH.equals(constraint)) {
            north = c;
        } else if (SOUTH.equals(constraint)) {
            south = c;
        } else if (CENTER.equals(constraint)) {
            center = c;
        } else if (EAST.equals(constraint)) {
            east = c;
        } else if (WEST.equals(constraint)) {
            west = c;
        } else {
            throw new IllegalArgumentException("cannot add to layout: unknown constraint: " + constraint);
        }
    }

    public void releaseComponent(Component c) {
        if (c == north) {
            north = null;
        } else if (c == south) {
            south = null;
        } else if (c == center) {
            center = null;
        } else if (c == east) {
            east = null;
        } else if (c == west) {
            west = null;
        }
    }

    public Object getConstraint(Component c) {
        if (c == north) {
            return NORTH;
        } else if (c == south) {
            return SOUTH;
        } else if (c == center) {
            return CENTER;
        } else if (c == east) {
            return EAST;
        } else if (c == west) {
            return WEST;
        }
        return null;
    }

    private static boolean shown(Component c) {
        return c != null && c.isVisible();
    }

    public void layoutContainer(ComponentContainer parent) {
        int left = padding(parent, Component.LEFT);
        int top = padding(parent, Component.TOP);
        int right = left + innerWidth(parent);
        int bottom = top + innerHeight(parent);

        if (shown(north)) {
            int h = outerHeight(north);
            place(north, left, top, right - left, h);
            top += h;
        }
        if (shown(south)) {
            int h = outerHeight(south);
            place(south, left, bottom - h, right - left, h);
            bottom -= h;
        }
        if (shown(west)) {
            int w = outerWidth(west);
            place(west, left, top, w, bottom - top);
            left += w;
        }
        if (shown(east)) {
            int w = outerWidth(east);
            place(east, right - w, top, w, bottom - top);
            right -= w;
        }
        if (shown(center)) {
            place(center, left, top, right - left, bottom - top);
        }
    }

    public Size calcPreferredSize(ComponentContainer parent) {
        int w = 0;
        int h = 0;
        if (shown(east)) {
            w += outerWidth(east);
            h = Math.max(h, outerHeight(east));
        }
        if (shown(west)) {
            w += outerWidth(west);
            h = Math.max(h, outerHeight(west));
        }
        if (shown(center)) {
            w += outerWidth(center);
            h = Math.max(h, outerHeight(center));
        }
        if (shown(north)) {
            w = Math.max(w, outerWidth(north));
            h += outerHeight(north);
        }
        if (shown(south)) {
            w = Math.max(w, outerWidth(south));
            h += outerHeight(south);
        }
        return withPadding(parent, w, h);
    }
}
