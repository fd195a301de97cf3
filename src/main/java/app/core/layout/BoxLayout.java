package app.core.layout;

import app.core.Component;
import app.core.ComponentContainer;
import app.core.geom.Size;

/**
 * Box layout: children one after another along an axis at their preferred length, each
 * stretched across the other axis. X_AXIS (1) places them left to right, Y_AXIS (2) top to bottom.
 */
public class BoxLayout extends LayoutManager {
    public static final int X_AXIS = 1;
    public static final int Y_AXIS = 2;

    private final int axis;

    public BoxLayout(int axis) {
        this.axis = axis;
    }

    public void layoutContainer(ComponentContainer parent) {
        int x = padding(parent, Component.LEFT);
        int y = padding(parent, Component.TOP);
        int w = innerWidth(parent);
        int h = innerHeight(parent);
        for (int i = 0, n = parent.getComponentCount(); i < n; ++i) {
            Component c = parent.getComponent(i);
            if (axis == Y_AXIS) {
                int ch = outerHeight(c);
                place(c, x, y, w, ch);
                y += ch;
            } else {
                int cw = outerWidth(c);
                place(c, x, y, cw, h);
                x += cw;
            }
        }
    }

    public Size calcPreferredSize(ComponentContainer parent) {
        int w = 0;
        int h = 0;
        for (int i = 0, n = parent.getComponentCount(); i < n; ++i) {
            Component c = parent.getComponent(i);
            if (axis == Y_AXIS) {
                w = Math.max(w, outerWidth(c));
                h += outerHeight(c);
            } else {
                w += outerWidth(c);
                h = Math.max(h, outerHeight(c));
            }
        }
        return withPadding(parent, w, h);
    }
}
