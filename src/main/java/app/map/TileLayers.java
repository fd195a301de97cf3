package app.map;

/**
 * Tile image layers and their flags in the tile mask: layer i has flag 1 << i (base image 1,
 * traffic image 2, then 4 and 8).
 */
final class TileLayers {

	private TileLayers() {
	}

	static int flagOf(int layerIndex) {
		return 1 << layerIndex;
	}
}
