package app.render;

import app.core.Canvas2;

import app.event.EventBatch;
import app.core2.HttpConnection2;
import app.traffic.Session;
import app.map.util.RouteGuide;
import app.map.model.MapTheme;
import app.map.model.RenderListener;
import app.model.ScanState;

/**
 * Display layer that delegates rendering to {@link RouteNavigator} while
 * managing buffer resizing, theme switching, tilt adjustments and the
 * mirrored setting.
 */
public final class TileView {

    // ── Collaborators ─────────────────────────────────────────────────────

    private Session source = null;
    private RouteGuide   target = null;
    private HttpConnection2  surface     = null;
    private RenderListener      view       = null;

    // ── Rendering engine ──────────────────────────────────────────────────

    private MapTheme[]                  layers;
    private FrameBuffer               buffer     = null;
    private MapRenderer window     = null;
    private int                camera       = 0;

    // ── Flags ─────────────────────────────────────────────────────────────

    private boolean  antialias;
    private boolean  ready;
    private boolean  fastPath;
    private boolean  mirrored;

    // ── Static ────────────────────────────────────────────────────────────

    static int defaultSize = 40;

    // ── Construction ──────────────────────────────────────────────────────

    public TileView() {
        // Slot 0 holds the theme built with true and slot 1 the one built with false. draw() uses
        // slot 0 when mirrored is set and slot 1 otherwise.
        layers         = new MapTheme[2];
        antialias    = true;
        ready     = true;
        fastPath     = true;
        mirrored = true;
    }

    // ── Public API ────────────────────────────────────────────────────────

    public final boolean attach(
            Session cfg, RouteGuide ren,
            HttpConnection2 cv) {
        source = cfg;
        target = ren;
        surface     = cv;
        return true;
    }

    // ── Canvas lifecycle ──────────────────────────────────────────────────

    public final void resize(int w, int h) {
        // Non-positive sizes are ignored, and any existing buffer and renderer are left as they
        // are.
        if (w <= 0 || h <= 0) return;
        try {
            // Recreate the off-screen buffer when dimensions change.
            if (buffer != null && (w != buffer.width
                    || h != buffer.height)) {
                // A buffer of a different size is dropped, so the next block builds a new one at w
                // by h.
                buffer = null;
            }
            if (buffer == null) {
                buffer = new FrameBuffer();
                buffer.setSize(w, h, true);
            }

            // Create both themes on first use.
            if (layers[0] == null) {
                layers[0] = new MapTheme(true);
            }
            if (layers[1] == null) {
                layers[1] = new MapTheme(false);
            }

            int bw = (buffer == null) ? 200 : buffer.width;
            int bh = (buffer == null) ? 300 : buffer.height;
            layers[0].applyZoom(
                    antialias, bw, bh);
            layers[1].applyZoom(
                    antialias, bw, bh);

            // Create a new rendering engine for this size.
            window = new RouteNavigator(w, h);
            // All collaborators are assigned before initialize(), so the new renderer has them
            // from the start.
            window.route = this;
            window.mapData      = source;
            window.canvas      = surface;
            window.backBuffer  = buffer;
            window.displayConfig = layers[0];
            window.initialize();

            // Apply the tilt and animation flags.
            camera = window.setTilt(
                antialias, camera);
            window.setAnimationFlags(
                    ready, fastPath);
        } catch (Throwable e) {
            window = null;
            throw new RuntimeException(e.toString());
        }
    }

    /** @return the renderer's {@code viewHeight}, or -1 without a renderer. */
    public final int getProgress() {
        return window != null ? window.viewHeight : -1;
    }

    /**
     * Handle canvas size changes at runtime.
     * Resizes the buffer, the renderer and both themes, and redraws
     * when the renderer was busy before the resize.
     *
     * @param w New width.
     * @param h New height.
     */
    public final void adjustSize(int w, int h) {
        if (window == null || buffer == null) return;
        if (w <= 0 || h <= 0) return;
        // An unchanged size returns early, without cancelling or redrawing.
        if (window.getViewWidth() == w
                && window.getViewHeight() == h) return;

        // The state is read before cancel() runs. States 1 and 2 count as an active renderer and
        // trigger the redraw at the end.
        int state = window.state;
        boolean rs = (state > 0 && state <= 2);
        window.cancel();
        // Resize the buffer while no frame is being drawn.
        synchronized (this) {
            // This uses the same monitor as draw(), so a frame cannot start while the buffer
            // changes size.
            buffer.setSize(w, h, true);
        }
        // Notify the render engine of the new dimensions.
        if (window != null) {
            window.setSize(w, h);
            window.setTilt(
                antialias, camera);
        }

        // Re-apply both themes for the new buffer size.
        if (layers[0] != null) {
            // Themes are always created and cleared together, so checking slot 0 covers slot 1.
            layers[0].applyZoom(
                antialias, buffer.width, buffer.height);
            layers[1].applyZoom(
                antialias, buffer.width, buffer.height);
        }

        // Redraw if the renderer was active before the resize.
        if (rs) draw(null, false, false);
    }

