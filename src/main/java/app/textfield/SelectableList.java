package app.textfield;

import app.core.Canvas2;
import app.core.Component;
import app.core.Display2;
import app.core.ListBase;
import app.core.event.DataChangedListener;
import app.core.geom.Bounds;
import app.core.geom.Size;
import app.core.list.CellRenderer;
import app.core.list.RouteList;
import app.core.animation.Effect;
import app.core.anim.Animation;
import app.core.resource.Resource;

import java.util.Enumeration;
import java.util.Vector;

/**
 * SelectableList is a base class for implementing components that need a kind of scrolling
 * behavior, dynamic resizing of items and highlighting an item.
 */
public class SelectableList extends ListBase implements DataChangedListener, Effect {

    /** Default step in pixels when scrolling components. */
    private static int defaultStep = 50;
    
    /** dynamically allocated sizes of the items in this list */
    private Vector itemSizes;

    /** current scroll offset in pixels */
    protected int scrollOffset = 0;
    
    /** amount of scroll step in pixels */
    private int scrollStep = defaultStep;    
    
    /** scroll object for scrolling down the component */
    private Animation scroller;

    /** automatic scroll step mechanism, sets scroll step to the visible height of the item */
    private boolean autoStep;

    // whether item sizes are cached and used to compute the preferred size
    private boolean cacheSizes = true;

    /** item animator */
    private TickerRenderer animator;

    /** bounds used when laying out the animated item */
    private Bounds layoutBox;

    private Object listener = null;

    /** Hint field to be shown instead of empty list */
    private Component hintField;

    /**
     * Initializes a new Item container (SelectableList) with an empty list model (an item set).
     */
    public SelectableList() { }

    /**
     * Initializes the SelectableList from the given array of objects.
     * 
     * @param data the object array
     */
    public SelectableList(Object[] data) {
        super(data);
    }

    /**
     * Constructor
     * @param source the source of the data 
     */
    public SelectableList(RouteList source) {
        super(source);
    }

    /** {@inheritDoc} */
    protected final void onDetach() {
        super.onDetach();
        CellRenderer source;
        // Stops the cache observing the list once this list is unbound.
        if ((source = getDataSource()) instanceof ItemCache) {
            ((ItemCache) source).release();
        }
    }

    /** {@inheritDoc} */
    protected final void onAttach() {
        super.onAttach();
        
        // wrapping is always turned off for selectable lists
        setWrap(false);
        CellRenderer source;
        // Attaching sizes the cache to the current list and starts observing it.
        if ((source = getDataSource()) instanceof ItemCache) {
            ((ItemCache) source).attach();
        }
    }

    /**
     * Turns on the automatic scroll step, which sets the scroll step to the visible height of the view.
     * 
     * @param dirty not used
     */
    public final void markDirty(boolean dirty) {
        autoStep = true;
    }

    /**
     * Sets the scroll mode for this list. Only the modes 0, 1 and 10 are supported;
     * other modes result in an exception.
     * @param algorithm the mode of this scrolling
     */
    public final void setMode(int algorithm) {

        // Any other mode throws before the superclass sees it.
        if (algorithm != 0 && algorithm != 10 && algorithm != 1) {
            throw new IllegalArgumentException("This mode is not supported yet in TMList.");
        }

        super.setMode(algorithm);

    }

    /**
     * Sets a new model to this component.
     * @param source the given model
     */
    public final void setModel(RouteList source) {
        // Stop observing the old list before switching, so it no longer updates the size cache.
        if (getList() != null) {
            getList().removeObserver(this);
        }
        super.setModel(source);
        source.addObserver(this);
        // One null slot per item; a null slot is measured on first use.
        itemSizes = new Vector();
        itemSizes.setSize(source.size());
    }

