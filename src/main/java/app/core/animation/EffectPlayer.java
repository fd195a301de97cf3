package app.core.animation;

import app.core.Canvas2;
import app.core.Component;
import app.core.anim.Animation;

/**
 * Component transition: slides the outgoing component out to one side while the incoming one
 * slides in from the other, over the bounds of the outgoing one. A FrameRunner sets it up, starts
 * it, steps it once a frame and paints it, and finishes it when step() answers false.
 */
public class EffectPlayer {
    private final boolean forward;
    private final int duration;
    private Component from;
    private Component to;
    private Animation motion;

    /**
     * @param forward  true slides the new component in from the right, false from the left
     * @param duration length of the slide in ms
     */
    public EffectPlayer(boolean forward, int duration) {
        this.forward = forward;
        this.duration = duration;
    }

    public void setup(Component from, Component to) {
        this.from = from;
        this.to = to;
        int w = from.getWidth();
        motion = Animation.createSplineMotion(0, forward ? -w : w, duration);
    }

    public void start() {
        motion.start();
    }

    /** True while the slide still has frames to show. */
    public boolean step() {
        return !motion.isFinished();
    }

    /**
     * Paints both components shifted by the current offset, clipped to the outgoing bounds and in
     * absolute coordinates.
     */
    public void paint(Canvas2 g) {
        int offset = motion.getValue();
        int x = from.getAbsoluteX();
        int y = from.getAbsoluteY();
        int w = from.getWidth();
        int h = from.getHeight();
        int cx = g.getClipX(), cy = g.getClipY(), cw = g.getClipWidth(), ch = g.getClipHeight();
        g.clipRect(x, y, w, h);
        paintAt(g, from, x + offset - from.getX(), y - from.getY());
        paintAt(g, to, x + offset + (forward ? w : -w) - to.getX(), y - to.getY());
        g.setClip(cx, cy, cw, ch);
    }

    private static void paintAt(Canvas2 g, Component c, int dx, int dy) {
        g.translate(dx, dy);
        c.paint(g, false);
        g.translate(-dx, -dy);
    }

    public void finish() {
        from = null;
        to = null;
    }
}
