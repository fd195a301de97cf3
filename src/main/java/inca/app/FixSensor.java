package inca.app;

import app.screen.AppScreen;
import app.screen.ScreenManager;
import inca.track.Renderer;

/**
 * The position engine's sensor (PositionEngine.setSensor): after each new fix the engine runs
 * start on the display thread, and the cell locator calls reset when it has found a position.
 * Either way the screen shown gets onBack, which publishes the fix (to the map: own position) and
 * advances its navigation state.
 */
final class FixSensor implements Renderer, Runnable {

    public final void start() {
        AppScreen screen = ScreenManager.getCurrentScreen();
        if (screen != null) {
            screen.onBack();
        }
    }

    /** A position from the cell locator (its network thread): handed on as a fix is. */
    public final void reset() {
        MainApp.runOnUiAsync(this);
    }

    public final void run() {
        start();
    }

    /** The screens keep no state of the stream, so a reset of the stream (stop) and the cell
     * locator's failure codes (setMode) change nothing on them; nor does the spare time of the
     * engine's cycle (setLevel), which they do not use. */
    public final void stop() {
    }

    public final void setMode(byte newMode) {
    }

    public final void setLevel(int newZoom) {
    }
}
