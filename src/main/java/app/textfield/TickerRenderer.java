package app.textfield;

import app.config.SkinRenderer;
import app.core.Component;
import app.core.ImageComponent;
import app.core.ListBase;
import app.core.Scheduler;
import app.core.config.ResourceConfig;
import app.core.event.SelectionListener;
import app.core.list.CellRenderer;
import app.core2.KeyFilter;
import app.core2.TimerThread;
import app.core2.TimerToken;

/**
 * Creates the horizontal automatic ticker scrolling presentation for
 * menu list items.
 */

public abstract class TickerRenderer
    implements SelectionListener, CellRenderer, KeyFilter {

    /**
     * The time interval (in milliseconds) between each ticking.
     */
    public static final int SPEED =
        ResourceConfig.getInstance().getInt("TickerListCellRenderer.SPEED");

    /**
     * The time (in milliseconds) interval before starting the animation.
     */
    public static final int PAUSE_BEFORE =
        ResourceConfig.getInstance().getInt("TickerListCellRenderer.PAUSE_BEFORE_ANIM");

    /**
     * The time (in milliseconds) interval after finishing the animation.
     */
    public static final int PAUSE_AFTER =
        ResourceConfig.getInstance().getInt("TickerListCellRenderer.PAUSE_AFTER_ANIM");

    /**
     * The delta for increasing each position.
     */
    public static final int INCREMENT =
        ResourceConfig.getInstance().getInt("TickerListCellRenderer.INCREMENT_POSIOTION");

    // component
    private SelectableList component;

    // state of the renderer
    private boolean enabled;

    // time for the animation timer
    private TimerToken timer;

    // the remaining offset of the label
    public int remaining;

    // the current scrolling position
    public int offset;

    // the animation state
    public boolean scrolling;

    // loop state
    private boolean loop;

    // last time for giving pause
    public long lastTime;

    // direction of the offset
    private int direction;

    // increment of the position
    public int increment;


    /**
     * Constructs a new ticker renderer.
     * @param component the component
     */
    public TickerRenderer(SelectableList component) {

        // The four timing constants are read from ResourceConfig once, when the class is
        // initialized.
        this.component = component;
        this.enabled = false;
        this.scrolling = false;
        // In right-to-left mode the direction is -1, so every offset is applied mirrored.
        this.loop = true;

        // controls the display direction
        this.direction =
            SkinRenderer.getInstance().isRightToLeft() ? -1 : 1;

        // increment of offset
        this.increment = INCREMENT;
    }

    /**
     * Enables or disables the renderer state.
     * @param value <code>true</code> to enable the scrolling animation,
     *              <code>false</code> otherwise
     */
    public final void setEnabled(boolean value) {
        this.enabled = value;
    }

    /**
     * Starts the renderer if it is enabled.
     */
    public final void start() {

        if (!this.enabled) {
            // Nothing restarts while the renderer is disabled. The arguments passed to
            // onSelectionChange below are not read there.
            return;
        }

        // removes initial offset and enables/disables the auto animation
        this.onSelectionChange(-1, -1);
    }

    /**
     * Resets the offset of the label.
     */
    public final void reset() {

        // stops the timer
        if (this.timer != null) {
            TimerThread.cancel(this.timer);
            this.timer = null;
        }

        // removes the last offset
        this.offset = 0;
        // reset cancels the timer and clears the offset, but it does not unregister the list from
        // the scheduler.
        this.scrolling = false;
    }

    /**
     * Clears the renderer state.
     */
    public final void clearState() {
        this.reset();
    }

    /**
     * Returns the component used to render the cells.
     * @return the rendering component
     */
    public abstract Component getContent();

    /**
     * Prepares the rendering component for a cell.
     * @param list the list
     * @param data the cell data
     * @param index the cell index
     * @param focused true if the cell is focused
     * @return the rendering component
     */
    public Component getItem(ListBase list, Object data,
        int index, boolean focused) {

        TextArea area;
        ImageComponent icon;
        Component component;

        if ((component = this.getContent()) == null) {
            // Without content, null is returned and no state is changed.
            return(component);
        }

        if (component instanceof ImageComponent) {

            // assigns data to the component
            icon = (ImageComponent) component;

            // Only the focused cell is shifted while scrolling; every other cell is drawn from
            // offset 0.
            if (focused && this.scrolling) {
                // prints the current offset
                icon.setOffset(this.offset * this.direction);
                // disables the scrolling
                if (this.offset == 0) {
                    // The loop flag is passed on only at offset 0; while the content is shifted,
                    // looping is switched off.
                    icon.setLoop(this.loop);
                } else {
                    icon.setLoop(false);
                }
            } else {
                // prints from the beginning
                icon.setOffset(0);
                icon.setLoop(this.loop);
            }
        } else if (component instanceof TextArea) {

            // assigns data to the component
            area = (TextArea) component;

            if (focused && this.scrolling) {
                // prints the current offset
                area.setMargin(this.offset * this.direction);
            } else {
                // removes the margin
                area.setMargin(0);
            }
        }

        // renders the component
        return(component);
    }

    /**
     * Renders an empty list.
     * @param list the list
     * @return always null
     */
    public Component getDefaultItem(ListBase list) {
        // not supported
        return(null);
    }

    /**
     * Updates the rendering component's state and restarts the animation
     * when enabled.
     * @param index the first value of the change
     * @param count the second value of the change
     */
    public void onSelectionChange(int index, int count) {

        TextArea area;
        ImageComponent icon;
        Component component = this.getContent();

        if (component != null) {

            if (component instanceof ImageComponent) {
                // icon
                icon = (ImageComponent) component;
                // The enabled state is handed to the content: icons get setEnabled, and text areas
                // get setAutoMargin.
                icon.setEnabled(this.enabled);
            } else if (component instanceof TextArea) {
                // text
                area = (TextArea) component;
                area.setAutoMargin(this.enabled);
            }

            if (this.enabled) {
                // removes the last offset
                if (component != null) {
                    // Timer step 1 clears the current scroll and starts the wait before the next
                    // one.
                    this.onTimer(1);
                }
            }
        }
    }

    /**
     * Handles the animation timers: 1 resets and waits, 2 starts the
     * scrolling, 3 stops it and waits.
     * @param value the timer id
     * @return always false
     */
    public final boolean onTimer(int value) {

        TextArea area;
        Component component;

        Scheduler scheduler = this.component.getScheduler();

        if (value == 1) {

            // removes the current scrolling animator
            if (scheduler != null) {
                // Step 1 stops the animator, clears all offsets and schedules step 2 after
                // PAUSE_BEFORE. Cancelling first keeps at most one timer pending.
                scheduler.removeEffect(this.component);
            }

            // removes the last offset
            this.scrolling = false;
            this.offset = 0;
            this.remaining = 0;

            // stops the last timer
            TimerThread.cancel(this.timer);

            // starts the animation
            this.timer = TimerThread.schedule(2, this, PAUSE_BEFORE);

            // repaints the area for empty animation
            this.component.repaint();
        } else if (value == 2) {

            // stops the timer
            TimerThread.cancel(this.timer);

            // Step 2 cancels its own timer before measuring the content.
            component = this.getContent();

            // starts the scrolling
            if (component == null) {
                return(false);
            } else if (component instanceof ImageComponent) {
                // icon
                this.remaining = AnimatedItem.measureHeight(component);
            } else if (component instanceof TextArea) {
                // text
                area = (TextArea) component;
                // A negative remaining value means the content is larger than its area. Otherwise
                // no scrolling starts and no further timer is scheduled.
                this.remaining = area.getFreeHeight();
            }

            // checks if the scrolling is needed
            if (this.remaining < 0) {
                // populates the area
                this.offset = 0;
                this.scrolling = true;
                // The animator is set before the list is registered, so the scheduler never drives
                // the list without this renderer.
                this.component.setAnimator(this);

                // registers the list as an animator
                if (scheduler != null) {
                    scheduler.addEffect(this.component);
                }
            }
        } else if (value == 3) {

            // stops the last scrolling
            if (scheduler != null) {
                // Step 3 unregisters the list and schedules step 1 after PAUSE_AFTER, which closes
                // the cycle 1, 2, 3, 1.
                scheduler.removeEffect(this.component);
            }

            // restores the animated state for going to next scrolling
            this.timer = TimerThread.schedule(1, this, PAUSE_AFTER);

            // repaints the area for empty animation
            this.component.repaint();
        }

        // Every timer fires once; each step schedules the next one explicitly.
        return(false);
    }
}
