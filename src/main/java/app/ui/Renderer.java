package app.ui;

import app.map.PlaceKey;
import app.map.Tile;
import app.map.net.ProgressListener;

/**
 * Callers start, stop and close it; findLayers returns the Tile array for a PlaceKey.
 */
public interface Renderer {

    void start();

    void putTile(Tile tile);

    void stop();

    Tile[] findLayers(PlaceKey key);

    long getTime();

    int getWidth();

    int getHeight();

    boolean isVisible();

    /** Wipes the stored tiles; the listener (may be null) hears when the store is cleared. */
    void addListener(ProgressListener listener);

    void close();
}
