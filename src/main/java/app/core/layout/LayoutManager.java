package app.core.layout;

import app.core.Component;
import app.core.ComponentContainer;
import app.core.geom.Size;

/**
 * Places the children of a ComponentContainer: layoutContainer sets their bounds inside the
 * container's padding, calcPreferredSize answers the size the container needs for them (padding
 * included). Child margins are kept free around each child. Sides are Component.TOP, LEFT, BOTTOM
 * and RIGHT.
 */
public abstract class LayoutManager {

    public abstract void layoutContainer(ComponentContainer parent);

    public abstract Size calcPreferredSize(ComponentContainer parent);

    /**
     * Records the constraint a child is added with; layouts without constraints ignore it.
     */
    public void placeComponent(Object constraint, Component c, ComponentContainer parent) {
    }

    /**
     * Forgets what placeComponent recorded for a removed child.
     */
    public void releaseComponent(Component c) {
    }

    /**
     * The constraint c was added with, or null.
     */
    public Object getConstraint(Component c) {
        return null;
    }

    /**
     * True when children may overlap, so that a repainted child must repaint the siblings painted
     * above it.
     */
    public boolean isCompatible() {
        return false;
    }

    protected static int padding(Component c, int side) {
        return c.getStyle().getPadding(side);
    }

    protected static int margin(Component c, int side) {
        return c.getStyle().getMargin(side);
    }

    /** Preferred width plus left and right margins. */
    protected static int outerWidth(Component c) {
        return c.getPreferredWidth() + margin(c, Component.LEFT) + margin(c, Component.RIGHT);
    }

    /** Preferred height plus top and bottom margins. */
    protected static int outerHeight(Component c) {
        return c.getPreferredHeight() + margin(c, Component.TOP) + margin(c, Component.BOTTOM);
    }

    /**
     * Gives c the outer box (x, y, w, h) less its margins.
     */
    protected static void place(Component c, int x, int y, int w, int h) {
        int left = margin(c, Component.LEFT);
        int top = margin(c, Component.TOP);
        c.setX(x + left);
        c.setY(y + top);
        c.setWidth(Math.max(0, w - left - margin(c, Component.RIGHT)));
        c.setHeight(Math.max(0, h - top - margin(c, Component.BOTTOM)));
    }

    /** Width inside the parent's left and right padding. */
    protected static int innerWidth(ComponentContainer parent) {
        return parent.getWidth() - padding(parent, Component.LEFT) - padding(parent, Component.RIGHT);
    }

    /**
     * Height inside the parent's top and bottom padding, of the height the parent was given (its
     * bounds): a header that reports less to the screen (MenuHeader) still lays out its content.
     */
    protected static int innerHeight(ComponentContainer parent) {
        return parent.getBounds().getHeight() - padding(parent, Component.TOP) - padding(parent, Component.BOTTOM);
    }

    /** Adds the parent's padding to a content size. */
    protected static Size withPadding(ComponentContainer parent, int w, int h) {
        return new Size(w + padding(parent, Component.LEFT) + padding(parent, Component.RIGHT),
                h + padding(parent, Component.TOP) + padding(parent, Component.BOTTOM));
    }
}
