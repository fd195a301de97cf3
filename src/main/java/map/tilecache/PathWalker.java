package map.tilecache;

/*
* PathWalker - polyline iterator
*/
public final class PathWalker {

	private Polyline path = null;
	private int level = 0; // Tile level of the walk
	private int segIndex, startX, startY, endX, endY;

	private Sweep sweep;
	TileKey current;
	private TileKey scratchKey;
	private BoundingBox segmentBox = new BoundingBox();

	PathWalker() {
		this.sweep = new Sweep();
		this.current = null;
		this.scratchKey = new TileKey(); // Reused for every result
		this.segIndex = -1;
	}

	// Will set segIndex, sweep and current with the first entry

	final void reset(Polyline newPath, int newZoomLevel) {
		this.path = newPath;
		this.level = newZoomLevel;
		this.segIndex = -1;
		// Drops any tiles left over from the previous path.
		this.sweep.reset();

		// A path with fewer than two points leaves current null at once.
		this.current = advance();
	}

	final TileKey next() {
		// From the point we're at, which will be filled upon reset or next use
		this.scratchKey.tileX = this.current.tileX;
		this.scratchKey.tileY = this.current.tileY;
		this.scratchKey.zoom = this.current.zoom;

		// This is the next tile to use next time, if available
		this.current = advance();

		// The returned key is overwritten by the next call.
		return this.scratchKey;
	}

	private TileKey advance() {
		TileKey ret = null;
		while (ret == null) {

			// Keeps segIndex + 1 below pointCount.
			if (!this.sweep.hasMore() && this.segIndex < this.path.pointCount - 2) {
				// Position to next segment and activate sweeper
				this.segIndex++;
				this.startX = this.path.xs[this.segIndex];
				this.endX = this.path.xs[this.segIndex + 1];
				this.segmentBox.minX = Math.min(this.startX, this.endX);
				this.segmentBox.maxX = Math.max(this.startX, this.endX);
				this.startY = this.path.ys[this.segIndex];
				this.endY = this.path.ys[this.segIndex + 1];
				this.segmentBox.minY = Math.min(this.startY, this.endY);
				this.segmentBox.maxY = Math.max(this.startY, this.endY);
				// Sweeps the tiles of the segment's box and returns only those overlapping the
				// segment. A tile shared by adjacent segments comes back once per segment.
				this.sweep.setViewport(this.segmentBox, this.level);
			}

			if (!this.sweep.hasMore()) {
				ret = null;
				break;
			}

			if ((ret = this.sweep.next()).overlaps(this.startX, this.startY,
				this.endX, this.endY))
				break;
			ret = null;
		}

		return ret;
	}
}
