package app.core;

import app.core.animation.Effect;
import app.core.geom.Bounds;
import app.core.event.ActionEvent;
import app.core.event.CommandListener2;

import java.util.Vector;

/**
 * The form: the root container of a screen, shown full screen on Display2. It holds the focused
 * component and moves focus with the arrow keys, hands keys and pointer events to the focused or
 * touched component, keeps the registry of effects advanced once a frame, and passes fired
 * commands that nothing consumed to its command listener (setModel).
 */
public class Scheduler extends ComponentContainer {
    /** Key codes of the default device. */
    public static final int KEY_FIRE = -5;
    public static final int KEY_LEFT_SOFT = -6;
    public static final int KEY_RIGHT_SOFT = -7;
    public static final int KEY_CLEAR = -8;
    public static final int KEY_BACK = -11;
    public static final int KEY_MENU = -12;

    /** Game actions, as lcdui Canvas numbers them. */
    private static final int UP = 1;
    private static final int LEFT = 2;
    private static final int RIGHT = 5;
    private static final int DOWN = 6;
    private static final int FIRE = 8;

    private Component focused;
    private final Vector effects = new Vector();
    private CommandListener2 model;

    public Scheduler() {
        setPadding(0);
    }

    // ---- display ----

    /** Shows this form full screen on Display2. */
    public void onStart() {
        Display2 d = Display2.getInstance();
        setX(0);
        setY(0);
        setWidth(d.getWidth());
        setHeight(d.getHeight());
        updateLayout(true);
        if (!isAttached()) {
            onAttached();
        }
        d.setCurrent(this);
        if (focused == null) {
            Component first = findFirstFocusable(this);
            if (first != null) {
                setFocused(first);
            }
        }
        repaint();
    }

    public void show() {
        onStart();
    }

    /** The container the screen content is added to: the form itself. */
    public ComponentContainer getRootContainer() {
        return this;
    }

    // ---- focus ----

    public Component getFocused() {
        return focused;
    }

    /** Moves focus to c (or clears it with null) and repaints both. */
    public void setFocused(Component c) {
        if (focused == c) {
            return;
        }
        Component old = focused;
        focused = c;
        if (old != null) {
            old.setFocus(false);
        }
        if (c != null) {
            c.setFocus(true);
            c.showArea(new Bounds(0, 0, c.getWidth(), c.getHeight()), c);
        }
        repaint();
    }

    /**
     * Depth of c below this form: 0 for a direct child, 1 for a grandchild; -1 when c is not in
     * this form.
     */
    public int getDepth(Component c) {
        int depth = -1;
        for (Component p = c; p != null; p = p.getParent()) {
            if (p == this) {
                return depth;
            }
            ++depth;
        }
        return -1;
    }

    /** The first focus stop in tree order (see collectFocusable). */
    private static Component findFirstFocusable(ComponentContainer cc) {
        for (int i = 0, n = cc.getComponentCount(); i < n; ++i) {
            Component c = cc.getComponent(i);
            if (c instanceof ComponentContainer && c.isVisible()) {
                Component f = findFirstFocusable((ComponentContainer) c);
                if (f != null) {
                    return f;
                }
            }
            if (c.isFocusable()) {
                return c;
            }
        }
        return null;
    }

    /**
     * Focusable components in tree order. A focusable container (a selectable body) is a stop only
     * when nothing inside it takes focus.
     */
    private void collectFocusable(ComponentContainer cc, Vector out) {
        for (int i = 0, n = cc.getComponentCount(); i < n; ++i) {
            Component c = cc.getComponent(i);
            int before = out.size();
            if (c instanceof ComponentContainer && c.isVisible()) {
                collectFocusable((ComponentContainer) c, out);
            }
            if (c.isFocusable() && out.size() == before) {
                out.addElement(c);
            }
        }
    }

    /**
     * Moves focus for an arrow: the component linked for that direction if there is one, else the
     * next (down, right) or previous (up, left) focusable component in tree order. Answers whether
     * focus moved.
     */
    private boolean moveFocus(int action) {
        Component next = null;
        if (focused != null) {
            switch (action) {
                case UP:
                    next = focused.getFocusUp();
                    break;
                case DOWN:
                    next = focused.getFocusDown();
                    break;
                case LEFT:
                    next = focused.getFocusLeft();
                    break;
                case RIGHT:
                    next = focused.getFocusRight();
                    break;
            }
        }
        if (next == null) {
            Vector order = new Vector();
            collectFocusable(this, order);
            if (order.size() == 0) {
                return false;
            }
            int i = focused == null ? -1 : order.indexOf(focused);
            boolean forward = action == DOWN || action == RIGHT;
            if (i < 0) {
                next = (Component) order.elementAt(forward ? 0 : order.size() - 1);
            } else {
                int j = forward ? i + 1 : i - 1;
                if (j < 0 || j >= order.size()) {
                    if (!inCircular(focused)) {
                        return false;
                    }
                    j = forward ? 0 : order.size() - 1;
                }
                next = (Component) order.elementAt(j);
            }
        }
        setFocused(next);
        return true;
    }

