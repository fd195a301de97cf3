package inca.cache;

import app.map.Tile;

/**
 * Told by the tile cache when a tile's layers arrive and when the cache was cleared (the map
 * view repaints).
 */
public interface TileListener {

	void onTileReady(Tile tile);

	void onClear();
}