    /**
     * Positions the item on the screen with respect to the current selection item. Derivations should override
     * this method to provide alternate positioning such as height of items when scrolling up or down.
     * 
     * @param index the index of the item to be positioned
     * @param width the width of the item in pixels
     * @param bounds the size of the bounding box of the item on the screen
     * @param minSize minimum item size in pixels
     * @param maxSize maximum item size in pixels
     * @param defaultItem whether or not item is using an alternate renderer
     */
    public void layoutItem(int index, int width, Bounds bounds, Size minSize, Size maxSize, boolean defaultItem) {

        Resource resource;
        // Inset 0 is used as the top offset and inset 1 as the left offset.
        int y = (resource = getResource()).getInset(0);
        int x = resource.getInset(1);
        int selectedId = getSelectedIndex();

        bounds.setX(x);

        bounds.setHeight(getItemSize(index).getHeight());

        bounds.setWidth(width);

        int dy = 0;
        int itemHeight = getItemSize(index).getHeight();
        int viewHeight = getHeight() - (resource.getInset(0)) - (resource.getInset(2));
        // Total height of all items, gaps included, passed to alignItem as the content extent.
        int total = computeOffset(getList().size());
        // Modes 10 and 11 position items relative to the selected item; other modes measure from
        // the top of the list.
        switch (getMode()) {
            case 11:
                // place the selected item at the bottom of the view
                dy = viewHeight - (itemHeight + getGap());
                // fall through
            case 10:
                y += alignItem(dy + (computeOffset(index) - computeOffset(selectedId)), total, viewHeight, itemHeight
                        + getGap());
                break;
            default:
                y += computeOffset(index);
        }

        // include scroll offset
        y -= scrollOffset;
        bounds.setY(y);
    }

    /**
     * Computes the size of the item, taking into account dynamic allocation of component sizes. Sizes of
     * items other than the selected one are cached locally.
     * 
     * @param index the given index whose size is required
     * @return the size in pixels of the given item
     */
    protected Size getItemSize(int index) {

        if (index >= 0 && index < getList().size() && index < itemSizes.size()) {
            // The selected item is measured from its selected rendering every time and never
            // cached, since it can differ in size from its normal rendering.
            if (index == getSelectedIndex()) {
                Component selection;
                // if no selection is returned fix the size as zero
                if ((selection = getDataSource().getItem(this, getList().get(index), index, true)) != null)
                {
                    return selection.getSize();

                } else {
                    return new Size(0, 0);
                }
            }

            Size cachedItem;
            // A null slot means unmeasured: the normal rendering is measured once and stored. The
            // layout is invalidated because getPreferredSize depends on these sizes.
            if ((cachedItem = (Size) itemSizes.elementAt(index)) == null) {
                CellRenderer source;
                cachedItem = ((source = getDataSource()).getItem(this, getList().get(index), index, false)).getSize();
                // update components sizes
                itemSizes.setElementAt(cachedItem, index);
                if (cacheSizes) {
                    invalidateLayout(true);
                }
            }

            return cachedItem;
        }
        // Indexes outside the list or the size cache measure as zero.
        return new Size(0, 0);
    }

    /**
     * Compute offset for the given item index.
     * 
     * @param index the index to find offset
     * @return the offset in pixels for the given index
     */
    protected int computeOffset(int index) {
        // Example: gap 2 and heights 10 and 20 give computeOffset(2) = 2*2 + 10 + 20 = 34. Cost
        // grows with the index.
        int y = getGap() * index;
        for (int i = 0; i < index; i++) {
            y += getItemSize(i).getHeight();
        }
        return y;
    }

    /**
     * Shows the item given index within the bounds of this list.
     * 
     * @param index the index of the item to show
     */
    public final void showItem(int index) {
        // Out-of-range indexes are ignored.
        if (index >= getItemCount() || index < 0) {
            return;
        }
        Size itemSize = getItemSize(index);
        int position = computeOffset(index);
        Resource st = getResource();
        int viewHeight = getHeight() - getGap() - (st.getInset(0)) - (st.getInset(2));

        // check if the given index can be shown entirely on the screen
        if (getItemSize(index).getHeight() > viewHeight) {
            itemSize = new Size(itemSize);
            itemSize.setHeight(viewHeight);
        }
        setViewport(new Bounds(getContentX(), position, itemSize));
    }