    /**
     * Enable or disable antialias rendering.  Re-applies both themes
     * and the current tilt, then redraws.
     */
    public final void setAntialias(boolean on) {
        if (window == null || on == antialias) {
            antialias = on;
            return;
        }
        // State 1 is a frame in progress, and draw() skips frames in that state. The frame is
        // cancelled and given 50 ms to stop before the redraw below.
        if (window.state == 1) {
            window.cancel();
            try { Thread.sleep(50); } catch (Exception e) {}
        }
        antialias = on;
        layers[0].applyZoom(
                antialias, buffer.width, buffer.height);
        layers[1].applyZoom(
                antialias, buffer.width, buffer.height);
        // The value returned by setTilt() replaces the stored offset, so the renderer may alter
        // what was asked for.
        camera = window.setTilt(
                antialias, camera);
        draw(null, false, false);
    }

    /**
     * Adjust the camera pitch offset and propagate it to the renderer.
     *
     * @param d Delta to apply to the current offset.
     * @return The new offset value.
     */
    public final int scroll(int d) {
        // The offset changes even without a renderer. A later resize() passes it through
        // setTilt().
        camera += d;
        if (window != null) {
            camera = window.setTilt(
                antialias, camera);
            draw(null, false, false);
        }
        return camera;
    }

    // ── Lifecycle callbacks ───────────────────────────────────────────────

    /**
     * Set the listener passed to the renderer on each draw.
     */
    public final void setListener(RenderListener l) {
        view = l;
    }

    /**
     * Switch the vehicle icon to mirrored mode and redraw.
     */
    public final void setMirrored(boolean on) {
        // With no renderer, or no change, the flag is only stored, and the next draw() picks the
        // matching theme.
        if (window != null && on != mirrored) {
            if (window.state
                    == 1) {
                window.cancel();
                try { Thread.sleep(50); } catch (Exception e) {}
            }
            mirrored = on;
            if (window != null) window.loadCarIcon(mirrored);
            draw(null, false, false);
        } else {
            mirrored = on;
        }
    }

    // ── Teardown ──────────────────────────────────────────────────────────

    public final void release() {
        if (window != null) {
            window.releaseResources();
            window = null;
        }
        if (buffer != null) {
            buffer.release();
            buffer = null;
        }
        // Clearing the themes makes the next resize() build new ones. draw() and drawAt() do
        // nothing until a new renderer exists.
        layers[0] = layers[1] = null;
        view      = null;
    }

    // ── Route data ────────────────────────────────────────────────────────

    /**
     * Pass {@code d} to the renderer.
     *
     * @param d Data handed to the renderer.
     */
    public final void setBrush(EventBatch d) {
        if (window != null) window.onLoad(d);
    }

    /**
     * Ask the renderer to reset its route.
     */
    public final void redraw() {
        if (window != null) window.resetRoute();
    }

    // ── Rendering ─────────────────────────────────────────────────────────

    /**
     * Render a single frame.
     *
     * @param mode Passed to the renderer.
     * @param lock Not used; the renderer always gets {@code false}.
     * @param dim  Passed to the renderer.
     */
    public final void draw(
            ScanState mode, boolean lock, boolean dim) {
        synchronized (this) {
            // This holds the same lock as the buffer resize in adjustSize().
            if (window == null) return;
            // Only resize() assigns window, and always with a RouteNavigator, so the cast holds.
            RouteNavigator navigator = (RouteNavigator) window;
            // Skip frames while the renderer is busy.
            if (navigator.state
                    == 1)
                return;
            // Pick the theme for the mirrored setting.
            navigator.displayConfig = mirrored ? layers[0] : layers[1];
            // Render the frame with the current listener.
            navigator.processInput(mode, view, false, dim);
        }
    }

    // ── Alternative render path (overlay blit) ────────────────────────────

    /**
     * Draw the renderer's output onto an external graphics context
     * at the given position.
     */
    public final void drawAt(Canvas2 g, int x, int y) {
        if (window != null) window.render(g, x, y);
    }
}
