package app.core;

import javax.microedition.lcdui.Canvas;

import app.core.anim.Animation;
import app.core.config.ResourceConfig;
import app.core.event.ActionEvent;
import app.core.event.CommandListener2;
import app.core.event.DataChangedListener;
import app.core.event.SelectionListener;
import app.core.geom.Bounds;
import app.core.geom.Size;
import app.core.list.CellRenderer;
import app.core.list.RouteList;

/**
 * A vertical list: shows the items of its model (a RouteList) one under the other, each painted by
 * the component its renderer gives (a label of the item's text without one), scrolled so that the selected item is visible. Up and down move
 * the selection (wrapping round when wrap is on), fire or a tap on the selected item fires it:
 * a Command2 item fires first, then the list's listeners, then the form's, while unconsumed.
 */
public class ListBase extends Component implements DataChangedListener, SelectionListener {
    private RouteList model;
    private CellRenderer renderer;
    private final java.util.Vector actionListeners = new java.util.Vector();
    private SelectionListener selectionListener;
    private int gap;
    private int mode;
    private boolean wrap;
    /** Pixels the items are scrolled up by. */
    protected int scroll;
    private boolean scrollToSelected = true;
    private boolean scrollVisible = true;
    private boolean smoothScrolling;
    private int animationDuration = 200;
    /** The running smooth scroll, null when none. */
    private Animation scrollMotion;
    /** Shows the items' text when no renderer is set. */
    private ImageComponent defaultCell;

    public ListBase() {
        this(new RouteList());
    }

    public ListBase(Object[] data) {
        this(new RouteList(data));
    }

    public ListBase(RouteList model) {
        setFocusable(true);
        setModel(model);
    }

    // ---- model and renderer ----

    public RouteList getModel() {
        return model;
    }

    /** Same as getModel. */
    public RouteList getList() {
        return model;
    }

    public void setModel(RouteList model) {
        if (this.model != null) {
            this.model.removeListener(this);
            this.model.removeSelectionListener(this);
        }
        this.model = model;
        model.addListener(this);
        model.addSelectionListener(this);
        scroll = 0;
        updateLayout(true);
    }

    public CellRenderer getDataSource() {
        return renderer;
    }

    public void setDataSource(CellRenderer renderer) {
        this.renderer = renderer;
        updateLayout(true);
    }

    /** Same as setDataSource. */
    public void setRenderer(CellRenderer renderer) {
        setDataSource(renderer);
    }

    public void addItem(Object item) {
        model.add(item);
    }

    public int getItemCount() {
        return model.size();
    }

    public int getSelectedIndex() {
        return model.getSelectedIndex();
    }

    public void setSelectedIndex(int index) {
        model.setSelectedIndex(index);
    }

    public Object getSelectedItem() {
        return model.getSelectedItem();
    }

    /** Same as getSelectedItem. */
    public Object getSelectedValue() {
        return getSelectedItem();
    }

    /** Selects the first item equal to the given one; nothing happens when there is none. */
    public void setSelectedItem(Object item) {
        for (int i = 0; i < model.size(); i++) {
            if (model.get(i) == item || (item != null && item.equals(model.get(i)))) {
                setSelectedIndex(i);
                return;
            }
        }
    }

    // ---- options ----

    /** Space in pixels between two items. */
    public int getGap() {
        return gap;
    }

    public void setGap(int gap) {
        this.gap = gap;
        updateLayout(true);
    }

    /** Same as setGap. */
    public void setSpacing(int gap) {
        setGap(gap);
    }

    /** Same as getGap. */
    public int getItemGap() {
        return gap;
    }

    /** Same as setGap. */
    public void setItemGap(int gap) {
        setGap(gap);
    }

    /** Scroll mode, kept for subclasses. */
    public int getMode() {
        return mode;
    }

    public void setMode(int mode) {
        this.mode = mode;
    }

    /** With wrap on, moving past either end selects the item at the other end. */
    public void setWrap(boolean wrap) {
        this.wrap = wrap;
    }

    /** Same as setWrap. */
    public void setWrapAround(boolean wrap) {
        setWrap(wrap);
    }

    /** Same as setWrap. */
    public void setCircular(boolean wrap) {
        setWrap(wrap);
    }

    /** Same as setWrap. */
    public void setCyclic(boolean wrap) {
        setWrap(wrap);
    }

    /** Same as setWrap. */
    public void setLooping(boolean wrap) {
        setWrap(wrap);
    }

    /** With true (the default) a change of selection scrolls the selected item into view. */
    public void setScrollToSelected(boolean scrollToSelected) {
        this.scrollToSelected = scrollToSelected;
    }

    /** With true (the default) a scroll bar shows at the right while the items overflow. */
    public void setScrollVisible(boolean scrollVisible) {
        this.scrollVisible = scrollVisible;
        repaint();
    }

