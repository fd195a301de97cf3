package inca.app.gui.map;

import app.map.MapObject;

/**
 * Told by the map canvas what happens on the map: the screen showing it (MapCanvas.setMapListener)
 * shows the focused item, hides its balloon while the map moves, and so on.
 */
public interface MapListener {

    /** The pins of the last batch have all dropped (or there were none). */
    void onItemsCleared();

    /** The map moved away from the item that had the focus (pan, key repeat, GPS follow). */
    void onMapMoved();

    /** A frame was drawn. */
    void onRedraw();

    /** The item under the cursor got the focus. */
    void onFocus(MapObject item);

    /** The zoom bar opened: what the screen shows over the map stops. */
    void onStopped();

    /** The first position fix arrived. */
    void onFirstFix();

    /** A pan animation to a place ended (or was cut short). */
    void onRectReset();

    /** A place asked to be shown was already in view, so the map did not move. */
    void onPointVisible();
}
