package app.map;

/**
 * Tile image layers and their flags in the tile mask: layer i has flag 1 << i (base image 1,
 * traffic image 2, then 4 and 8).
 */
public final class TileLayers {

	private TileLayers() {
	}

	public static int flagOf(int layerIndex) {
		return 1 << layerIndex;
	}

	/** The layer index of a layer flag: 1 -> 0, 2 -> 1, 4 -> 2, 8 -> 3. */
	public static byte maskOf(int flag) {
		byte index = 0;
		while (flag > 1) {
			flag >>= 1;
			index++;
		}
		return index;
	}
}
