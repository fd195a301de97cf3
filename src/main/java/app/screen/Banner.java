package app.screen;

import app.core.Component;
import app.core.ComponentContainer;
import app.core.anim.Animation;
import app.core.layout.FlowLayout;
import app.core.config.ResourceConfig;
import app.core2.KeyFilter;
import app.core2.TimerThread;
import java.util.Vector;

/**
 * <code>Banner</code> is a panel that slides in and out of a screen.
 * It is bound to a screen through <code>AppScreen.setBanner</code>.
 */
public final class Banner extends ComponentContainer implements KeyFilter {

    Component content;
    AppScreen owner;
    Animation animator;
    private int direction;
    private int autoHideDelay;
    boolean closing;
    boolean needsRelayout;
    boolean ready;
    /**
     * restingY is the downward slide offset. 0 is fully shown and the preferred height is hidden,
     * which is where the constructor leaves it.
     */
    int restingY;

    static Vector pending;

    /**
     * Creates a banner.
     *
     * @param owner screen showing the banner
     * @param content banner content
     * @param autoHideDelay delay before the banner hides itself, or 0
     */
    public Banner(AppScreen owner,
            Component content, int autoHideDelay,
            boolean autoAnimate, boolean modal) {

        super();

        setLayout(new FlowLayout());
        ready = true;
        
        this.owner = owner;
        this.autoHideDelay = autoHideDelay;

        setEnabled(true);

        this.content = content;

        // Detached from any previous parent before being added here.
        if (this.content.getParent() != null) this.content.getParent().removeComponent(this.content);
        this.addConstrained("Center", this.content);

        if (this.ready) this.restingY = this.getPreferredHeight();
    }

    /**
     * Adds the banner to the pending banners and shows the next one
     * on the current screen.
     */
    public static void enqueue(Banner banner) {

        if (pending == null) pending = new java.util.Vector();

        pending.addElement(banner);

        showNext();
    }

    private static void showNext() {

        if (pending != null && pending.size() > 0) {

            Banner next = (Banner) pending.firstElement();

            ScreenManager.getCurrentScreen().setBanner(next);
            
            // A banner stays queued until setBanner gives it a parent. Until then it blocks every
            // later banner.
            if (next.getParent() != null) {
                pending.removeElement(next);
            }
        }
    }

    public final void slideTo(int y) {

        direction = y;

        int delayMS = ResourceConfig.getInstance().getInt("BannerEntry.animDuration");

        int current;
        int target;
        // Direction 0 shows the banner; any other value hides it.
        if (direction == 0) {

            setScreenState(1);

            current = restingY != 0 ? restingY : getPreferredHeight();
            target = 0;

        } else {

            setScreenState(2);

            current = restingY;
            target = getPreferredHeight();
        }

        // Interrupting a running slide restarts from the current offset. The duration is scaled by
        // the remaining distance: 300 ms × 30 / 60 = 150 ms. Banner preferred height must be
        // nonzero here.
        if (animator != null) {
            current = restingY;
            delayMS = delayMS * Math.abs(target - current) / this.getPreferredHeight();
        }
        
        this.animator = Animation.of(current, target, delayMS);
        this.owner.addEffect(this);
        this.animator.start();
    }

    public final boolean animate() {

        boolean dirty = super.animate();

        if (this.animator != null) {

            boolean stopped = this.animator.isFinished();
            restingY = this.animator.currentValue();

            if (this.owner.layoutManager.accepts(this)) this.owner.layoutManager.applyBounds(owner);
            // The animator is dropped on its final tick. The end action runs on the following
            // tick.
            if (stopped) animator = null;

        } else {

            if (direction == 0) {

                // Once shown, an auto-hide timer is scheduled only for a positive delay.
                this.owner.onClose(this);
                if (autoHideDelay > 0) TimerThread.schedule(0, this, this.autoHideDelay);
                setScreenState(3);

            } else {

                owner.removeBanner(true);

                setScreenState(4);

                // After the banner has been removed, the next queued banner is shown.
                showNext();
            }
        }

        return dirty;
    }

    protected final String componentName() {
        return "Banner";
    }

    public final boolean onTimer(int modifiers) {
        if (!closing) slideTo(1);
        return false;
    }

    protected final void updateLayout(boolean force) {

        // A forced update marks the banner for relayout on the next layout pass.
        if (force) this.needsRelayout = true;
        super.updateLayout(force);
    }

    private void setScreenState(int state) {
        owner.setTouchLock(state);
    }
}
