package app.core;

import app.core.config.ResourceConfig;
import app.core.animation.Effect;
import app.core.animation.EffectPlayer;
import app.core.geom.Bounds;
import app.core.geom.Size;
import app.core.layout.FlowLayout;
import app.core.layout.LayoutManager;

import java.util.Vector;

/**
 * Light-weight container.
 */
public class ComponentContainer extends Component {
    /**
     * This ComponentContainer's LayoutManager.
     */
    private LayoutManager layout;

    /**
     * Vector of contained components
     */
    private Vector children = new Vector();
    /**
     * Starts dirty so the first validate() performs a layout.
     */
    private boolean needsLayout = true;

    private boolean scrollableX;
    private boolean scrollableY;

    /**
     * Frame runners that are stopped when this container is detached
     */
    private Vector tempListeners;

    /**
     * Creates a new light-weight container with the specified layout.
     */
    public ComponentContainer(LayoutManager layout) {
        this.layout = layout;
        setFocusable(false);
        setPadding(ResourceConfig.getInstance().getMetrics().getDefaultPadding());
    }

    /**
     * Creates a new light-weight container having FlowLayout.
     */
    public ComponentContainer() {
        this(new FlowLayout());
    }

    /** Space between the children and the edge, on all sides (the padding of both styles). */
    public void setSpacing(int gap) {
        setPadding(gap);
    }

    public LayoutManager getLayout() {
        return this.layout;
    }

    public void setLayout(LayoutManager layout) {
        this.layout = layout;
    }

    /**
     * Discards any previous layout information and claims layout parameters
     * for all of the children and their children (and so on).
     */
    public final void requestLayout() {
        updateLayout(true);
    }

    /**
     * A true byUser marks this container and every nested container dirty. A false one clears only
     * this flag and does not recurse. Either way, an attached scheduler is asked to repaint.
     */
    protected void updateLayout(boolean byUser) {
        super.updateLayout(byUser);
        this.needsLayout = byUser;
        if (this.needsLayout) {
            for (int i = 0, n = this.children.size(); i < n; ++i) {
                final Component c = (Component) this.children.elementAt(i);
                if (c instanceof ComponentContainer) {
                    ((ComponentContainer) c).updateLayout(byUser);
                }
            }
        }
        final Scheduler s = this.getScheduler();
        if (s != null) {
            s.repaint();
        }
    }

    /**
     * When this container scrolls horizontally, the scrollbar width is added to the larger of
     * current and content width: width 200, content 260 and scroll 6 give 266. Under a
     * horizontally scrolling ancestor there is no allowance. Otherwise the current width is used,
     * or the content width when the width is 0 or less.
     */
    public final int getPreferredWidth() {
        if (scrollVisible && needsHorizontalScroll()) {
            final int scrollWidth = ResourceConfig.getInstance().getMetrics().getScrollWidth();
            return Math.max(getWidth() + scrollWidth, getContentWidth() + scrollWidth);
        }

        final ComponentContainer scrollable = findScrollableAncestor();
        if (scrollable != null && scrollable.needsHorizontalScroll()) {
            return Math.max(getWidth(), getContentWidth());
        }

        final int width = getWidth();
        if (width <= 0) {
            return getContentWidth();
        }
        return width;
    }

    /** With false no room is kept for a scroll bar while the content overflows. */
    private boolean scrollVisible = true;
    /** Focus moved past the last focusable child comes back to the first, and the reverse. */
    private boolean circular;

    public void setScrollVisible(boolean scrollVisible) {
        this.scrollVisible = scrollVisible;
    }

    public void setCircular(boolean circular) {
        this.circular = circular;
    }

    public final boolean isCircular() {
        return circular;
    }

    public final int getPreferredHeight() {
        if (scrollVisible && this.needsVerticalScroll()) {
            final int scrollHeight = ResourceConfig.getInstance().getMetrics().getScrollPadding();
            return Math.max(getHeight() + scrollHeight, getContentHeight() + scrollHeight);
        }

        final ComponentContainer scrollable = this.findScrollableAncestor();
        if (scrollable != null && scrollable.needsVerticalScroll()) {
            return Math.max(this.getHeight(), this.getContentHeight());
        }

        final int height = this.getHeight();
        // Unlike the width, a height of 1 also counts as unset.
        if (height <= 1) {
            return this.getContentHeight();
        }
        return height;
    }

