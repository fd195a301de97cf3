/*
 * Holds a search answer: a SearchSection of layers plus optional string properties, a raw byte
 * block and keyed items. A Bundle can wrap a section, copy another Bundle, or be read from a
 * stream. The stream order is section, property count and pairs, data length and bytes, then entry
 * count and key/item pairs. Empty tables are stored as null rather than as empty Hashtables, so
 * callers must check getProperties and getEntries for null.
 */
package inca.app.model;

import app.search.SearchSection;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

public final class Bundle extends Response {

	private final SearchSection content;
	private final Hashtable properties;
	private final Hashtable entries;
	private final byte[] data;

	public Bundle(SearchSection content) {
		super((byte) 0);
		this.content = content;
		properties = null;
		entries = null;
		data = null;
	}

	/**
	 * The byte array and both tables are new objects, but the table values are the same objects as
	 * in the source. The new section is built from the source's first layer, or from null when it
	 * has none, together with the source section.
	 */
	public Bundle(Bundle source) {
		super(source.type);
		Vector layers = source.content.places;
		content = new SearchSection(
		layers.size() > 0 ? (Layer)layers.elementAt(0) : null,
		source.content);
		properties = copyTable(source.properties);
		if(source.data == null) {
			data = null;
		} else {
			data = new byte[source.data.length];

			for(int i = 0; i < data.length; i++) {
				data[i] = source.data[i];
			}
		}
		entries = copyTable(source.entries);
	}

	public Bundle(DataInputStream is) throws IOException {
		super((byte) 0);
		content = new SearchSection(is);
		int n;

		// A count of zero or less leaves the table null.
		if((n = is.readInt()) > 0) {
			properties = new Hashtable();

			for(int i = 0; i < n; i++) {
				properties.put(is.readUTF(), is.readUTF());
			}
		} else {
			properties = null;
		}
		// A negative length throws IOException; zero gives an empty array, not null.
		data = readBytes(is, is.readInt());

		if((n = is.readInt()) > 0) {
			entries = new Hashtable();

			for(int i = 0; i < n; i++) {
				String key = is.readUTF();
				Item item = Item.read(is);
				entries.put(key, item);
			}
		} else {
			entries = null;
		}
	}

	public final SearchSection getSearchSection() {
		return this.content;
	}

	/** The answer's first layer: the one whose points are listed when it is the only one; null when none. */
	public final Layer getResult() {
		return(content == null || null == content.places || content.places.size() <= 0) ? null : (Layer)content.places.elementAt(0);
	}

	public final byte[] getData() {
		return this.data;
	}

	public final Hashtable getProperties() {
		return this.properties;
	}

	public final Hashtable getEntries() {
		return this.entries;
	}

	public final Vector getLayers() {
		// Null when there are no layers; otherwise the result of getMappablePlaces.
		return(content == null || null == content.places || content.places.size() <= 0) ? null : content.getMappablePlaces();
	}

	/**
	 * Removes at most one item: the first match by removeElement, searching layers and then groups
	 * in order. Groups with null points are skipped.
	 */
	public final void removeItem(Item point) {
		if(content != null && null != content.places) {
			for(int i = 0; i < content.places.size(); ++i) {
				Layer layer = (Layer)content.places.elementAt(i);

				for(int j = 0; j < layer.groups.size(); ++j) {
					Group group = (Group)layer.groups.elementAt(j);

					if(group.points != null && group.points.removeElement(point)) {
						return;
					}
				}
			}
		}
	}

	/**
	 * The read buffer holds at most 4096 bytes. For example, length 10000 is filled by reads of up
	 * to 4096, 4096 and 1808 bytes, and a stream that ends early throws EOFException.
	 */
	private static byte[] readBytes(DataInputStream is, int length) throws IOException {
		if(length < 0) {
			throw new IOException("Invalid data length: " + length);
		}
		byte[] buffer = new byte[Math.min(length, 4096)];
		ByteArrayOutputStream out = new ByteArrayOutputStream(buffer.length);

		while(out.size() < length) {
			int count = is.read(buffer, 0, Math.min(buffer.length, length - out.size()));

			if(count < 0) {
				throw new EOFException();
			}
			out.write(buffer, 0, count);
		}
		return out.toByteArray();
	}

	/**
	 * Returns null for a null or empty source, the same way the stream constructor stores empty
	 * tables.
	 */
	private static Hashtable copyTable(Hashtable src) {
		Hashtable dst = null;

		if(src != null && src.size() > 0) {
			int n = src.size();
			dst = new Hashtable(n);
			Enumeration e = src.keys();

			for(int i = 0; i < n; i++) {
				Object key = e.nextElement();
				dst.put(key, src.get(key));
			}
		}
		return dst;
	}

}
