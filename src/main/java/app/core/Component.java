package app.core;

import app.core.animation.Effect;
import app.core.geom.Bounds;
import app.core.geom.Size;
import app.core.config.ResourceConfig;
import app.core.resource.Resource;

/**
 * Base of every widget: bounds relative to the parent, a place in the container tree under a
 * Scheduler (the form), an unselected and a selected style, focus, visibility and enabled state,
 * painting, preferred size, keys and pointer. Components are Effects: a Scheduler that has one
 * registered calls animate() once a frame, and repaints when it answers true.
 */
public class Component implements Effect {
    /** Sides for padding and margin. */
    public static final int TOP = 0;
    public static final int LEFT = 1;
    public static final int BOTTOM = 2;
    public static final int RIGHT = 3;

    private int x;
    private int y;
    private int width;
    private int height;
    private Size preferredSize;
    private ComponentContainer parent;
    private boolean attached;

    private Resource style;
    private Resource selectedStyle;

    private boolean focusable = true;
    private boolean focused;
    private boolean visible = true;
    private boolean enabled = true;
    private boolean opaque = true;
    private boolean highlighted;
    private boolean active;
    private boolean painted = true;
    private boolean autoFocus;

    private Component focusUp;
    private Component focusDown;
    private Component focusLeft;
    private Component focusRight;

    /** Set by the key handlers when they acted on the last key. */
    protected boolean handled;

    public Component() {
    }

    // ---- geometry ----

    public int getX() {
        return x;
    }

