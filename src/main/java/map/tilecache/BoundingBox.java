package map.tilecache;

/*
 * Axis-aligned bounding box, used for searches of the TileCache.
 */

public final class BoundingBox {

	public int minX;
	public int minY;
	public int maxX;
	public int maxY;

	public BoundingBox() {
		this.clear();
	}

	public BoundingBox(BoundingBox other) {
		this.minX = other.minX;
		this.minY = other.minY;
		this.maxX = other.maxX;
		this.maxY = other.maxY;
	}

	// Clears to an empty box, include() then grows it

	public final void clear() {
		// Min starts at MAX_VALUE and max at MIN_VALUE, so the first include() sets all four edges
		// to that point. An empty box has min > max.
		this.minX = Integer.MAX_VALUE;
		this.minY = Integer.MAX_VALUE;
		this.maxX = Integer.MIN_VALUE;
		this.maxY = Integer.MIN_VALUE;
	}

	// Include a coordinate in the BBox

	public final void include(int x, int y) {
		this.minX = Math.min(this.minX, x);
		this.minY = Math.min(this.minY, y);
		this.maxX = Math.max(this.maxX, x);
		this.maxY = Math.max(this.maxY, y);
	}

}
