package app.map;

/**
 * Key of one 64x64 map tile: tile column, tile row and zoom. A tile index is a world pixel
 * shifted right by zoom + 6. Tiles are kept as their own Hashtable keys and looked up with a
 * plain PlaceKey, so equality and hash cover the three values only.
 */
public class PlaceKey {

	// debug statistics per tile load stage, only incremented (Tile.countStat)
	public static int stageCount11, stageCount12, stageCount13, stageCount14, stageCount15,
			stageCount16, stageCount17, stageCount18, stageCount19, stageCount20, stageCount21,
			stageCount22;
	public static int stageCount31, stageCount32, stageCount33, stageCount34;
	public static int stageCount41, stageCount42, stageCount43, stageCount45;
	public static int stageCount111, stageCount112, stageCount113, stageCount114, stageCount115,
			stageCount116, stageCount117, stageCount118, stageCount119, stageCount120,
			stageCount121, stageCount122;
	public static int stageCount131, stageCount132, stageCount133, stageCount134;
	public static int stageCount141, stageCount142, stageCount143, stageCount145;

	public int tileX;
	public int tileY;
	public short zoom;

	public PlaceKey() {
	}

	public PlaceKey(int tileX, int tileY, short zoom) {
		// overridable: Tile computes its origin here
		setPosition(tileX, tileY, zoom);
	}

	public void setPosition(int tileX, int tileY, short zoom) {
		this.tileX = tileX;
		this.tileY = tileY;
		this.zoom = zoom;
	}

	public final boolean isAt(int tileX, int tileY, int zoom) {
		return this.tileX == tileX && this.tileY == tileY && this.zoom == zoom;
	}

	public boolean equals(Object obj) {
		if (!(obj instanceof PlaceKey)) {
			return false;
		}
		PlaceKey other = (PlaceKey) obj;
		return tileX == other.tileX && tileY == other.tileY && zoom == other.zoom;
	}

	public int hashCode() {
		return (tileX * 31 + tileY) * 31 + zoom;
	}
}
