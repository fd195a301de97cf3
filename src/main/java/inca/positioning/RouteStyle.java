package inca.positioning;

import app.core.BaseImage;

/**
 * What the guidance shows for one fix: the street title, a caption, the instruction image, the
 * distance to the next manoeuvre (width), the distance left (color) and the time left (alpha),
 * the line style (0 on route, 1 no fix, 2 stationary, 3 off the route), the manoeuvre segment and
 * the speed values. Each setter that changes a value sets a dirty bit.
 */
public final class RouteStyle {
    /** The bits its readers test: NavComponent, PedestrianScreen and RouteController. */
    public static final int CAPTION = 0x2, TITLE = 0x4, COLOR = 0x10, WIDTH = 0x20, ALPHA = 0x40,
            LINE_STYLE = 0x80, OPACITY = 0x100, SPEED = 0x200, DASH = 0x400, SEGMENT = 0x800,
            PAINT = 0x1000, CHANGED = 0x2000, TIMESTAMP = 0x8000;

    public boolean visible;
    public boolean selected;

    private int dirty;
    private String title;
    private String caption;
    private BaseImage paint;
    private long viewKey;
    private int segmentStart = -1;
    private int segmentEnd = -1;
    private int width = -1;
    private int color;
    private int alpha;
    private byte lineStyle;
    private int opacity;
    private long timestamp;
    private int dashPhase = -1;
    private int zIndex;
    private int dashLength;
    private int strokeWidth;

    public final void reset() {
        dirty = 0;
        title = null;
        caption = null;
        paint = null;
        viewKey = 0L;
        segmentStart = segmentEnd = -1;
        width = -1;
        color = alpha = opacity = 0;
        lineStyle = 0;
        timestamp = 0L;
        dashPhase = -1;
        zIndex = dashLength = strokeWidth = 0;
        visible = false;
        selected = false;
    }

    /** Sets (true) or clears every dirty bit. */
    public final void setAllFlags(boolean on) {
        dirty = on ? -1 : 0;
    }

    public final int getDirtyFlags() {
        return dirty;
    }

    public final void markChanged() {
        dirty |= CHANGED;
    }

    private static boolean same(Object a, Object b) {
        return a == null ? b == null : a.equals(b);
    }

    public final void setTitle(String s) {
        if (!same(title, s)) { title = s; dirty |= TITLE; }
    }

    public final String getTitle() {
        return title;
    }

    public final void setCaption(String s) {
        if (!same(caption, s)) { caption = s; dirty |= CAPTION; }
    }

    public final String getCaption() {
        return caption;
    }

    public final void setPaint(BaseImage image) {
        if (paint != image) { paint = image; dirty |= PAINT; }
    }

    /** Takes every value of another style (a finished frame); its dirty bits add to these. */
    public final void setPaint(RouteStyle other) {
        visible = other.visible;
        selected = other.selected;
        dirty |= other.dirty;
        title = other.title;
        caption = other.caption;
        paint = other.paint;
        viewKey = other.viewKey;
        segmentStart = other.segmentStart;
        segmentEnd = other.segmentEnd;
        width = other.width;
        color = other.color;
        alpha = other.alpha;
        lineStyle = other.lineStyle;
        opacity = other.opacity;
        timestamp = other.timestamp;
        dashPhase = other.dashPhase;
        zIndex = other.zIndex;
        dashLength = other.dashLength;
        strokeWidth = other.strokeWidth;
    }

    /** The key of a junction view (the point of the manoeuvre) instead of an image. */
    public final void setPaint(long viewKey) {
        if (viewKey != this.viewKey) { this.viewKey = viewKey; dirty |= PAINT; }
    }

    public final long getViewKey() {
        return viewKey;
    }

    public final BaseImage getPaint() {
        return paint;
    }

    public final void setSegment(int start, int end) {
        if (start != segmentStart || end != segmentEnd) {
            segmentStart = start;
            segmentEnd = end;
            dirty |= SEGMENT;
        }
    }

    public final int getSegmentStart() {
        return segmentStart;
    }

    public final int getSegmentEnd() {
        return segmentEnd;
    }

    public final void setWidth(int w) {
        if (w != width) { width = w; dirty |= WIDTH; }
    }

    public final int getWidth() {
        return width;
    }

    public final void setColor(int c) {
        if (c != color) { color = c; dirty |= COLOR; }
    }

    public final int getColor() {
        return color;
    }

    public final void setAlpha(int a) {
        if (a != alpha) { alpha = a; dirty |= ALPHA; }
    }

    public final int getAlpha() {
        return alpha;
    }

    public final void setLineStyle(byte style) {
        if (style != lineStyle) { lineStyle = style; dirty |= LINE_STYLE; }
    }

    public final byte getLineStyle() {
        return lineStyle;
    }

    /** The line style is the guidance mode: 2 while the fix stands still. */
    public final int getMode() {
        return lineStyle;
    }

    /** True while no fix is had (style 1) or the position is off the route (style 3). */
    public final boolean signalLost() {
        return lineStyle == 1 || lineStyle == 3;
    }

    public final void setOpacity(int o) {
        if (o != opacity) { opacity = o; dirty |= OPACITY; }
    }

    public final int getOpacity() {
        return opacity;
    }

    public final long getTimestamp() {
        return timestamp;
    }

    public final void setTimestamp(long t) {
        if (t != timestamp) { timestamp = t; dirty |= TIMESTAMP; }
    }

    public final void setDashPhase(int p) {
        if (p != dashPhase) { dashPhase = p; dirty |= DASH; }
    }

    public final int getDashPhase() {
        return dashPhase;
    }

    public final void setZIndex(int z) {
        if (z != zIndex) { zIndex = z; dirty |= SPEED; }
    }

    public final void setDashLength(int d) {
        if (d != dashLength) { dashLength = d; dirty |= SPEED; }
    }

    public final void setStrokeWidth(int s) {
        if (s != strokeWidth) { strokeWidth = s; dirty |= SPEED; }
    }

    public final int getStrokeWidth() {
        return strokeWidth;
    }
}