    /** Same as setScrollVisible. */
    public void setScrollable(boolean scrollable) {
        setScrollVisible(scrollable);
    }

    /** Height left below the items when they all fit; 0 or less when they overflow the list. */
    public int getFreeHeight() {
        return getHeight() - computeLayoutSize().getHeight();
    }

    /** With true the list scrolls to the selection over the animation duration. */
    public void setSmoothScrolling(boolean smooth) {
        this.smoothScrolling = smooth;
    }

    /** Duration of a smooth scroll, in milliseconds. */
    public void setAnimationDuration(int ms) {
        this.animationDuration = ms;
    }

    /** Lays the items out again and repaints. */
    public void refresh() {
        updateLayout(true);
        repaint();
    }

    // ---- listeners ----

    public void addActionListener(CommandListener2 l) {
        if (!actionListeners.contains(l)) {
            actionListeners.addElement(l);
        }
    }

    /** Same as addActionListener. */
    public void setListener(CommandListener2 l) {
        addActionListener(l);
    }

    public void removeActionListener(CommandListener2 l) {
        actionListeners.removeElement(l);
    }

    /** Same as getModel().addSelectionListener. */
    public void addSelectionListener(SelectionListener l) {
        model.addSelectionListener(l);
    }

    /** Same as addSelectionListener. */
    public void setListener(SelectionListener l) {
        addSelectionListener(l);
    }

    public void removeSelectionListener(SelectionListener l) {
        model.removeSelectionListener(l);
    }

    /** The one listener told when the selected index changes. */
    public void setSelectionListener(SelectionListener l) {
        selectionListener = l;
    }

    /** The model's items changed: lay out again. */
    public void changeItems(int type, int index) {
        updateLayout(true);
        repaint();
    }

    /** The model's selection changed: scroll it into view and tell the listener. */
    public void onSelectionChange(int oldIndex, int newIndex) {
        if (scrollToSelected) {
            int from = scroll;
            scrollToSelected();
            if (smoothScrolling && from != scroll && getScheduler() != null) {
                scrollMotion = Animation.createLinear(from, scroll, animationDuration);
                scrollMotion.start();
                scroll = from;
                getScheduler().addEffect(this);
            }
        }
        if (selectionListener != null) {
            selectionListener.onSelectionChange(oldIndex, newIndex);
        }
        repaint();
    }

    /** Fires the selected item: a Command2 item, then the listeners, then the form, while unconsumed. */
    protected void fireAction(int keyCode) {
        Object item = getSelectedItem();
        ActionEvent event = new ActionEvent(item instanceof Command2 ? item : this, keyCode);
        if (item instanceof Command2) {
            ((Command2) item).fire(event);
        }
        for (int i = 0; i < actionListeners.size() && !event.isConsumed(); i++) {
            ((CommandListener2) actionListeners.elementAt(i)).onAction(event);
        }
        Scheduler s = getScheduler();
        if (!event.isConsumed() && s != null) {
            s.dispatchCommand(event);
        }
    }

    // ---- items' geometry ----

    /** The component the renderer gives for the item at index, or null without a renderer. */
    protected Component cellAt(int index) {
        boolean selected = index == getSelectedIndex() && hasFocus();
        if (renderer == null) {
            if (defaultCell == null) {
                ResourceConfig theme = ResourceConfig.getInstance();
                defaultCell = new ImageComponent("");
                defaultCell.setBase(theme.getComponentStyle("ListRenderer"));
                defaultCell.setSelected(theme.getSelection("ListRenderer"));
            }
            defaultCell.setText(String.valueOf(model.get(index)));
            defaultCell.setFocus(selected);
            return defaultCell;
        }
        return renderer.getItem(this, model.get(index), index, selected);
    }

    /** Height of the item at index: its component's preferred height. */
    protected int itemHeight(int index) {
        Component c = cellAt(index);
        return c == null ? 0 : c.getPreferredHeight();
    }

    /** Top of the item at index, relative to the top of the unscrolled content. */
    protected int itemTop(int index) {
        int top = 0;
        for (int i = 0; i < index; i++) {
            top += itemHeight(i) + gap;
        }
        return top;
    }

    /** Moves the scroll so that the whole selected item is inside the list's content area. */
    protected void scrollToSelected() {
        int index = getSelectedIndex();
        if (index < 0 || index >= model.size()) {
            return;
        }
        scrollRectToVisible(new Bounds(getContentX(), itemTop(index), getWidth(), itemHeight(index)));
    }

