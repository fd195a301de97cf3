package app.core.animation;

import app.core.Canvas2;

/**
 * Something a Scheduler advances once a frame while it is registered (Scheduler.addEffect):
 * animate() moves it one step and answers whether it changed and wants a repaint, paint draws it.
 * Every Component is one; so are the screen transitions (FrameRunner) and the map overlays.
 */
public interface Effect {
    boolean animate();

    void paint(Canvas2 g);
}