    /**
     * Nearest scrollable ancestor, excluding this container; null if there is none.
     */
    private ComponentContainer findScrollableAncestor() {
        ComponentContainer c = this.getParent();
        while (c != null) {
            if (c.isScrollable()) {
                return c;
            }
            c = c.getParent();
        }
        return null;
    }

    /**
     * Add component to this container.
     *
     * @param c component to be added
     * @throws IllegalArgumentException if component is contained in another
     *                                  Container
     */
    public void addComponent(Component c) {
        // A border layout (FlowLayout here) needs a constraint; addConstrained is the only way to add to one.
        if (this.layout instanceof FlowLayout) {
            throw new IllegalArgumentException("Cannot add component to BorderLayout Container without constraint parameter");
        }

        insertComponent(this.children.size(), c);
    }

    /**
     * Add component with constraints applicable to the LayoutManager in
     * effect.
     *
     * @param constraint parameter specifying relative position, etc. as
     *                   required by the current LayoutManager
     * @param c          component to be added
     * @throws IllegalArgumentException if component is contained in another
     *                                  Container
     */
    public void addConstrained(Object constraint, Component c) {
        this.layout.placeComponent(constraint, c, this);
        insertComponent(this.children.size(), c);
    }

    /**
     * Same as addConstrained.
     */
    public void addComponent(Object constraint, Component c) {
        addConstrained(constraint, c);
    }

    /**
     * Add component at a particular position to this container.
     *
     * @param i index at which to add the component
     * @param c component to be added
     * @throws IllegalArgumentException if component is contained in another
     *                                  Container
     */
    private void insertComponent(int i, Component c) {
        // A component may have only one parent, and a Scheduler can never be a child.
        if (c.getParent() != null) {
            throw new IllegalArgumentException("Component is already contained in Container: " + c.getParent());
        }

        if (c instanceof Scheduler) {
            throw new IllegalArgumentException("A form cannot be added to a container");
        }

        // Parent is set before insertion and relayout. onAttached runs only when this container is
        // attached, so the new subtree learns of an existing attachment.
        c.setParent(this);
        this.children.insertElementAt(c, i);
        this.updateLayout(true);

        if (this.isAttached()) {
            c.onAttached();
        }

        final Scheduler s = this.getScheduler();
        if (s != null) {
            s.repaint();
        }
    }

    /**
     * Add component at a particular position to this container.
     *
     * @param i index at which to add the component
     * @param c component to be added
     * @throws IllegalArgumentException if component is contained in another
     *                                  Container
     */
    public void addComponentAt(int i, Component c) {
        insertComponent(i, c);
    }

    /**
     * Replaces one component with another, optionally animating the change
     * using the given effect;
     *
     * @param component   The component to replace
     * @param replacement The replacement
     * @param effect      The visual effect to use for the replacement, or null
     *                    to avoid using an effect
     * @throws IllegalArgumentException If the <code>component</code> being
     *                                  replaced is not contained in this
     */
    public void replaceComponent(Component component, Component replacement, EffectPlayer effect) {
        if (!this.containsComponent(component)) {
            throw new IllegalArgumentException("Component " + component + " is not contained in this Container");
        }

        // No effect, no animation or no scheduler means an immediate swap. Otherwise the
        // replacement takes the old bounds and this parent, without yet being in children, and a
        // FrameRunner animates the change.
        if (effect == null || !this.isAnimated() || this.getScheduler() == null) {
            this.swapComponent(component, replacement);
        } else {
            // Update layout parameters
            replacement.setX(component.getX());
            replacement.setY(component.getY());
            replacement.setWidth(component.getWidth());
            replacement.setHeight(component.getHeight());

            replacement.setParent(this);
            if (replacement instanceof ComponentContainer) {
                //Make @replacement consistent without needing to re-layout
                // everything
                ((ComponentContainer) replacement).validate();
            }
            FrameRunner replacer = new FrameRunner(this, this, component, replacement, effect);
            this.getScheduler().addEffect(replacer);
        }
    }

