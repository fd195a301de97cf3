/*
 * Groups map tiles into 4x4 blocks. computeKey folds a block's coordinates and zoom into one int,
 * which serves as hashCode and equality, and computeIndex gives the tile's slot 0..15 inside the
 * block. Nodes carry prev/next links and serialize as key, level, index and timestamp.
 */
package app.map;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public class CacheNode {

	public int key = -1;
	public int level;
	public int index = -1;
	public long timestamp = -1;
	public CacheNode prev;
	public CacheNode next;

	public CacheNode() {
	}

	public CacheNode(PlaceKey coords) {
		key = computeKey(coords);
	}

	CacheNode(int key, int index, int level) {
		this.key = key;
		this.index = index;
		this.level = level;
	}

	// key of the 4x4 tile block that holds the given tile
	public static int computeKey(PlaceKey coords) {
		int hack1 = coords.tileX >> 2;
		int hack2 = coords.tileY >> 2;
		short zoomPart = (short) (coords.zoom + 2);
		// Example: tileX 9 and tileY 6 give block 2, 1, so the long is ((2<<20)+1)<<20 plus
		// zoom+2; the XOR folds its high 32 bits into the low ones.
		long lkey = ((((long) hack1 << 20) + hack2) << 20) + zoomPart;
		return (int) (lkey ^ lkey >>> 32);
	}

	// position of the tile inside its 4x4 block
	public static int computeIndex(PlaceKey coords) {
		int hack1 = coords.tileX >> 2;
		int hack2 = coords.tileY >> 2;
		// For the same tile the slot is (9-8) + ((6-4)<<2) = 9; the arithmetic shift floors
		// negative coordinates, so the slot stays in 0..15.
		return (coords.tileX - (hack1 << 2)) + ((coords.tileY - (hack2 << 2)) << 2);
	}

	public int hashCode() {
		return key;
	}

	public final boolean hasSameKey(CacheNode node) {
		return node.key == key ? true : false;
	}

	public boolean equals(Object obj1) {
		// An Integer matches by key, so a bare key compares equal to a node holding it.
		if (obj1 instanceof Integer) {
			return key == ((Integer) obj1).intValue();
		}
		CacheNode other = (CacheNode) obj1;
		return other.key == key ? true : false;
	}

	public final void write(DataOutputStream out) throws IOException {
		// read expects the same field order, so each record is 20 bytes.
		out.writeInt(key);
		out.writeInt(level);
		out.writeInt(index);
		out.writeLong(timestamp);
	}

	public final void read(DataInputStream in) throws IOException {
		key = in.readInt();
		level = in.readInt();
		index = in.readInt();
		timestamp = in.readLong();
	}
}
