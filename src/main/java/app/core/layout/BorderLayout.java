package app.core.layout;

import app.core.Component;
import app.core.ComponentContainer;
import app.core.geom.Size;

/**
 * Flow layout, the default of a screen body: children at their preferred size left to right,
 * wrapping to a new row when the width is used up; a row is as high as its highest child.
 */
public class BorderLayout extends LayoutManager {

    public void layoutContainer(ComponentContainer parent) {
        int left = padding(parent, Component.LEFT);
        int right = left + innerWidth(parent);
        int x = left;
        int y = padding(parent, Component.TOP);
        int rowHeight = 0;
        for (int i = 0, n = parent.getComponentCount(); i < n; ++i) {
            Component c = parent.getComponent(i);
            int w = Math.min(outerWidth(c), right - left);
            int h = outerHeight(c);
            if (x > left && x + w > right) {
                x = left;
                y += rowHeight;
                rowHeight = 0;
            }
            place(c, x, y, w, h);
            x += w;
            rowHeight = Math.max(rowHeight, h);
        }
    }

    /** One row of all children. */
    public Size calcPreferredSize(ComponentContainer parent) {
        int w = 0;
        int h = 0;
        for (int i = 0, n = parent.getComponentCount(); i < n; ++i) {
            Component c = parent.getComponent(i);
            w += outerWidth(c);
            h = Math.max(h, outerHeight(c));
        }
        return withPadding(parent, w, h);
    }
}
