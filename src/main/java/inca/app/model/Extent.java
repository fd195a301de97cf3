/*
 * Reads and writes a record made of the RowBase fields followed by two ints, left then top; write
 * keeps the order the constructor reads.
 */
package inca.app.model;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public final class Extent extends RowBase {

	private int left;
	private int top;

	public Extent(DataInputStream is) throws IOException {
		super(0, is);
		left = is.readInt();
		top = is.readInt();
	}

	public final void write(DataOutputStream os) throws IOException {
		super.write(os);
		os.writeInt(left);
		os.writeInt(top);
	}

}
