/*
 * Holds one pending map state read from a stream: a type byte, a label, and a position packed from
 * two ints read as longitude then latitude; reset restores type -1, an empty label and
 * Long.MIN_VALUE.
 */
package app.map;

import app.map.util.GeoMath;

import java.io.DataInputStream;
import java.io.IOException;

public final class PendingState {

	public byte type = -1;
	public String label = null;
	public long position = Long.MIN_VALUE;

	public PendingState() {
		reset();
	}

	public final void reset() {
		type = -1;
		label = "";
		position = Long.MIN_VALUE;
	}

	public final void read(DataInputStream in) throws IOException {
		type = in.readByte();
		label = in.readUTF();
		int longitude = in.readInt();
		int latitude = in.readInt();
		position = GeoMath.packPoint(longitude, latitude);
	}
}