    public int getY() {
        return y;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public void setX(int x) {
        this.x = x;
    }

    public void setY(int y) {
        this.y = y;
    }

    public void setWidth(int width) {
        this.width = width;
    }

    public void setHeight(int height) {
        this.height = height;
    }

    /** Sets width and height from a size. */
    public void setBounds(Size size) {
        setWidth(size.getWidth());
        setHeight(size.getHeight());
    }

    /** Current bounds, relative to the parent. */
    public Bounds getBounds() {
        return new Bounds(x, y, width, height);
    }

    /** X on the screen: the sum of the x of this component and all its ancestors. */
    public int getAbsoluteX() {
        int ax = x;
        for (ComponentContainer p = parent; p != null; p = p.getParent()) {
            ax += p.getX() - p.getScrollX();
        }
        return ax;
    }

    public int getAbsoluteY() {
        int ay = y;
        for (ComponentContainer p = parent; p != null; p = p.getParent()) {
            ay += p.getY() - p.getScrollY();
        }
        return ay;
    }

    /** True when the screen point (px, py) falls inside this component. */
    public boolean containsPoint(int px, int py) {
        int ax = getAbsoluteX();
        int ay = getAbsoluteY();
        return visible && px >= ax && px < ax + width && py >= ay && py < ay + height;
    }

    /**
     * The size this component asks its layout for: the one set by setPreferredSize, else the one
     * its content needs (computeLayoutSize, padding included).
     */
    public Size getPreferredSize() {
        if (preferredSize != null) {
            return preferredSize;
        }
        return computeLayoutSize();
    }

    public void setPreferredSize(Size size) {
        this.preferredSize = size;
    }

    /** True: the preferred size follows the content; false: it stays the one the content needs now. */
    public void setAutoSize(boolean auto) {
        this.preferredSize = auto ? null : computeLayoutSize();
    }

    /** The style whose skin (setSkin) paints around this component. */
    public Resource getBorder() {
        return getUnselectedStyle();
    }

    /** True while attached to a form and visible. */
    public boolean isShowing() {
        return isAttached() && isVisible();
    }

    /** Flags of the component's input; a plain component has none (TextComponent has its constraints). */
    public int getFlags() {
        return 0;
    }

    /** Same as setBounds(Size). */
    public void setSize(Size size) {
        setBounds(size);
    }

    /** Same as setFocus. */
    public void setFocused(boolean focused) {
        setFocus(focused);
    }

    /** Fixes the preferred height and keeps the computed width. */
    public void setPreferredHeight(int h) {
        this.preferredSize = new Size(getContentWidth(), h);
    }

    public int getPreferredWidth() {
        return getPreferredSize().getWidth();
    }

    public int getPreferredHeight() {
        return getPreferredSize().getHeight();
    }

    /** The size the content needs, as laid out; see getPreferredSize. */
    public Size getSize() {
        return getPreferredSize();
    }

    public int getContentWidth() {
        return getPreferredSize().getWidth();
    }

    public int getContentHeight() {
        return getPreferredSize().getHeight();
    }

    /**
     * The size the content of this component needs, padding included. A plain component has only
     * its padding; subclasses with content add theirs.
     */
    protected Size computeLayoutSize() {
        Resource s = getStyle();
        return new Size(s.getPadding(LEFT) + s.getPadding(RIGHT), s.getPadding(TOP) + s.getPadding(BOTTOM));
    }

    /** Padding of the current style on the given side. */
    public int getPadding(int side) {
        return getStyle().getPadding(side);
    }

    /** Same padding on all four sides, in both styles. */
    public void setPadding(int padding) {
        getUnselectedStyle().setPadding(padding, padding, padding, padding);
        getSelectedStyle().setPadding(padding, padding, padding, padding);
    }

    // ---- tree ----

    public ComponentContainer getParent() {
        return parent;
    }

    public void setParent(ComponentContainer parent) {
        this.parent = parent;
    }

    /** The form this component is shown in: the nearest Scheduler up the tree, or null. */
    public Scheduler getScheduler() {
        Component c = this;
        while (c != null) {
            if (c instanceof Scheduler) {
                return (Scheduler) c;
            }
            c = c.parent;
        }
        return null;
    }

    /** Same as getScheduler. */
    public Scheduler getScreen() {
        return getScheduler();
    }

    public boolean isAttached() {
        return attached;
    }

    void onAttached() {
        attached = true;
        if (active) {
            getScheduler().addEffect(this);
        }
        onAttach();
        if (autoFocus && isFocusable()) {
            takeFocus();
        }
    }

    void onDetached() {
        Scheduler s = getScheduler();
        if (active && s != null) {
            s.removeEffect(this);
        }
        attached = false;
        onDetach();
    }

    /** Called when this component comes under a shown Scheduler. */
    protected void onAttach() {
    }

    /** Called when this component leaves its Scheduler; undo what onAttach did. */
    protected void onDetach() {
    }

    /**
     * Called when the layout must be worked out again. A component has no layout of its own, so
     * it only repaints; containers override this to mark themselves dirty.
     */
    protected void updateLayout(boolean byUser) {
        if (byUser) {
            repaint();
        }
    }

    /**
     * Scrolls the nearest scrollable ancestor so that area (relative to c) is visible.
     */
    public void showArea(Bounds area, Component c) {
        if (parent != null) {
            parent.showArea(new Bounds(area.getX() + x, area.getY() + y, area.getWidth(), area.getHeight()), c);
        }
    }

    // ---- style ----

    /** The style for the current state: the selected one while focused or highlighted. */
    public Resource getStyle() {
        return focused || highlighted ? getSelectedStyle() : getUnselectedStyle();
    }

    public Resource getResource() {
        return getStyle();
    }

    /** The style set with setBase, else the theme's style of componentName(), if it has one. */
    public Resource getUnselectedStyle() {
        if (style == null) {
            ResourceConfig theme = ResourceConfig.getInstance();
            String name = componentName();
            style = name != null && theme.exists(name + ".") ? theme.get(name) : new Resource();
        }
        return style;
    }

    public Resource getSelectedStyle() {
        if (selectedStyle == null) {
            ResourceConfig theme = ResourceConfig.getInstance();
            String name = componentName();
            selectedStyle = name != null && theme.exists(name + ".sel#") ? theme.getSelection(name) : new Resource(getUnselectedStyle());
        }
        return selectedStyle;
    }

    /** Sets the unselected style. */
    public void setBase(Resource style) {
        this.style = style;
        repaint();
    }

    /** Sets the selected (focused) style. */
    public void setSelected(Resource style) {
        this.selectedStyle = style;
        repaint();
    }

    // ---- state ----

    public boolean isFocusable() {
        return focusable && enabled && visible;
    }

    public void setFocusable(boolean focusable) {
        this.focusable = focusable;
    }

    public boolean hasFocus() {
        return focused;
    }

    /** Sets the focus flag; the Scheduler calls this when its focus moves. */
    public void setFocus(boolean focused) {
        if (this.focused != focused) {
            this.focused = focused;
            if (focused) {
                focusGained();
            } else {
                focusLost();
            }
            repaint();
        }
    }

    protected void focusGained() {
    }

    protected void focusLost() {
    }

    /** Asks the Scheduler for focus; without one nothing happens. */
    public void takeFocus() {
        Scheduler s = getScheduler();
        if (s != null) {
            s.setFocused(this);
        }
    }

    public void setFocusUp(Component c) {
        focusUp = c;
    }

    public void setFocusDown(Component c) {
        focusDown = c;
    }

    public void setFocusLeft(Component c) {
        focusLeft = c;
    }

    public void setFocusRight(Component c) {
        focusRight = c;
    }

    public Component getFocusUp() {
        return focusUp;
    }

    public Component getFocusDown() {
        return focusDown;
    }

    Component getFocusLeft() {
        return focusLeft;
    }

    Component getFocusRight() {
        return focusRight;
    }

    public boolean isVisible() {
        return visible;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
        repaint();
    }

    /** Sets the enabled state; containers pass it on to their children. */
    public void setEnabledRecursive(boolean enabled) {
        setEnabled(enabled);
    }

    /** An opaque component paints its style's background. */
    public void setOpaque(boolean opaque) {
        this.opaque = opaque;
    }

    public boolean isOpaque() {
        return opaque;
    }

    /** Same as setFocusable. */
    public void setSelectable(boolean selectable) {
        setFocusable(selectable);
    }

    /** Shows the selected style without having focus. */
    public void setHighlighted(boolean highlighted) {
        this.highlighted = highlighted;
        repaint();
    }

    public boolean isHighlighted() {
        return highlighted;
    }

    /**
     * An active component is advanced every frame: it stays registered as an Effect with its
     * Scheduler while attached.
     */
    public void setActive(boolean active) {
        this.active = active;
        Scheduler s = getScheduler();
        if (attached && s != null) {
            if (active) {
                s.addEffect(this);
            } else {
                s.removeEffect(this);
            }
        }
    }

    public boolean isActive() {
        return active;
    }

    /**
     * With false the component keeps its place in the layout but draws nothing of its own (no
     * background, content or border); a container still draws its children.
     */
    public void setPainted(boolean painted) {
        this.painted = painted;
        repaint();
    }

    public boolean isPainted() {
        return painted;
    }

    /** With true the component takes focus when it comes under a shown Scheduler. */
    public void setAutoFocus(boolean autoFocus) {
        this.autoFocus = autoFocus;
    }

    /** True when the component is shown and laid out. */
    public boolean isReady() {
        return attached && visible && width > 0 && height > 0;
    }

    /** True when keys and pointer should be ignored: a disabled or hidden component. */
    public boolean isInputBlocked() {
        return !enabled || !visible;
    }

    /** True when this component is registered with its Scheduler as an Effect. */
    public boolean hasEffect() {
        Scheduler s = getScheduler();
        return s != null && s.hasEffect(this);
    }

    /** True when the component is shown on a Scheduler that may animate changes. */
    public boolean isAnimated() {
        return attached && getScheduler() != null;
    }

    /** True when the last key given to this component was acted on. */
    public boolean isHandled() {
        return handled;
    }

    // ---- per-frame hook ----

    /**
     * Advances this component one frame while it is registered with the Scheduler; answers
     * whether it changed and needs painting. A plain component has nothing to advance.
     */
    public boolean animate() {
        return false;
    }

    // ---- paint ----

    /**
     * Paints this component at its bounds in the parent's coordinates: background, content
     * (paint(Canvas2)) and border, clipped to the bounds. With paintIntersects the siblings laid
     * over it are painted again on top.
     */
    public void paint(Canvas2 g, boolean paintIntersects) {
        if (!visible || width <= 0 || height <= 0) {
            return;
        }
        int cx = g.getClipX();
        int cy = g.getClipY();
        int cw = g.getClipWidth();
        int ch = g.getClipHeight();
        g.clipRect(x, y, width, height);
        if (g.getClipWidth() > 0 && g.getClipHeight() > 0) {
            if (painted) {
                paintBackground(g);
                // A skin (the map behind a screen's form, a drop shadow) lies under the content.
                if (borderVisible && getStyle().getSkin() != null) {
                    getStyle().getSkin().draw(g, getBounds());
                }
                paint(g);
                if (borderVisible) {
                    paintBorder(g);
                }
            } else if (this instanceof ComponentContainer) {
                // Nothing of its own; a container still draws its children (a curtain row's label).
                paint(g);
            }
        }
        g.setClip(cx, cy, cw, ch);
        if (paintIntersects && parent != null) {
            parent.paintSiblings(g, this, getAbsoluteX(), getAbsoluteY(), width, height, true);
        }
    }

    /** Whether paint draws the style's border (on by default). */
    private boolean borderVisible = true;

    public void setBorderVisible(boolean visible) {
        borderVisible = visible;
        repaint();
    }

    /**
     * Paints the content of this component at its bounds (getX(), getY()) in the parent's
     * coordinates; the background is already painted.
     */
    public void paint(Canvas2 g) {
        paintContent(g);
    }

    /** Content painter of components that have one; a plain component has no content. */
    public void paintContent(Canvas2 g) {
    }

    /**
     * Fills the bounds with the style's background colour when opaque and not transparent, then
     * draws its background image, if any, at the top left.
     */
    protected void paintBackground(Canvas2 g) {
        Resource s = getStyle();
        if (opaque && s.getTransparency() != 0) {
            g.setColor(s.getBgColor());
            g.fillRect(x, y, width, height);
        }
        if (s.getBgImage() != null) {
            g.drawImage(s.getBgImage(), x, y);
        }
    }

    /**
     * Draws the style's image border (an Alignment), if any, over the content; a style with a
     * skin has it drawn under the content instead (paint).
     */
    protected void paintBorder(Canvas2 g) {
        if (getStyle().getSkin() == null && getStyle().getBorder() != null) {
            getStyle().getBorder().draw(g, this);
        }
    }

    /** Asks the Scheduler to repaint this component on the next frame. */
    public void repaint() {
        Scheduler s = getScheduler();
        if (s != null && visible) {
            s.repaint(this);
        }
    }

    /** Repaints this component at once. */
    public void repaintNow() {
        Scheduler s = getScheduler();
        if (s != null && visible) {
            s.repaintNow();
        }
    }

    // ---- keys ----

    /** Key pressed while this component has focus. */
    public void scrollTo(int keyCode) {
        handled = false;
    }

    /** Key released while this component has focus. */
    public void scrollBy(int keyCode) {
        handled = false;
    }

    /** Key repeated while this component has focus. */
    public void dispatchKeyRepeat(int keyCode) {
        handled = false;
    }

    // ---- pointer (screen coordinates) ----

    /** A press takes focus for a focusable component. */
    public void pointerPressed(int px, int py) {
        if (isFocusable()) {
            takeFocus();
        }
    }

    public void pointerReleased(int px, int py) {
    }

    public void pointerDragged(int px, int py) {
    }

    /** Multi-pointer press: the first pointer counts. */
    public void handlePointer(int[] px, int[] py) {
        pointerPressed(px[0], py[0]);
    }

    // ---- identity ----

    /** Short name used in debug output and as the theme key of the default style. */
    protected String componentName() {
        return "Component";
    }

    protected String describe() {
        return componentName() + "[x=" + x + ", y=" + y + ", width=" + width + ", height=" + height
                + ", focusable=" + focusable + ", visible=" + visible + "]";
    }

    public String toString() {
        return describe();
    }
}
