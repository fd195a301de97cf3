package app.ui;

import app.map.PlaceKey;
import app.map.Tile;
import app.core.resource.Resource;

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

    void setStyle(Resource style);

    void close();
}
