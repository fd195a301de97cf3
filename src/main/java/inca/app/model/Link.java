/*
 * A reference of type 0 points to a layer by name with no item. Type 2 points to an item under its
 * own name, and type 1 to an item under a given name.
 */
package inca.app.model;

import java.io.DataOutputStream;
import java.io.IOException;

public final class Link {

	public final byte type;
	public final String name;
	public final Item point;

	public Link(Layer layer) {
		this((byte) 0, layer.name, null);
	}

	public Link(Item point) {
		this((byte) 2, point.name, point);
	}

	public Link(String name, Item dst) {
		this((byte) 1, name, dst);
	}

	public Link(byte type, String name, Item point) {
		this.type = type;
		this.name = name;
		this.point = point;
	}

	/** Type, name, then a flag and the linked item when there is one (Item.write). */
	public final void write(DataOutputStream s) throws IOException {
		s.writeByte(this.type);
		s.writeUTF(this.name);
		s.writeBoolean(this.point != null);
		if (this.point != null) {
			this.point.write(s);
		}
	}

}
