/*
 * A named group of items with menu-entry filters, serialised as name, type, label, a filter count
 * with its entries, then a point count with its items. geoCount counts the TextSeparator items
 * among the points and is recomputed whenever points are read or replaced. pointCount and
 * compressed are not written, so any stream copy must carry them over separately.
 */
package inca.app.model;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

public final class Group {

	public final String name;

	public int type;
	private String label;

	public final Vector filters;
	public Vector points;
	public int pointCount;
	public boolean compressed;
	public int geoCount;

	public Group(String name, String label) {
		this.name = name;
		this.label = label;
		// Groups built this way have null filters and null points, and write treats both as empty.
		filters = null;
		geoCount = 0;
	}

	public Group(DataInputStream is) throws IOException {
		name = is.readUTF();
		type = is.readInt();
		label = is.readUTF();

		int n = is.readInt();
		filters = new Vector();

		for(int i = 0; i < n; i++) {
			filters.addElement(new MenuEntry(is));
		}
		n = is.readInt();
		points = new Vector();

		for(int i = 0; i < n; i++) {
			Item item = Item.read(is);

			if(item instanceof TextSeparator) {
				geoCount++;
			}
			points.addElement(item);
		}
	}

	public final void write(DataOutputStream os) throws IOException {
		os.writeUTF(name);
		os.writeInt(type);
		os.writeUTF(label);

		int n = filters == null ? 0 : filters.size();
		os.writeInt(n);

		for(int i = 0; i < n; i++) {
			((MenuEntry)filters.elementAt(i)).write(os);
		}
		n = points == null ? 0 : points.size();
		os.writeInt(n);

		for(int i = 0; i < n; i++) {
			((Item)points.elementAt(i)).write(os);
		}
	}

	/**
	 * geoCount is rebuilt from the new list, so the list must not be null.
	 */
	public final void setPoints(Vector points, int pointCount, boolean compressed) {

		this.points = points;
		geoCount = 0;

		for(int j = 0; j < this.points.size(); j++) {
			Object p = this.points.elementAt(j);

			if(p instanceof TextSeparator) {
				geoCount++;
			}
		}
		this.pointCount = pointCount;
		this.compressed = compressed;
	}

}
