/*
 * A named layer of groups, read from a stream in this order: its header, an optional image looked
 * up through HyphenCache, a version, a label, optional string attributes and its groups. itemCount
 * adds up the groups' geoCount as groups are read or copied. copy makes a new layer that shares
 * the header fields and the attribute table with the source. Each group in it is a deep copy, made
 * by writing the group out and reading it back; a group that fails to copy is logged and left out.
 */
package inca.app.model;

import app.map.util.HyphenCache;
import app.core.BaseImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Hashtable;
import java.util.Vector;

public final class Layer {

	public final String name;
	private String description;
	private byte kind;
	public final String title;
	public final BaseImage origin;

	public int version;

	public String label;
	private Hashtable attributes;

	public final Vector groups;
	public int itemCount;

	public boolean dirty = false;

	/**
	 * Starts with no groups and itemCount 0; copy fills both.
	 */
	public Layer(Layer src) {
		name = src.name;
		description = src.description;
		kind = src.kind;
		title = src.title;
		origin = src.origin;
		version = src.version;
		label = src.label;
		attributes = src.attributes;
		groups = new Vector();
	}

	public static Layer copy(Layer src) {
		Layer dst = new Layer(src);

		for(int i = 0; i < src.groups.size(); i++) {
			try {
				Group group = copyGroup((Group)src.groups.elementAt(i));
				dst.itemCount += group.geoCount;
				dst.groups.addElement(group);
			} catch(IOException e) {
				e.printStackTrace();
			}
		}
		return dst;
	}

	// deep copy by writing the group out and reading it back
	private static Group copyGroup(Group src) throws IOException {
		ByteArrayOutputStream buffer = new ByteArrayOutputStream();
		src.write(new DataOutputStream(buffer));
		ByteArrayInputStream tmp = new ByteArrayInputStream(buffer.toByteArray());
		DataInputStream is = new DataInputStream(tmp);

		Group dst = new Group(is);
		// compressed and pointCount are not part of the stream, so they are set by hand.
		dst.compressed = src.compressed;
		dst.pointCount = src.pointCount;
		return dst;
	}

	public Layer(DataInputStream is) throws IOException {
		name = is.readUTF();
		description = is.readUTF();
		kind = is.readByte();
		title = is.readUTF();

		String s;

		// An empty string means no image, so origin stays null.
		if((s = is.readUTF()) != null && s.length() > 0) {
			origin = HyphenCache.getTree(s, false);
		} else {
			origin = null;
		}
		version = is.readInt();
		label = is.readUTF();

		int n;

		if((n = is.readInt()) > 0) {
			attributes = new Hashtable();

			for(int i = 0; i < n; i++) {
				attributes.put(is.readUTF(), is.readUTF());
			}
		} else {
			attributes = null;
		}
		n = is.readInt();
		groups = new Vector();

		for(int i = 0; i < n; i++) {
			Group group = new Group(is);
			itemCount += group.geoCount;
			groups.addElement(group);
		}
	}

	/**
	 * Uses a group's pointCount when it is positive, else the size of its loaded points. For
	 * example, a group with pointCount 50 and a group with pointCount 0 and 3 loaded points give
	 * 53.
	 */
	public final int countEntries() {
		int result = 0;

		for(int i = 0; i < groups.size(); i++) {
			Group group = ((Group)groups.elementAt(i));
			result += group.pointCount <= 0 ? group.points.size() : group.pointCount;
		}

		return result;
	}

	/**
	 * Counts only loaded points, treating a null point list as 0.
	 */
	public final int countPoints() {
		int result = 0;

		for(int i = 0; i < groups.size(); i++) {
			Group group = (Group)groups.elementAt(i);
			result += group.points != null ? group.points.size() : 0;
		}

		return result;
	}

	public final String toString() {
		return title;
	}

}
