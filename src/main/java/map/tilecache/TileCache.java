/*
 * Keeps Segments in one Hashtable per tile level, keyed by tile. storePath uses the PathWalker to
 * visit each tile near a segment and records the segment there. collectTiles sweeps a box and
 * gathers the distinct segments found in its tiles. initCaches must run before either of them.
 * Both lock on this because the sweep and the walker are shared scratch state.
 */
package map.tilecache;

import java.util.Enumeration;
import java.util.Hashtable;

/*
 * TileCache - separates data with to a hierarchy of tiles
 */
public class TileCache {
	private Sweep sweep;
	private PathWalker pathWalker;

	// Viewports come in zoom index, tiles are stored in level
	private static final int[] levelForIndex =
		{
			0, 0, 0, 1, 1, 1, 2, 2, 2, 3, 3, 3, 4, 4, 4
		};

	protected static final int[] levelOffsets =
		{
			0, 3, 6, 9, 12
		};

	protected Hashtable[] caches = null;

	public TileCache() {
		new BoundingBox();
		this.sweep = new Sweep();
		this.pathWalker = new PathWalker();
	}

	public void initCaches() {
		caches = new Hashtable[5];
		for (int i = 0; i < 5; i++)
			caches[i] = new Hashtable(16 >> i);
	}

	protected final void storePath(Segment route, int zoomLevel) {
		// Add the segment to every tile it passes through
		synchronized (this) {
			// Start walking the tiles along the segment
			this.pathWalker.reset(route, zoomLevel);
			// Walk through all tiles near the segment
			while (this.pathWalker.current != null) {
				TileKey leaf = this.pathWalker.next();

				// The walker's reused scratch key works for lookup because hashCode and equals
				// compare fields. A new CachedTile copy is stored so the scratch key is never
				// kept.
				CachedTile tile = (CachedTile) caches[zoomLevel].get(leaf);
				if (tile == null) {
					tile = new CachedTile(leaf);
					caches[zoomLevel].put(tile, tile);
				}

				// The key and the value are the same route, so contains on values skips
				// duplicates.
				if (!tile.segments.contains(route))
					tile.segments.put(route, route);
			}
		}
	}

	public final Hashtable collectTiles(BoundingBox search, int wantedZoomIndex) {
		Hashtable foundTiles = null;

		synchronized (this) {
			// Convert to level
			if (wantedZoomIndex >= levelForIndex.length)
				wantedZoomIndex = levelForIndex.length - 1;
			// Zoom index 7 maps to level 2. Any index above 14 is clamped to 14, which is level 4.
			wantedZoomIndex = levelForIndex[wantedZoomIndex];

			this.sweep.setViewport(search, wantedZoomIndex);

			while (this.sweep.hasMore()) {
				TileKey leaf = this.sweep.next();
				CachedTile tile = (CachedTile) caches[wantedZoomIndex].get(leaf);
				if (tile != null) {
					for (Enumeration f = tile.segments.keys(); f.hasMoreElements();) {
						Object e = (Object) f.nextElement();
						if (e != null) {
							if (foundTiles == null)
								foundTiles = new Hashtable();
							foundTiles.put(e, e);
						}
					}
				}
			}
		}

		// Null when no tile in the box holds a segment.
		return foundTiles;
	}

	public final void boundsOf(BoundingBox bbox) {
		bbox.clear();

		BoundingBox leafBox = new BoundingBox();
		// Only level 0 tiles are read. With no tiles, bbox keeps its cleared MAX/MIN values.
		Enumeration elems = caches[0].elements();

		while (elems.hasMoreElements()) {
			CachedTile tile = (CachedTile) elems.nextElement();
			tile.fillBounds(leafBox);
			bbox.minX = Math.min(bbox.minX, leafBox.minX);
			bbox.minY = Math.min(bbox.minY, leafBox.minY);
			bbox.maxX = Math.max(bbox.maxX, leafBox.maxX);
			bbox.maxY = Math.max(bbox.maxY, leafBox.maxY);
		}
	}

}
