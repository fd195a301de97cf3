package inca.app.gui.map;

import app.core.Canvas2;
import app.core.Component;
import app.core.Display2;
import app.core.anim.Animation;
import app.core.geom.Size;
import app.core.config.ResourceConfig;
import app.place.Place;
import app.screen.AppScreen;
import app.screen.MenuHeader;
import inca.app.MainApp;
import inca.app.gui.screens.BaseMapScreen;

/**
 * Map view component that forwards keys to the shared map canvas and animates panning of that
 * canvas by x and y offsets.
 */
public final class MapPanel extends Component {
    private MapCanvas renderer = null;
    private Animation xAnimation;
    private Animation yAnimation;
    public int maxSize;
    private int offsetX;
    private int offsetY;
    public byte direction;
    public byte mode;

    private BaseMapScreen mapHost = null;

    private MainApp owner = null;

    public MapPanel(MainApp owner, BaseMapScreen appScreen) {
        this.xAnimation = null;
        this.yAnimation = null;
        this.offsetX = -1;
        this.offsetY = -1;
        this.maxSize = -1;
        this.direction = 1;
        this.mode = 0;
        this.owner = owner;
        this.mapHost = appScreen;
        this.renderer = this.owner.getMapController();
        setFocused(true);
        int w = Display2.getInstance().getWidth();
        int h = Display2.getInstance().getHeight();
        // maxSize is the longer display side, so a 240 by 320 display gives 320.
        this.maxSize = w > h ? w : h;
    }

    public final boolean canSelect(int i) {
        return false;
    }

    /**
     * Keys reach the renderer only while focused; the panel then reports whether the renderer
     * consumed the key (isHandled), so the form moves the focus only on an unused key.
     */
    public final void scrollTo(int i) {
        boolean b = false;
        if (hasFocus()) {
            b = this.renderer.handlePanKey(i);
        }
        handled = b;
        if (b) {
            repaint();
        }
    }

    public final void scrollBy(int i) {
        boolean b = false;
        // '#' and '*', and characters the owner maps to them, reach the renderer even without
        // focus; other keys need focus.
        if (hasFocus() || i == '#' || i == '#' || i == '*' || i == '*' || this.owner.matchesKey((char) i, '#') || this.owner.matchesKey((char) i, '#') || this.owner.matchesKey((char) i, '*') || this.owner.matchesKey((char) i, '*')) {
            b = this.renderer.handleKey(i);
        }
        handled = b;
        if (b) {
            repaint();
        }
    }

    public final void dispatchKeyRepeat(int i) {
        boolean b = false;
        if (hasFocus()) {
            b = this.renderer.handleKeyRepeat(i);
        }
        handled = b;
        if (b) {
            repaint();
        }
    }

    public final void paintBackground(Canvas2 graphics) {
        super.paintBackground(graphics);
    }

    public final void paintBorder(Canvas2 c) {
        super.paintBorder(c);
    }

    public final void paintContent(Canvas2 c) {
        this.renderer.paint(c, null);
    }

    /**
     * Each frame pans the renderer by the change in offset and always returns true. When neither
     * axis has a transition the renderer rectangle is cleared; the frame that ends a movement
     * tells the host it ended.
     */
    public final boolean animate() {
        int n, n2;
        final boolean moving = this.xAnimation != null || this.yAnimation != null;
        if (this.xAnimation != null) {
            // isFinished is read before getValue, so the final value is still applied on the frame
            // that drops the transition.
            final boolean b = this.xAnimation.isFinished();
            n = this.offsetX;
            this.offsetX = this.xAnimation.getValue();
            if (b) {
                this.xAnimation = null;
            }
        } else {
            // An axis with no transition resets to 0 and contributes no pan, because the previous
            // and new values are both 0.
            this.offsetX = (n = 0);
        }
        if (this.yAnimation != null) {
            final boolean b2 = this.yAnimation.isFinished();
            n2 = this.offsetY;
            this.offsetY = this.yAnimation.getValue();
            if (b2) {
                this.yAnimation = null;
            }
        } else {
            n2 = 0;
            this.offsetY = 0;
        }
        // The delta is the previous offset minus the new one, so an offset going from 10 to 25
        // pans by -15.
        this.renderer.panBy(n - this.offsetX, n2 - this.offsetY);
        if (this.xAnimation == null && this.yAnimation == null) {
            // Told once, on the frame the movement ends (every idle frame restarted the host's
            // curtain slide, which then never ended and kept the keys from the screen).
            if (moving) {
                mapHost.resumeNavigation();
            }
            this.renderer.clearRect();
        }
        // The rectangle start is set after panning and after any clear, so it always holds the
        // latest offsets.
        this.renderer.setRectStart(this.offsetX, this.offsetY);
        return true;
    }

    /**
     * n2 and n4 are distances, not targets: x animates from offsetX to offsetX + n2, and y
     * likewise, both at the "MapMovedSpeed.anim" speed.
     */
    public final void moveTo(int offsetX, int n2, int offsetY, int n4) {
        this.offsetX = offsetX;
        // The host hears of a new movement only when no transition is running, checked before the
        // new ones are created.
        if (this.xAnimation == null && this.yAnimation == null) {
            mapHost.pauseNavigation();
        }
        this.xAnimation = Animation.create(this.offsetX, this.offsetX + n2, ResourceConfig.getInstance().getInt("MapMovedSpeed.anim"));
        this.xAnimation.start();
        this.offsetY = offsetY;
        if (this.xAnimation == null && this.yAnimation == null) {
            mapHost.pauseNavigation();
        }
        this.yAnimation = Animation.create(this.offsetY, this.offsetY + n4, ResourceConfig.getInstance().getInt("MapMovedSpeed.anim"));
        this.yAnimation.start();
    }