    /** Size of an item as drawn, selected or not (the first item's, or the selected one's). */
    public Size getElementSize(boolean selected) {
        // a renderer may ask for the visible count while it makes the cell measured here
        if (model.size() == 0 || measuring) {
            return new Size(0, 0);
        }
        // a selection past the items (a curtain menu's row 1 before its rows come) measures the last
        int index = selected ? Math.max(0, Math.min(model.size() - 1, getSelectedIndex())) : 0;
        measuring = true;
        try {
            Component c = cellAt(index);
            return c == null ? new Size(0, 0) : new Size(c.getPreferredWidth(), c.getPreferredHeight());
        } finally {
            measuring = false;
        }
    }

    /** True while getElementSize has a cell made. */
    private boolean measuring;

    /** How many items fit in the content height, counting the first item's height and the gap. */
    public int getVisibleCount() {
        int h = getElementSize(false).getHeight() + gap;
        int visible = getHeight() - getStyle().getPadding(TOP) - getStyle().getPadding(BOTTOM) + gap;
        return h <= gap ? 0 : Math.min(model.size(), visible / h);
    }

    /** Steps a smooth scroll; stops being stepped when it is done. */
    public boolean animate() {
        boolean sliding = pendingMotion != null;
        if (sliding) {
            pendingOffset = pendingMotion.getValue();
            if (pendingMotion.isFinished()) {
                pendingMotion = null;
            }
        }
        if (scrollMotion != null) {
            scroll = scrollMotion.getValue();
            if (scrollMotion.isFinished()) {
                scrollMotion = null;
            }
        } else if (!sliding && pendingOffset == 0) {
            return super.animate();
        }
        Scheduler s = getScheduler();
        if (!isScrolling() && s != null && !isActive()) {
            s.removeEffect(this);
        }
        return true;
    }

    /** True while a scroll or slide of the items runs; the list stays an effect until it ends. */
    protected boolean isScrolling() {
        return scrollMotion != null || pendingMotion != null;
    }

    // ---- item slide and viewport (SelectableList builds on these) ----

    /** Pixels the items are still drawn shifted by after a selection move. */
    protected int pendingOffset;
    /** Length of the slide when it started. */
    protected int pendingDistance;
    private Animation pendingMotion;

    /** Slides the items from pendingOffset back to their places over the scroll duration. */
    protected void updateScroll() {
        pendingMotion = Animation.createLinear(pendingOffset, 0, animationDuration);
        pendingMotion.start();
        if (getScheduler() != null) {
            getScheduler().addEffect(this);
        }
    }

    public int getScrollDuration() {
        return animationDuration;
    }

    /** Left of the items inside the list. */
    protected int getContentX() {
        return getStyle().getPadding(LEFT);
    }

    /** Width the scroll bar takes at the right. */
    protected int getScrollbarSpace() {
        return scrollVisible ? 2 : 0;
    }

    /** Same as getElementSize. */
    public Size measure(boolean selected) {
        return getElementSize(selected);
    }

    /** Same as updateLayout. */
    protected void invalidateLayout(boolean byUser) {
        updateLayout(byUser);
    }

    /** Same as scrollRectToVisible. */
    protected void setViewport(Bounds area) {
        scrollRectToVisible(area);
    }

    /** Places the item at index: left of the content, its top under the scroll, the given width. */
    public void layoutChildren(int index, int width, Bounds bounds, Size minSize, Size maxSize, boolean defaultItem) {
        bounds.setX(getContentX());
        bounds.setY(getStyle().getPadding(TOP) + itemTop(index) - scroll);
        bounds.setWidth(width);
        bounds.setHeight(itemHeight(index));
    }

    /** Scrolls so that the area (y relative to the unscrolled content) is inside the list. */
    public void scrollRectToVisible(Bounds area) {
        int visible = getHeight() - getStyle().getPadding(TOP) - getStyle().getPadding(BOTTOM);
        if (area.getY() < scroll) {
            scroll = area.getY();
        } else if (area.getY() + area.getHeight() > scroll + visible) {
            scroll = Math.max(0, area.getY() + area.getHeight() - visible);
        }
        repaint();
    }

    /**
     * Place of an item offset from the fixed selection: with wrap on, an item that would be
     * wholly above the selection's view follows the last item instead.
     */
    protected int alignItem(int offset, int total, int view, int step) {
        return wrap && offset + step <= 0 && total > view ? offset + total : offset;
    }

    /** Widest item by the widest, all the items' heights and gaps; the empty item when empty. */
    protected Size computeLayoutSize() {
        int w = 0;
        int h = 0;
        int n = model.size();
        if (n == 0 && renderer != null) {
            Component empty = renderer.getDefaultItem(this);
            if (empty != null) {
                w = empty.getPreferredWidth();
                h = empty.getPreferredHeight();
            }
        }
        for (int i = 0; i < n; i++) {
            Component c = cellAt(i);
            if (c != null) {
                w = Math.max(w, c.getPreferredWidth());
                h += c.getPreferredHeight() + (i > 0 ? gap : 0);
            }
        }
        return new Size(w + getStyle().getPadding(LEFT) + getStyle().getPadding(RIGHT),
                h + getStyle().getPadding(TOP) + getStyle().getPadding(BOTTOM));
    }

