/*
 * Lists every tile of one level that covers a bounding box, row by row. setViewport snaps the box
 * corners to the tile grid and puts the cursor on the lower corner. next returns the cursor tile,
 * then steps it along X, or wraps it back to minX and one row up in Y. hasMore turns false once
 * the cursor passes maxY.
 */
package map.tilecache;

/*
 * Sweep - Helps identify the tiles of a specified BoundingBox
 */
public final class Sweep {
	private int minX, maxX, minY, maxY, level;
	private TileKey cursor;
	private TileKey result;

	Sweep() {
		cursor = new TileKey();
		result = new TileKey();
		reset();
	}

	final void reset() {
		// Min sits one above max, so hasMore stays false until setViewport is called.
		this.minX = Integer.MIN_VALUE + 1;
		this.minY = Integer.MIN_VALUE + 1;
		this.maxX = Integer.MIN_VALUE;
		this.maxY = Integer.MIN_VALUE;
		this.level = Integer.MIN_VALUE;

		this.cursor.tileX = this.minX;
		this.cursor.tileY = this.minY;
		this.cursor.zoom = this.level;
	}

	final void setViewport(BoundingBox viewport, int zoomIndex) {
		this.level = zoomIndex;

		this.minX = TileKey.snapToGrid(viewport.minX, this.level);
		this.minY = TileKey.snapToGrid(viewport.minY, this.level);
		this.maxX = TileKey.snapToGrid(viewport.maxX, this.level);
		this.maxY = TileKey.snapToGrid(viewport.maxY, this.level);

		this.cursor.tileX = this.minX;
		this.cursor.tileY = this.minY;
		this.cursor.zoom = this.level;
	}

	final boolean hasMore() {
		return (this.cursor.tileX <= this.maxX && this.cursor.tileY <= this.maxY);
	}

	/**
	 * The same result instance comes back on every call and is overwritten, so callers must copy
	 * it before calling again.
	 */
	final TileKey next() {
		this.result.tileX = this.cursor.tileX;
		this.result.tileY = this.cursor.tileY;
		this.result.zoom = this.cursor.zoom;

		// U-turn from rightmost edge!
		if (this.cursor.tileX < this.maxX)
			this.cursor.stepX();
		else {
			this.cursor.tileX = this.minX;
			this.cursor.stepY();
		}

		return this.result;
	}
}