    /**
     * Sets the selected index of this list.
     * 
     * @param index the index to be selected
     * @param showIndex whether or not the item should be made visible
     */
    public void setSelectedIndex(int index, boolean showIndex) {
        // Only negative indexes are rejected here; the upper bound is left to the list.
        if (index < 0) {
            throw new IllegalArgumentException("Selection index is negative:" + index);
        }
        getList().selectIndex(index);
        if (showIndex) {
            showItem(index);
        }
    }

    /** {@inheritDoc} */
    public final void changeItems(int stateChange, int index) {

        // Same codes as ItemCache: 1 inserts an unmeasured slot, 2 clears one, anything else
        // removes one.
        if (stateChange == 1) {
            // an item was inserted
            itemSizes.insertElementAt(null, index);
        } else if (stateChange == 2) {
            // an item was changed
            itemSizes.setElementAt(null, index);
        } else {
            itemSizes.removeElementAt(index);
        }
    }


    /** {@inheritDoc} */
    public final void handleKey(int keyCode) {
        if (!isEnabled()) {
            return;
        }

        // do not handle any keys while scrolling
        if (scroller != null) {
            return;
        }

        int action = Display2.getInstance().getGameAction(keyCode);
        // game actions for moving down and up
        int down = 6;
        int up = 1;
        int step = 0;

        // Actions 2 and 5 switch circular mode off.
        if (action == 2 || action == 5) {
            setCircular(false);
        }

        int selId = getList().getIndex();

        if (action == up) {
            // Moving up first scrolls back through a partly scrolled item; the selection moves
            // only once the offset is 0. Example: offset 30 and step 50 scroll by 30, never below
            // 0.
            if (scrollOffset != 0) {

                if (isAnimated()) {
                    startScroll(-Math.min(scrollOffset, scrollStep));
                } else {
                    scrollOffset -= Math.min(scrollOffset, scrollStep);
                }
                repaint();
                return;
            }
            step = -1;

            selId += step;
            if (selId < 0) {
                // Outside modes 0 and 2 the selection wraps to the last item; in those modes it
                // stays at 0.
                if (getMode() != 0 && getMode() != 2) {
                    selId = (getItemCount() - 1);
                } else {
                    selId = 0;
                    setCircular(false);
                }
            }

        } else if (action == down) {

            int viewHeight = getHeight() - getResource().getInset(0) - getResource().getInset(2);
            int selectedHeight = getItemSize(getSelectedIndex()).getHeight();
            // delta is the part of the selected item still hidden below the view. Example: height
            // 300, view 200, offset 0, gap 0 give delta 100, scrolled 50 at a time with step 50.
            int delta = selectedHeight - viewHeight - scrollOffset + getGap();

            if (autoStep) {
                // With autoStep a step is one view height minus the gap.
                scrollStep = viewHeight + (-(getGap()));
            }

            // check for scrolling constraints
            if (delta > 0) {
                if (isAnimated()) {
                    startScroll(Math.min(delta, scrollStep));
                } else {
                    scrollOffset += Math.min(delta, scrollStep);
                }
                repaint();
                return;
            }

            step = 1;

            selId += step;

            if (selId >= getItemCount()) {

                if (getMode() != 0 && getMode() != 2) {
                    selId = 0;
                } else {
                    selId = (getItemCount() - 1);
                    setCircular(false);
                }
            }

        }
       
        // Nothing more happens when the selection did not change.
        if (selId != getList().getIndex()) {

            getList().selectIndex(selId);

            // create animation
            int mode = (action == down) ? 1 : -1;
            // A new animation starts only when no offset is pending; it covers the new item's
            // height in the direction of travel and undoes the current scroll.
            if (pendingOffset == 0) {

                if (isAnimated()) {
                    Size selected = getItemSize(getSelectedIndex());
                    int height = (selected.getHeight());
                    pendingOffset += (mode * height) - scrollOffset;
                    pendingDistance = Math.abs(pendingOffset);
                    if (scrollOffset != 0) {
                        startScroll(-scrollOffset);
                    }
                    updateScroll();
                } else {
                    scrollOffset = 0;
                }
            }

            // Modes 0 and 1 reveal the selection; mode 2 reveals its neighbour in the direction of
            // travel, clamped to the list ends.
            if (getMode() == 0 || getMode() == 1) {
                showItem(selId);
            }

            if (getMode() == 2) {
                if (down == action) {
                    showItem(Math.min(selId + 1, getList().size() - 1));

                } else {
                    showItem(Math.max(selId - 1, 0));
                }
            }
        }
    }

