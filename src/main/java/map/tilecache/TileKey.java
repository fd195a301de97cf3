/*
 * Names a square tile by its minimum corner in world units and by a level that indexes the size
 * tables, where each level is eight times wider than the one below. hashCode and equals let keys
 * index Hashtables. stepX and stepY move a key one tile, and overlaps tests whether a line segment
 * lies near the tile centre.
 */
package map.tilecache;

import app.map.util.GeoMath;

/*
 * Tile identifier, movable with {@link #stepX()} and {@link #stepY()}.
 */
class TileKey {

	private static final int[] tileSizes =
		{
			500, 4000, 32000, 256000, 2048000
		};

	private static final int[] tileSizeMinusOne =
		{
			tileSizes[0] - 1, tileSizes[1] - 1, tileSizes[2] - 1,
			tileSizes[3] - 1, tileSizes[4] - 1
		};

	private static final int[] halfTileSizes =
		{
			tileSizes[0] >> 1, tileSizes[1] >> 1, tileSizes[2] >> 1,
			tileSizes[3] >> 1, tileSizes[4] >> 1
		};

	/**
	 * Level 0 gives (500>>8)=1, so 1*1<<1=2. Level 1 gives 15, so 225<<1=450.
	 */
	private static final int[] searchLimits =
		{
			(tileSizes[0] >> 8) * (tileSizes[0] >> 8) << 1,
			(tileSizes[1] >> 8) * (tileSizes[1] >> 8) << 1,
			(tileSizes[2] >> 8) * (tileSizes[2] >> 8) << 1,
			(tileSizes[3] >> 8) * (tileSizes[3] >> 8) << 1,
			(tileSizes[4] >> 8) * (tileSizes[4] >> 8) << 1
		};

	int tileX, tileY, zoom;

	protected TileKey() {
		tileX = Integer.MIN_VALUE;
		tileY = Integer.MIN_VALUE;
		zoom = Integer.MIN_VALUE;
	}

	protected TileKey(int x, int y, int zoomIndex) {
		tileX = x;
		tileY = y;
		zoom = zoomIndex;
	}

	/**
	 * Rounds toward negative infinity. At level 0, -1 plus d=-499 gives -500/500=-1, which is
	 * -500. 499 gives 0.
	 */
	public static int snapToGrid(int pointX, int zoomIndex) {
	  	int d = pointX < 0 ? -tileSizeMinusOne[zoomIndex] : 0;
		return ((pointX + d) / tileSizes[zoomIndex]) * tileSizes[zoomIndex];
	}

	public final void stepX() {
		this.tileX += tileSizes[this.zoom];
	}

	public final void stepY() {
		this.tileY += tileSizes[this.zoom];
	}

	public int hashCode() {
		if (this.tileX == Integer.MIN_VALUE && this.tileY == Integer.MIN_VALUE &&
			this.zoom == Integer.MIN_VALUE)
			return -1;
		else {
			// X is shifted past y, then past zoom, and the high and low 32 bits are folded
			// together by XOR.
			long x = this.tileX, y = this.tileY, z = this.zoom;
			x <<= 20;
			x += y;
			x <<= 20;
			x += z;
			return (int) (x ^ (x >>> 32));
		}
	}

	public boolean equals(Object obj) {
		TileKey tk = (TileKey) obj;
		return (this.tileX == tk.tileX &&this.tileY == tk.tileY);
	}

	public final void fillBounds(BoundingBox bbox) {
		bbox.minX = this.tileX;
		bbox.minY = this.tileY;
		bbox.maxX = this.tileX + tileSizeMinusOne[this.zoom];
		bbox.maxY = this.tileY + tileSizeMinusOne[this.zoom];
	}

	public final boolean overlaps(int segX1, int segY1, int segX2, int segY2) {
		int pd = GeoMath.pointSegmentDistance(
			this.tileX + halfTileSizes[this.zoom],
			this.tileY + halfTileSizes[this.zoom], segX1, segY1, segX2, segY2);

		// The centre-to-segment distance is scaled down by 65536 before it is compared with the
		// level's limit.
		if ((pd >> 16) <= searchLimits[this.zoom])
			return true;
		else
			return false;
	}
}
