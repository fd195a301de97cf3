/*
 * Map canvas that hands navigation to a ZoomBar and, when a place is tapped, pans just enough to
 * keep a box of w2 by h2 pixels around that place on screen. onModeToggle opens the bar when it is
 * closed and then zooms one step, and onViewChanged refreshes the tiles. onTapPoint converts the
 * place and the cursor to screen pixels and measures how far the box spills past each edge. It
 * moves the cursor by that amount and presses the pointer at the new map point; when nothing
 * spills, it only tells the listener that the point is visible.
 */
package inca.app.gui.screens.map;

import app.place.Place;
import app.map.util.GeoMath;

import inca.app.MainApp;
import inca.app.gui.map.MapCanvas;
import inca.app.gui.map.ZoomBar;

/**
 * Map screen driven by a ZoomBar.
 */
public final class MapScrollScreen extends MapCanvas {

    public MapScrollScreen(MainApp game) {
        super(game);
        // The zoom bar is stored in the inherited navPanel, which onModeToggle later opens and
        // steps.
        this.navPanel = new ZoomBar(this);
    }

    public final void onModeToggle(boolean down) {
        if (!navPanel.isOpen()) {
            navPanel.open();
        }

        navPanel.zoomStep(down);
    }

    public final void onViewChanged() {
        updateTiles();
    }

    public final void onTapPoint(Place p, int w2, int h2) {
        if (!p.hasValidCoordinates()) {
            p.unpackLocation();
        }

        if (!cursorPoint.hasValidCoordinates()) {
            cursorPoint.unpackLocation();
        }

        // screen position of the tapped place
        long placePos = GeoMath.unoffsetPacked(
                GeoMath.unpackX(p.packedLocation),
                GeoMath.unpackY(p.packedLocation),
                zoomShift,
                centerPoint);
        int x = GeoMath.unpackX(placePos);
        int y = GeoMath.unpackY(placePos);

        // screen position of the cursor
        long cursorPos = GeoMath.unoffsetPacked(
                GeoMath.unpackX(cursorPoint.packedLocation),
                GeoMath.unpackY(cursorPoint.packedLocation),
                zoomShift,
                centerPoint);
        int cx = GeoMath.unpackX(cursorPos);
        int cy = GeoMath.unpackY(cursorPos);

        // dx and dy start at the cursor, and each axis moves only by the amount the box spills
        // out, so an unchanged pair means no pan is needed.
        int dx = cx;
        int dy = cy;

        // The box is centred on x with half-width w2/2. Example: viewWidth 240, x 230 and w2 40
        // give 250 > 240, so the cursor moves right by 10; with x 5 instead, 5 - 20 < 0, so it
        // moves left by 15.
        if (x + w2 / 2 > viewWidth) {
            dx = cx + (x + (w2 / 2) - viewWidth);
        } else if (x - w2 / 2 < 0) {
            dx = cx - ((w2 / 2) - x);
        }

        // Vertically the box reaches h2 above y and must stay clear of the bottom padding.
        // Example: h2 50 and y 30 move the cursor up by 20; viewHeight 320, padBottom 40 and y 300
        // move it down by 20.
        if (y - h2 < 0) {
            dy = cy - (h2 - y);
        } else if (y > viewHeight - padBottom) {
            dy = cy + (padBottom - (viewHeight - y));
        }

        // Nothing spills out, so there is no pan and only the listener, if one is set, is told.
        if (dx == cx && dy == cy) {
            if (mapListener != null) {
                mapListener.onPointVisible();
            }
            return;
        }

        // find new coords, assign them and snap the cursor
        long packed = GeoMath.offsetPacked(dx, dy, zoomShift, centerPoint);

        // The shifted screen point goes back into a packed map location, which is unpacked into a
        // fresh Place that onPointerPress receives.
        Place d = new Place();
        d.packedLocation = packed;
        d.unpackLocation();

        onPointerPress(d, (byte) 1);
    }
}