    /**
     * Advances the scroller and the animator.
     */
    public final boolean animate() {

        // The superclass result is returned; scroller and animator updates do not change it.
        boolean b = super.animate();
        if (scroller != null) {
            boolean finished = scroller.isFinished();

            // update position
            scrollOffset = scroller.getPosition();

            // Clearing the scroller lets handleKey accept keys again.
            if (finished) {
                scroller = null;
            }
            updateLayout();
        }

        // lastTime is the next due time, so the animator advances at most once every SPEED
        // milliseconds.
        if (animator != null && animator.scrolling && animator.lastTime <= System.currentTimeMillis()) {

            animator.lastTime = System.currentTimeMillis() + TickerRenderer.SPEED;

            animator.offset -= animator.increment;

            // onTimer(3) fires only while offset plus INCREMENT stays below remaining.
            if (animator.offset + TickerRenderer.INCREMENT < animator.remaining) {
                animator.onTimer(3);
            }
            updateLayout();
        }

        return b;
    }

    /**
     * Sets the animator for this list. Can be used to perform text crawling from this list. 
     * @param animator the animator
     */
    public final void setAnimator(TickerRenderer animator) {
        this.animator = animator;
    }

    /**
     * Starts animating if an animator is set.
     *
     */
    public final void startAnimation() {
        if (animator != null) {
            animator.start();
        }
    }
    
    /**
     * Stops animating. 
     *
     */
    public final void stopAnimation() {
        if (animator != null) {
            animator.reset();
        }
    }

    /**
     * Lays out the selected item and repaints the list with it.
     */
    private void updateLayout() {

        Resource resource = getResource();
        int viewWidth;
        Size measure;
        if (layoutBox == null) {
            layoutBox = new Bounds();
        }

        viewWidth = getWidth() - resource.getInset(3) - (resource.getInset(1))
                - getScrollbarSpace();

        measure = measure(false);
        measure.setWidth(viewWidth);
        layoutItem(getSelectedIndex(), viewWidth, layoutBox, measure, measure(true), false);
        // for text areas, keep only the last row in view
        if (animator != null && animator.getContent() instanceof TextArea) {
            TextArea area = (TextArea) animator.getContent();

            // Top inset plus all rows but the last. Example: inset 4, 3 rows, font height 12,
            // spacing 2 give 4 + 2*14 = 32.
            int value = area.getResource().getInset(0)
                    + ((area.getRows() - 1) * (area.getResource().getFont().getHeight() + area.getLineSpacing()));

            layoutBox.setY(layoutBox.getY() + value);
            measure.setHeight(area.getHeight() - value);
        }

        repaint();
    }

    /**
     * Performs a scroll with the given offset.
     * 
     * @param offset the vertical offset to scroll by
     */
    private void startScroll(int offset) {

        // Scrolls from the current offset to offset + delta over the scroll duration.
        scroller = Animation.create(scrollOffset, scrollOffset + offset, getScrollDuration());
        scroller.start();
        if (getScheduler() != null) {
            getScheduler().addEffect(this);
        }
    }