    /**
     * True when this container is on the parent chain above hierarchy; the walk stops at the root
     * or at a Scheduler.
     */
    private boolean hasAncestorIn(Component hierarchy) {
        ComponentContainer parent = hierarchy.getParent();
        if (parent == null || parent instanceof Scheduler) {
            return false;
        }

        if (parent != this) {
            return hasAncestorIn(parent);
        }

        return true;
    }

    /**
     * Gives focus to the first focusable descendant in depth-first order and reports whether one
     * was found.
     */
    private boolean isDisplayable() {
        for (int i = 0; i < this.children.size(); ++i) {
            Component c = this.getComponent(i);
            if (c.isFocusable()) {
                c.takeFocus();
                return true;
            }

            if (c instanceof ComponentContainer) {
                if (((ComponentContainer) c).isDisplayable()) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Whether focus was on cOld or inside it is recorded first, because removeComponent clears the
     * scheduler's focus.
     */
    final void swapComponent(Component cOld, Component cNew) {
        int index = this.children.indexOf(cOld);
        boolean refocus = false;

        if (cOld.getScheduler() != null) {
            Scheduler scheduler = cOld.getScheduler();
            Component focused = scheduler.getFocused();
            refocus = focused == cOld;
            if (!refocus && (cOld instanceof ComponentContainer) && focused != null) {
                refocus = ((ComponentContainer) cOld).hasAncestorIn(focused);
            }
        }

        // The border layout constraint is read before removal, because releaseComponent drops it.
        if (this.layout instanceof FlowLayout) {
            Object constraint = this.layout.getConstraint(cOld);
            this.removeComponent(cOld);
            this.layout.placeComponent(constraint, cNew, this);
        } else {
            this.removeComponent(cOld);
        }

        // The parent is cleared so the single-parent check in insertComponent passes; a not-found
        // cOld gives index -1 and inserts at 0.
        cNew.setParent((ComponentContainer) null);
        if (index < 0) {
            index = 0;
        }

        this.insertComponent(index, cNew);
        if (refocus) {
            if (cNew.isFocusable()) {
                cNew.takeFocus();
            } else if ((cNew instanceof ComponentContainer)) {
                ComponentContainer cc = (ComponentContainer) cNew;
                cc.isDisplayable();
            }
        }
    }

    /**
     * super.onAttached runs only once; children are notified on every call.
     */
    final void onAttached() {
        if (!this.isAttached()) {
            super.onAttached();
        }
        /*
         * Children are notified even if this Component is already 'attached'.
         */
        for (int i = 0, n = this.children.size(); i < n; ++i) {
            ((Component) this.children.elementAt(i)).onAttached();
        }
    }

    /**
     * Remove component from this container.
     *
     * @param c component to be removed.
     */
    public void removeComponent(Component c) {
        // The scheduler is captured before the parent is cleared, since c cannot reach it
        // afterwards.
        Scheduler scheduler = c.getScheduler();
        this.layout.releaseComponent(c);
        c.onDetached();

        this.children.removeElement(c);
        c.setParent((ComponentContainer) null);
        c.updateLayout(true);

        if (scheduler != null) {
            // Focus is dropped when it is on c or anywhere inside c.
            if (scheduler.getFocused() == c || (c instanceof ComponentContainer)
                    && ((ComponentContainer) c).containsComponent(scheduler.getFocused())) {
                scheduler.setFocused(null);
            }
            scheduler.repaint();
            if (c.hasEffect()) {
                scheduler.removeEffect((Effect) c);
            }
        }
        this.updateLayout(true);
    }

    /**
     * Stops and drops this container's temporary frame runners so none outlive the detachment.
     */
    final void onDetached() {
        super.onDetached();
        for (int i = 0, n = this.children.size(); i < n; ++i) {
            ((Component) this.children.elementAt(i)).onDetached();
        }

        if (this.tempListeners != null) {
            for (int i = 0, n = this.tempListeners.size(); i < n; ++i) {
                ((FrameRunner) this.tempListeners.elementAt(i)).stop();
            }
            this.tempListeners.removeAllElements();
            this.tempListeners = null;
        }
    }

    /**
     * Focus inside this container is cleared once here, before the children are removed.
     */
    public void removeAll() {
        Scheduler scheduler = this.getScheduler();
        Component c;
        if (scheduler != null && (c = scheduler.getFocused()) != null && this.containsComponent(c)) {
            scheduler.setFocused(null);
        }
        // Iterate over a copy, since removeComponent modifies children
        Object[] objs = new Object[this.children.size()];
        this.children.copyInto(objs);
        for (int i = 0; i < objs.length; ++i) {
            this.removeComponent((Component) objs[i]);
        }
    }

    /**
     * With a scheduler the whole scheduler is validated and repainted; without one, only this
     * container.
     */
    public final void revalidateNow() {
        this.updateLayout(true);
        Scheduler scheduler = this.getScheduler();
        if (scheduler != null) {
            scheduler.validate();
            scheduler.repaintNow();
        } else {
            this.validate();
            this.repaintNow();
        }
    }

    /**
     * @see #paint
     */
    public void paintContent(Canvas2 g) {
        // Layout is brought up to date before painting. Children are painted relative to this
        // origin, and the translation is undone afterwards.
        this.validate();
        g.translate(this.getX() - this.scrollX, this.getY() - this.scrollY);
        for (int i = 0, n = this.children.size(); i < n; ++i) {
            final Component c = (Component) this.children.elementAt(i);
            c.paint(g, false);
        }
        g.translate(this.scrollX - this.getX(), this.scrollY - this.getY());
    }

    /** How far the content of a scrollable container is scrolled: children are drawn this much higher (left). */
    private int scrollX;
    private int scrollY;

    public final int getScrollX() {
        return this.scrollX;
    }

    public final int getScrollY() {
        return this.scrollY;
    }

    /**
     * Scrolls a scrollable container so that area (in its content's coordinates) is inside its
     * bounds, as far as the content reaches, then asks the ancestors to show the area too.
     */
    public void showArea(Bounds area, Component c) {
        final int oldX = this.scrollX, oldY = this.scrollY;
        if (this.scrollableY && this.getHeight() > 0) {
            this.scrollY = scrollTo(this.scrollY, area.getY(), area.getHeight(), this.getHeight(), this.getContentHeight());
        }
        if (this.scrollableX && this.getWidth() > 0) {
            this.scrollX = scrollTo(this.scrollX, area.getX(), area.getWidth(), this.getWidth(), this.getContentWidth());
        }
        if (oldX != this.scrollX || oldY != this.scrollY) {
            this.repaint();
        }
        super.showArea(new Bounds(area.getX() - this.scrollX, area.getY() - this.scrollY, area.getWidth(), area.getHeight()), c);
    }

    /** The offset that shows [start, start + length) in a view of the given size over content of the given size. */
    private static int scrollTo(int offset, int start, int length, int view, int content) {
        if (start + length > offset + view) {
            offset = start + length - view;
        }
        if (start < offset) {
            offset = start;
        }
        return Math.max(0, Math.min(offset, content - view));
    }

    /**
     * With above, the siblings after c are repainted (drawn over it); otherwise those before it.
     * For c at index 2 of 5, above repaints 3 and 4; below repaints 0 and 1. The region is in
     * absolute coordinates.
     */
    final void paintSiblings(Canvas2 g, Component c, int x, int y, int w, int h, boolean above) {
        // Siblings only need to be painted if the layout keeps paint order
        if (!this.layout.isCompatible())
            return;

        if (this.children.contains(c)) {
            int i = this.children.indexOf(c);
            int limit = (above) ? i + 1 : 0;
            int to = (above) ? this.children.size() : i;
            for (int j = limit; j < to; ++j) {
                final Component sibling = (Component) this.children.elementAt(j);
                final Bounds siblingBounds = sibling.getBounds();

                if (Bounds.intersects(x, y, w, h, sibling.getAbsoluteX(), sibling.getAbsoluteY(), siblingBounds.getWidth(), siblingBounds.getHeight())) {
                    sibling.paint(g, false);
                }
            }
        }
    }

    /**
     * Force validation of layout if the last edit invalidated it.
     */
    public void validate() {
        // The flag is cleared before layout, so a validate() reached during doLayout does not lay
        // out again.
        if (this.needsLayout) {
            this.needsLayout = false;
            this.doLayout();
        }
    }

    /**
     * Lay out the contents of this {@code ComponentContainer}. The
     * default implementation calls the {@code layoutContainer} method of
     * the {@linkplain #getLayout() assigned layout} and then recurses into
     * child containers.
     */
    protected void doLayout() {
        // Nested containers are laid out whatever their own needsLayout flag, and those flags are
        // left as they are.
        this.layout.layoutContainer(this);

        for (int i = 0, n = this.getComponentCount(); i < n; ++i) {
            final Component c = this.getComponent(i);
            if (c instanceof ComponentContainer) {
                ((ComponentContainer) c).doLayout();
            }
        }
    }

    /**
     * Returns the number of components in this container.
     *
     * @return Number of components in this container
     */
    public final int getComponentCount() {
        return this.children.size();
    }

    /**
     * Returns the ith component in this container.
     *
     * @param i index of the required component
     * @return the ith component in this container
     */
    public final Component getComponent(int i) {
        return (Component) this.children.elementAt(i);
    }

    /**
     * Returns the index of {@code c}.
     */
    public int indexOfComponent(Component c) {
        for (int i = 0, n = this.getComponentCount(); i < n; ++i) {
            final Component child = this.getComponent(i);
            // Matches by equals, not identity.
            if (child.equals(c)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Tests if this container has c.
     *
     * @param c a Component.
     * @return true if c is contained directly or indirectly in this container.
     */
    public final boolean containsComponent(Component c) {
        // Searches the whole subtree depth-first, matching by equals.
        for (int i = 0, n = this.children.size(); i < n; ++i) {
            final Component child = this.getComponent(i);
            if (child.equals(c)) {
                return true;
            }
            if (child instanceof ComponentContainer) {
                boolean unwrap = ((ComponentContainer) child).containsComponent(c);
                if (unwrap) return true;
            }
        }
        return false;
    }

    /**
     * Attempts to scroll this {@code ComponentContainer} if
     * {@code isScrollableXXX()} is {@code true}, so that
     * {@code target} is fully visible.
     */
    protected void scrollIntoView(Component target) {
        if (!this.isScrollable()) {
            return;
        }
        if (target == null) {
            return;
        }
        Scheduler scheduler = null;
        // For a target at depth 0, the area runs from this container's origin to the target's far
        // corner.
        if (target.getParent() != null && (scheduler = this.getScheduler()) != null && scheduler.getDepth(target) == 0) {
            Bounds bounds = new Bounds(0, 0, target.getX() + target.getWidth(), target.getY() + target.getHeight());
            this.showArea(bounds, this);
        } else {
            this.showArea(target.getBounds(), target);
        }
    }

    /**
     * Finds the deepest Component belonging to this container at the
     * specified location.
     *
     * @param x x-offset
     * @param y y-offset
     * @return the deepest Component at (x, y) if contained in this
     * otherwise <code>null</code>.
     */
    public final Component findComponentAt(int x, int y) {
        // Children are tested last to first because later children paint on top. A container hit
        // is searched in turn; if none of its children contains the point, that container is
        // returned.
        ComponentContainer cc = this;
        search:
        while (true) {
            Component c;
            for (int i = cc.children.size() - 1; i >= 0; --i) {
                c = cc.getComponent(i);

                if (c.containsPoint(x, y)) {
                    if (c instanceof ComponentContainer) {
                        cc = (ComponentContainer) c;
                        continue search;
                    }
                    return c;
                }
            }

            if (cc.containsPoint(x, y)) {
                return cc;
            }
            return null;
        }
    }

    public void handlePointer(int[] x, int[] y) {
        // Only the first pointer is used.
        final Component c = this.findComponentAt(x[0], y[0]);
        if (c != null) {
            if (c.isFocusable()) {
                c.takeFocus();
            }
        }
    }

    public void pointerPressed(int x, int y) {
        if (!this.isInputBlocked()) {
            Component c = this.findComponentAt(x, y);
            // A press on the container itself goes to the base handler; a press on a descendant
            // goes to that descendant.
            if (c == this) {
                super.pointerPressed(x, y);
            } else if (c != null) {
                c.pointerPressed(x, y);
            }
        }
    }

    /** Set while this container measures its children (see needsVerticalScroll and needsHorizontalScroll). */
    private boolean measuring;

    protected Size computeLayoutSize() {
        // While this container is measured, a child asking whether it scrolls would measure it
        // again without end; it counts as not scrolling until the measure is done.
        measuring = true;
        try {
            return this.layout.calcPreferredSize(this);
        } finally {
            measuring = false;
        }
    }

    protected String describe() {
        String className, layoutName;
        className = this.layout.getClass().getName();
        layoutName = className.substring(className.lastIndexOf('.') + 1);
        return super.describe() +
                ", layout = " + layoutName +
                ", scrollableX = " + this.scrollableX +
                ", scrollableY = " + this.scrollableY +
                ", components = " + this.componentNames();
    }

    private String componentNames() {
        String child = "[";
        for (int i = 0; i < this.children.size(); ++i) {
            String className = this.children.elementAt(i).getClass().getName();
            className = className.substring(className.lastIndexOf('.') + 1);
            child += className + ", ";
        }
        // The trailing ", " is removed; no children gives "[]".
        if (child.length() > 1) {
            child = child.substring(0, child.length() - 2);
        }
        return child + "]";
    }

    /**
     * Determine whether this {@code ComponentContainer} will require a
     * horizontal scrollbar for full visibility.
     */
    public final boolean needsHorizontalScroll() {
        // False whenever horizontal scrolling is off, whatever the sizes, and while this
        // container measures its children (as needsVerticalScroll).
        if (!this.scrollableX || this.measuring) return false;
        Size components = this.getSize();
        return components.getWidth() > this.getWidth();
    }

    /**
     * Determine whether this {@code ComponentContainer} will require a
     * vertical scrollbar for full visibility.
     */
    public final boolean needsVerticalScroll() {
        if (!this.scrollableY || this.measuring) return false;
        Size components = this.getSize();
        return components.getHeight() > this.getHeight();
    }

    /**
     * Enable or disable the ability to scroll horizontally. Passing
     * {@code true} indicates that the {@code ComponentContainer} can
     * be scrolled horizontally if and only if it
     * {@linkplain #needsHorizontalScroll}.
     */
    public void setScrollableX(boolean scrollable) {
        this.scrollableX = scrollable;
    }

    /**
     * Enable or disable the ability to scroll vertically. Passing {@code
     * true} indicates that the {@code ComponentContainer} can be
     * scrolled vertically if and only if it {@linkplain
     * #needsVerticalScroll()}.
     */
    public void setScrollableY(boolean scrollable) {
        this.scrollableY = scrollable;
    }

    /**
     * True when scrolling is enabled on either axis.
     */
    public boolean isScrollable() {
        return this.scrollableX || this.scrollableY;
    }

    /**
     * Enable or disable the ability to scroll both vertically and
     * horizontally.
     * <p/>
     * This is equivalent to calling:<pre>
     * setScrollableX(scrollable);
     * setScrollableY(scrollable);</pre>
     *
     * @see #setScrollableX(boolean)
     * @see #setScrollableY(boolean)
     */
    public void setScrollable(boolean scrollable) {
        this.setScrollableX(scrollable);
        this.setScrollableY(scrollable);
    }

    /**
     * Propagates an enabled/disabled state change to this
     * {@code ComponentContainer} and all its contained components.
     *
     * @param enabled new enabled state
     */
    public final void setEnabledRecursive(boolean enabled) {
        // Propagates only when this container's state changes, so a container already in the
        // target state never reaches its children.
        if (this.isEnabled() != enabled) {
            super.setEnabledRecursive(enabled);
            for (int i = 0, n = this.children.size(); i < n; ++i) {
                this.getComponent(i).setEnabledRecursive(enabled);
            }
        }
    }

    protected String componentName() {
        return "Container";
    }

    /**
     * Package access to the temporary frame runners; the setter replaces the list and returns it.
     */
    static Vector getTempListeners(ComponentContainer c) {
        return c.tempListeners;
    }

    static Vector setTempListeners(ComponentContainer c, Vector tempListeners) {
        return c.tempListeners = tempListeners;
    }
}