    /** True when a container round c wraps the focus (ComponentContainer.setCircular). */
    private static boolean inCircular(Component c) {
        for (ComponentContainer p = c.getParent(); p != null; p = p.getParent()) {
            if (p.isCircular()) {
                return true;
            }
        }
        return false;
    }

    private static int gameAction(int keyCode) {
        return Display2.getInstance().getGameAction(keyCode);
    }

    // ---- keys (pressed, released, repeated) ----

    /** Key pressed: the focused component first, then the arrows move focus. */
    public void scrollTo(int keyCode) {
        handled = false;
        if (focused != null && !focused.isInputBlocked()) {
            focused.scrollTo(keyCode);
            if (focused != null && focused.isHandled()) {
                handled = true;
                return;
            }
        }
        int action = gameAction(keyCode);
        if (action == UP || action == DOWN || action == LEFT || action == RIGHT) {
            handled = moveFocus(action);
        }
    }

    /** Key released: to the focused component, which fires on release. */
    public void scrollBy(int keyCode) {
        handled = false;
        if (focused != null && !focused.isInputBlocked()) {
            focused.scrollBy(keyCode);
            handled = focused != null && focused.isHandled();
        }
    }

    /** Key repeated: to the focused component, else the arrows keep moving focus. */
    public void dispatchKeyRepeat(int keyCode) {
        handled = false;
        if (focused != null && !focused.isInputBlocked()) {
            focused.dispatchKeyRepeat(keyCode);
            if (focused != null && focused.isHandled()) {
                handled = true;
                return;
            }
        }
        int action = gameAction(keyCode);
        if (action == UP || action == DOWN || action == LEFT || action == RIGHT) {
            handled = moveFocus(action);
        }
    }

    /** True for the fire key or any key whose game action is fire. */
    public static boolean isFire(int keyCode) {
        return keyCode == KEY_FIRE || gameAction(keyCode) == FIRE;
    }

    // ---- pointer ----

    public void pointerReleased(int px, int py) {
        Component c = findComponentAt(px, py);
        if (c != null && c != this && !c.isInputBlocked()) {
            c.pointerReleased(px, py);
        }
    }

    public void pointerDragged(int px, int py) {
        Component c = focused != null ? focused : findComponentAt(px, py);
        if (c != null && c != this && !c.isInputBlocked()) {
            c.pointerDragged(px, py);
        }
    }

    // ---- commands ----

    /** Sets the listener that gets the commands fired in this form that nothing consumed. */
    public void setModel(CommandListener2 listener) {
        this.model = listener;
    }

    /** Hands an unconsumed command event to the form's listener. */
    public void dispatchCommand(ActionEvent event) {
        if (!event.isConsumed() && model != null) {
            model.onAction(event);
        }
    }

    // ---- effects ----

    /** Registers an effect to be advanced once a frame. Registering twice keeps one entry. */
    public void addEffect(Effect e) {
        if (!effects.contains(e)) {
            effects.addElement(e);
        }
    }

    public void removeEffect(Effect e) {
        effects.removeElement(e);
    }

    public boolean hasEffect(Effect e) {
        return effects.contains(e);
    }

    /** True while a transition (a FrameRunner swapping two components) is running on this form. */
    boolean hasTransition() {
        for (int i = 0; i < effects.size(); ++i) {
            if (effects.elementAt(i) instanceof FrameRunner) {
                return true;
            }
        }
        return false;
    }

    /**
     * Advances every registered effect one frame and answers whether any changed; a change
     * schedules a repaint.
     */
    public boolean animate() {
        boolean changed = false;
        Object[] list = new Object[effects.size()];
        effects.copyInto(list);
        for (int i = 0; i < list.length; ++i) {
            if (((Effect) list[i]).animate()) {
                changed = true;
            }
        }
        if (changed) {
            repaint();
        }
        return changed;
    }

    /** Called when the last transition ended: the form is repainted in its final state. */
    public void stopIdle() {
        repaint();
    }

    // ---- painting ----

    /**
     * Paints the form from the screen origin, then the registered effects that are not
     * components (transitions, overlays) over it.
     */
    public void paint(Canvas2 g, boolean paintIntersects) {
        super.paint(g, paintIntersects);
        Object[] list = new Object[effects.size()];
        effects.copyInto(list);
        for (int i = 0; i < list.length; ++i) {
            if (!(list[i] instanceof Component)) {
                ((Effect) list[i]).paint(g);
            }
        }
    }

    /** Paints the form's own background under its components (a screen's body may not fill it). */
    public void paint(Canvas2 g) {
        paintBackground(g);
        super.paint(g);
    }

    /** Requests a repaint of the whole form on the next frame. */
    public void repaint() {
        Display2 d = Display2.getInstance();
        if (d.getCurrent() == this) {
            d.repaint();
        }
    }

    /** Requests a repaint for a component of this form. */
    /** Lays the form out again and repaints it. */
    public void refresh() {
        requestLayout();
        repaint();
    }

    public void repaint(Component c) {
        repaint();
    }

    /** Paints at once. */
    public void repaintNow() {
        Display2 d = Display2.getInstance();
        if (d.getCurrent() == this) {
            d.repaintNow();
        }
    }

    protected String componentName() {
        return "Form";
    }
}