    /** Paints the visible items one under the other, or the empty item when there is none. */
    public void paint(Canvas2 g) {
        int left = getX() + getStyle().getPadding(LEFT);
        int top = getY() + getStyle().getPadding(TOP);
        int width = getWidth() - getStyle().getPadding(LEFT) - getStyle().getPadding(RIGHT);
        int bottom = getY() + getHeight() - getStyle().getPadding(BOTTOM);
        int n = model.size();
        if (n == 0) {
            Component empty = renderer == null ? null : renderer.getDefaultItem(this);
            if (empty != null) {
                empty.setX(left);
                empty.setY(top);
                empty.setWidth(width);
                empty.setHeight(bottom - top);
                empty.paint(g, false);
            }
            return;
        }
        int y = top - scroll - getItemScroll() + pendingOffset;
        for (int i = 0; i < n && y < bottom; i++) {
            Component c = cellAt(i);
            if (c == null) {
                continue;
            }
            int h = c.getPreferredHeight();
            if (y + h > top) {
                c.setX(left);
                c.setY(y);
                // a cell laid out at another size (one the renderer shares) lays its content out again
                if (c instanceof ComponentContainer && (c.getWidth() != width || c.getHeight() != h)) {
                    ((ComponentContainer) c).requestLayout();
                }
                c.setWidth(width);
                c.setHeight(h);
                c.paint(g, false);
            }
            y += h + gap;
        }
        int total = itemTop(n - 1) + itemHeight(n - 1);
        int visible = bottom - top;
        if (scrollVisible && total > visible && visible > 0) {
            // a thin bar at the right: its length and place show the visible share
            int right = getX() + getWidth() - getStyle().getPadding(RIGHT);
            int barH = Math.max(4, visible * visible / total);
            int barY = top + (visible - barH) * Math.min(scroll, total - visible) / (total - visible);
            g.setColor(getStyle().getFgColor());
            g.fillRect(right - 2, barY, 2, barH);
        }
    }

    /** Index of the item at the screen point, or -1. */
    protected int indexAt(int px, int py) {
        int y = getAbsoluteY() + getStyle().getPadding(TOP) - scroll;
        for (int i = 0; i < model.size(); i++) {
            int h = itemHeight(i);
            if (py >= y && py < y + h) {
                return i;
            }
            y += h + gap;
        }
        return -1;
    }

    // ---- keys and pointer ----

    public void scrollTo(int keyCode) {
        handled = false;
        int n = model.size();
        if (n == 0) {
            return;
        }
        if (Scheduler.isFire(keyCode)) {
            handled = true;
            return;
        }
        int action = Display2.getInstance().getGameAction(keyCode);
        int index = getSelectedIndex();
        if (action == Canvas.DOWN || action == Canvas.UP) {
            int shift = getItemScroll();
            boolean moving = isScrolling();
            handleKey(keyCode);
            handled = handled || getSelectedIndex() != index || getItemScroll() != shift
                    || !moving && isScrolling();
        }
    }

    /** Pixels a subclass scrolls the items by on top of the list's scroll (through a tall item). */
    protected int getItemScroll() {
        return 0;
    }

    /** Moves the selection one item up or down; sets handled when it moved. */
    public void handleKey(int keyCode) {
        int n = model.size();
        int action = Display2.getInstance().getGameAction(keyCode);
        int index = getSelectedIndex();
        if (action == Canvas.DOWN) {
            if (index < n - 1) {
                setSelectedIndex(index + 1);
                handled = true;
            } else if (wrap) {
                setSelectedIndex(0);
                handled = true;
            }
        } else if (action == Canvas.UP) {
            if (index > 0) {
                setSelectedIndex(index - 1);
                handled = true;
            } else if (wrap) {
                setSelectedIndex(n - 1);
                handled = true;
            }
        }
    }

    /** Fire released fires the selected item. */
    public void scrollBy(int keyCode) {
        handled = Scheduler.isFire(keyCode) && model.size() > 0;
        if (handled) {
            fireAction(keyCode);
        }
    }

    public void dispatchKeyRepeat(int keyCode) {
        scrollTo(keyCode);
    }

    /** A tap selects the item under it. */
    public void pointerPressed(int px, int py) {
        super.pointerPressed(px, py);
        int index = indexAt(px, py);
        if (index >= 0) {
            setSelectedIndex(index);
        }
    }

    /** Releasing over the selected item fires it. */
    public void pointerReleased(int px, int py) {
        int index = indexAt(px, py);
        if (index >= 0 && index == getSelectedIndex()) {
            fireAction(-1);
        }
    }

    protected String componentName() {
        return "List";
    }
}