    /** The scroll through the selected item, added to the list's. */
    protected int getItemScroll() {
        return scrollOffset;
    }

    /** The list stays an effect while its scroller or ticker runs. */
    protected boolean isScrolling() {
        return scroller != null || (animator != null && animator.scrolling) || super.isScrolling();
    }

    /**
     * Invalidates the layout of this list.
     */
    public final void refresh() {
        invalidateLayout(true);
    }

    /** {@inheritDoc} */
    public Size getPreferredSize() {
        if (!cacheSizes) {
            return super.getPreferredSize();
        }
        Size itemSize;
        Resource resource = getResource();
        int insets = (resource.getInset(0)) + (resource.getInset(2));
        int totalHeight = 0;
        int sizes = 0;
        for (Enumeration e = itemSizes.elements(); e.hasMoreElements();) {
            itemSize = (Size) e.nextElement();
            // item can be null for sparse lists
            if (itemSize != null) {
                totalHeight += itemSize.getHeight();
                sizes++;
            }
        }
        Size size = super.getPreferredSize();
        // Until some item is measured the superclass size is used.
        if (sizes == 0) {
            return size;
        }

        // estimate the height from the average height of the known items
        size = new Size(size.getWidth(), (totalHeight / sizes + getGap()) * itemSizes.size() + insets);
        return size;
    }

    /**
     * Resets internal state of this item set.
     *
     */
    public void reset() {
        // Clearing and resizing leaves one null slot per item, so every size is measured again.
        itemSizes.removeAllElements();
        itemSizes.setSize(getList().size());
    }

    /**
     * {@inheritDoc}
     * 
     * Also resets the cached item sizes.
     */
    public final void setDataSource(CellRenderer source) {
        super.setDataSource(source);
        // A new source can render different sizes, so measured sizes are dropped.
        reset();
    }

    /** {@inheritDoc} */
    public void onResized(int width, int height) {

    }

    /** {@inheritDoc} */
    public final void onSelectionMoved(int from, int to) {
    }

    /** {@inheritDoc} */
    public void onItemsRemoved(int oldidx, int effect) {

    }

    /**
     * Sets a custom hint to display to users.
     * @param message the message
     */
    public final void setHint(String message) {
        // A TextArea hint is created only when none is set; a hint that is not a TextArea keeps
        // its content.
        if (hintField == null) {
            this.hintField = new TextArea(message);
        } else if (hintField instanceof TextArea) {
            ((TextArea) hintField).setText(message);                
        }        
    }
    
    /**
     * Sets the component shown when the list is empty.
     * @param label the component to show
     */
    public final void setHintField(Component label) {
        this.hintField = label;
    }
    
    /** {@inheritDoc} */
    public final void paint(Canvas2 g) {
        // The hint replaces the list only when the list is empty and a hint is set.
        if (getList().size() == 0 && hintField != null) {
            hintField.paint(g);
        } else {
            super.paint(g);
        }
    }

    /**
     * {@inheritDoc}
     * 
     * Notifies hint field as well.
     */
    public final void setWidth(int width) {        
        // inform hint field
        if (hintField != null) {
            hintField.setWidth(width);
        }
        super.setWidth(width);
    }

    /**
     * {@inheritDoc}
     * 
     * Notifies the hint field as well.
     */
    public final void setHeight(int height) {
        // inform hint field
        if (hintField != null) {
            hintField.setHeight(height);
        }
        super.setHeight(height);
    }
    
    /**
     * Sets the position of the selected item and shows the selected item.
     * 
     * @param position position to set selection to
     * @param showSelect not used
     */
    public final void setSelection(int position, boolean showSelect) {

        // showSelect is ignored; the selection is always shown.
        getList().setIndex(position);
        showItem(getSelectedIndex());
    }
}
