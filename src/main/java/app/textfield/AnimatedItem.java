package app.textfield;

import app.config.SkinRenderer;
import app.core.BaseImage;
import app.core.Component;
import app.core.ImageComponent;
import app.core.Scheduler;
import app.core.resource.Resource;
import app.core2.KeyFilter;
import app.core2.TimerToken;
import app.core2.TimerThread;

public class AnimatedItem extends ImageComponent implements KeyFilter {

    private TimerToken timer;
    
    private long position;
    
    public AnimatedItem() {
        super();
    }

    public AnimatedItem(BaseImage image) {
        super(image);
    }

    public AnimatedItem(String s) {
        super(s);
    }

    /**
     * Schedules a new timer if none is scheduled.
     * 
     */
    public final void startTimer() {
        // Only one timer exists at a time; repeated calls do not stack.
        if (timer == null) {
            timer = TimerThread.schedule(1, this, TickerRenderer.SPEED);
        }
    }

    public void setText(String s) {
        super.setText(s);
    }
    
    /** {@inheritDoc} */
    public final void setPosition(long pos, boolean absolute) {
        // The position is always stored but applied only while displayable.
        position = pos;
        if (isDisplayable()) {
            super.setPosition(position, true);
        }
    }

    public final void stopTimer() {
        if (timer != null) {
            TimerThread.cancel(timer);
            timer = null;
        }
        getScheduler().remove(this);
        super.stopTimer();
    }

    public final void setActive(boolean active) {
        if (isAllDone() == active) {
            return;
        }

        if (!active && isAnimating()) {
            stopTimer();
        } else if (active && canAnimate()) {
            startTimer();
        }
       
        super.setActive(active);

    }

    /** {@inheritDoc} */
    public final boolean isAllDone() {
        // Done only when this item and every ancestor other than the scheduler are done.
        if (!super.isAllDone()) {
            return false;
        }
        Scheduler scheduler = getScheduler();
        Component c = this.getParent();
        while (c != null) {
            // the scheduler is skipped
            if (!c.isAllDone() && c != scheduler) {
                return false;
            }
            c = c.getParent();
        }
        return true;
    }

    /**
     * Returns the width of the given component without its border and horizontal insets.
     * @param label the component to measure
     * @return measured width
     */
    public static int measureHeight(Component label) {
        Resource res = label.getResource();
        return (label.getWidth()) - label.getBorderSize() - (res.getInset(1))
                - (res.getInset(3));

    }

    /** {@inheritDoc} */
    public final boolean tick() {

        Resource st = getResource();
        int dir = SkinRenderer.getInstance().isRightToLeft() ? -1 : 1;
      
        // When the row count, sign-flipped for mirrored skins, fits the inner width, a pause
        // message 2 is scheduled after PAUSE_AFTER and the item leaves the scheduler.
        if (getRowCount() * dir <= (getWidth()) - getBorderSize() - (st.getInset(1))
                - (st.getInset(3))) {
            // schedule a pause
            this.timer = TimerThread.schedule(2, this, TickerRenderer.PAUSE_AFTER);
            if (getScheduler() != null) {
                getScheduler().remove(this);
            }

            repaint();
        }

        return super.tick();

    }

    /** {@inheritDoc} */
    public final boolean onTimer(int id) {

        // Message 1 cancels its timer and moves to SPEED; message 2 waits PAUSE_BEFORE and then
        // sends message 1, forming the pause cycle.
        if (id == 1) {
            TimerThread.cancel(timer);
            timer = null;
            setPosition(TickerRenderer.SPEED, true);

        } else if (id == 2) {
            super.stopTimer();
            this.timer = TimerThread.schedule(1, this, TickerRenderer.PAUSE_BEFORE);
            setBounds(getX(), getY(), getWidth(), getHeight());
        }

        return false;
    }

    /** {@inheritDoc} */
    protected final void onBind() {       
        super.onBind();
        // restart the timer when displayable
        if (isDisplayable()) {
            startTimer();
        }
    }
    
    /** {@inheritDoc} */
    protected final void onUnbind() {
        // The timer is cancelled before unbinding, so no messages arrive after detaching.
        stopTimer();
        super.onUnbind();
    }
    
    public final boolean isDisplayable() {
        return !(getDisplay() == null || !super.isDisplayable());
    }
}
