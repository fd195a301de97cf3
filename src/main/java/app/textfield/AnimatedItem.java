package app.textfield;

import app.config.SkinRenderer;
import app.core.BaseFont;
import app.core.BaseImage;
import app.core.Canvas2;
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

    /**
     * The ticker: while running, the text is drawn shifted left by shift pixels (right for a
     * mirrored skin), one INCREMENT every SPEED ms.
     */
    private boolean tickerRunning;
    private int shift;
    private long lastShift;
    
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
            startTicker(position);
        }
    }

    public final void stopTimer() {
        if (timer != null) {
            TimerThread.cancel(timer);
            timer = null;
        }
        if (getScheduler() != null) {
            getScheduler().removeEffect(this);
        }
        stopTicker();
    }

    public final void setActive(boolean active) {
        if (isAllDone() == active) {
            return;
        }

        if (!active && tickerRunning) {
            stopTimer();
        } else if (active && textWidth() > measureHeight(this)) {
            startTimer();
        }
       
        setVisible(active);

    }

    /** {@inheritDoc} */
    public final boolean isAllDone() {
        // Done only when this item and every ancestor other than the scheduler are done.
        if (!isVisible()) {
            return false;
        }
        Scheduler scheduler = getScheduler();
        Component c = this.getParent();
        while (c != null) {
            // the scheduler is skipped
            if (!c.isVisible() && c != scheduler) {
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
        return (label.getWidth()) - (res.getInset(1))
                - (res.getInset(3));

    }

    /** {@inheritDoc} */
    public final boolean animate() {

        Resource st = getResource();
        // When the text left after the shift fits the inner width, a pause message 2 is
        // scheduled after PAUSE_AFTER and the item leaves the scheduler.
        if (tickerRunning && textWidth() - shift <= (getWidth()) - (st.getInset(1))
                - (st.getInset(3))) {
            // schedule a pause
            this.timer = TimerThread.schedule(2, this, TickerRenderer.PAUSE_AFTER);
            if (getScheduler() != null) {
                getScheduler().removeEffect(this);
            }

            repaint();
        }

        return stepTicker() | super.animate();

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
            stopTicker();
            this.timer = TimerThread.schedule(1, this, TickerRenderer.PAUSE_BEFORE);
            repaint();
        }

        return false;
    }

    /** {@inheritDoc} */
    protected final void onAttach() {
        super.onAttach();
        // restart the timer when displayable
        if (isDisplayable()) {
            startTimer();
        }
    }
    
    /** {@inheritDoc} */
    protected final void onDetach() {
        // The timer is cancelled before unbinding, so no messages arrive after detaching.
        stopTimer();
        super.onDetach();
    }
    
    public final boolean isDisplayable() {
        return isAttached() && isVisible();
    }

    private int textWidth() {
        String text = getText();
        BaseFont f = getStyle().getFont();
        if (f == null) {
            f = BaseFont.getDefault();
        }
        return text == null ? 0 : f.stringWidth(text);
    }

    /**
     * Starts shifting the text from its start; delay is the ms between two steps.
     */
    /** Starts the text shifting (after the stored position's delay) or stops it. */
    public final void setTickerEnabled(boolean enabled) {
        if (enabled) {
            startTicker(position);
        } else {
            stopTicker();
        }
    }

    private void startTicker(long delay) {
        tickerRunning = true;
        shift = 0;
        lastShift = System.currentTimeMillis() + delay;
        if (getScheduler() != null) {
            getScheduler().addEffect(this);
        }
    }

    private void stopTicker() {
        tickerRunning = false;
        shift = 0;
        repaint();
    }

    private boolean stepTicker() {
        long now = System.currentTimeMillis();
        if (!tickerRunning || now < lastShift + TickerRenderer.SPEED) {
            return false;
        }
        lastShift = now;
        shift += Math.max(1, TickerRenderer.INCREMENT);
        return true;
    }

    public void paint(Canvas2 g) {
        if (shift == 0) {
            super.paint(g);
            return;
        }
        int dir = SkinRenderer.getInstance().isRightToLeft() ? 1 : -1;
        int depth = g.save();
        g.clipRect(getX(), getY(), getWidth(), getHeight());
        g.translate(dir * shift, 0);
        super.paint(g);
        g.restore(depth);
    }
}