    /**
     * Only a changed direction is stored; b2 decides whether the renderer is updated and refreshed
     * now or left for a later saveState.
     */
    public final void setDirection(byte b, boolean b2) {
        boolean b3 = false;
        if (this.direction != b) {
            b3 = true;
        }
        if (b3) {
            this.direction = b;
            if (b2) {
                this.renderer.setDisplayMode(this.direction);
                this.renderer.refresh();
            }
        }
    }

    /**
     * Binds this panel as the renderer host and pushes direction, mode and zoom before repainting.
     */
    public final void saveState(int n) {
        this.renderer.setOverlay(this);
        this.renderer.setDisplayMode(this.direction);
        this.renderer.setRenderMode(this.mode);
        this.renderer.setZoom(n);
        repaint();
    }

    public final void attachHandler(Place place) {
        this.renderer.invalidateTile(place);
    }

    public final void attachHandlerAt(final Place place, final int n, final int n2) {
        this.renderer.onTapPoint(place, n, n2);
    }

    public final void refresh() {
        this.renderer.refresh();
    }

    public final void reset() {
        this.renderer.reset();
        // The host is cleared before the navigation panel is restarted by resume.
        this.renderer.setOverlay((Component) null);
        resume();
    }

    public final void stop() {
        this.renderer.navPanel.setActive(false);
    }

    public final boolean isFinished() {
        return this.renderer.navPanel.isActive();
    }

    public final void resume() {
        this.renderer.navPanel.reset();
    }

    protected final Size computeLayoutSize() {
        // Width drops the host's floating margins at indexes 1 and 3; height drops the value of
        // the host's getState.
        int n = Display2.getInstance().getWidth() - mapHost.floatingMargins[1] - mapHost.floatingMargins[3];
        int n2 = Display2.getInstance().getHeight() - mapHost.getState();
        return new Size(n, n2);
    }

    public final void setSize(Size size) {
        super.setSize(size);
        this.renderer.setSize(size);
    }

    public final void setWidth(int n) {
        super.setWidth(n);
        this.renderer.setViewWidth(n);
    }

    public final void setHeight(int n) {
        int n2 = 0;
        MenuHeader tab = mapHost.getHeader(false);
        // Only when the header content's image flags have the low byte at 255 is the hidden part
        // of the header subtracted: a full height of 60 with 20 visible lowers the scroll by 40.
        if (tab != null && tab.getContent() != null && (tab.getContent().getStyle().getTransparency() & 0xFF) == 255) {
            n2 = tab.getPreferredHeight() - tab.getHeight();
        }
        super.setHeight(n - n2);
        this.renderer.setViewHeight(n - n2);
    }

    public final void setY(int n) {
        Component tab = mapHost.getHeader(true);
        int n2 = n;
        if (tab != null) {
            // The scroll is shifted by the header height whenever a header exists.
            n2 += tab.getHeight();
        }
        super.setY(n2);
    }

    public final void setViewport(int n, int n2, int n3, int n4) {
        this.renderer.setPadding(n, n2, 0, 0);
    }

    public final byte getMode() {
        return this.renderer.computeTileState();
    }

    public final void update() {
        this.renderer.openItemDetails();
    }

    protected final void onAttach() {
        // The host's layout keeps the bounds its children have, so the panel takes the size it
        // computes for the host here. It is advanced every frame (its pan animation) while it is
        // on a form, and released again in onDetach.
        setSize(computeLayoutSize());
        getScheduler().addEffect(this);
    }

    protected final void onDetach() {
        getScheduler().removeEffect(this);
    }

    public final boolean handleKey(int n, boolean b) {
        boolean b2 = false;
        if (this.renderer.handleKeyUp(n, b)) {
            b2 = true;
            repaint();
        }
        return b2;
    }

    public final int getCursor() {
        return this.renderer.zoomShift;
    }

    public final void startAnimation() {
        this.renderer.navPanel.setActive(true);
    }

    /** The zoom shift of the map (3 is the start, larger is farther out). */
    public final int getZoom() {
        return getCursor();
    }

    /** Same as setDirection: the map's display mode, applied now with refresh. */
    public final void setSource(byte b, boolean refresh) {
        setDirection(b, refresh);
    }

    /** Same as setDirection: the map's display mode, applied now with refresh. */
    public final void setViewMode(byte b, boolean refresh) {
        setDirection(b, refresh);
    }

    /** Whether the user may move the map with the keys (the panel takes focus and keys). */
    public final void setInteractive(boolean interactive) {
        setFocusable(interactive);
        setFocused(interactive);
    }

    /** With true the map keeps its centre on the position fixes (pan mode 2), else it stays put. */
    public final void setFollowLocation(boolean follow) {
        this.renderer.setPanMode(follow ? (byte) 2 : (byte) 1);
    }

    /** A pan animation (moveTo) is running. */
    public final boolean isPanning() {
        return this.xAnimation != null || this.yAnimation != null;
    }

    /** The map is moving by itself: a pan animation runs or the zoom bar is open. */
    public final boolean isAnimating() {
        return isPanning() || this.renderer.navPanel.isOpen();
    }

    /** Neither a pan animation nor the zoom bar is running. */
    public final boolean isIdle() {
        return !isAnimating();
    }
}
