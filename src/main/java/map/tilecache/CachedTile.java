package map.tilecache;

import java.util.Hashtable;

/*
 * CachedTile - Contains all the Segments that have been added to a tile
 */
public final class CachedTile extends TileKey {

	/**
	 * Maps each Segment to itself, so it acts as a set.
	 */
	public Hashtable segments;

	public CachedTile(TileKey key) {
		super(key.tileX, key.tileY, key.zoom);
		this.segments = new Hashtable();
	}
}
