package app.traffic;

import app.core.BaseImage;
import app.map.util.TextUtil;

import java.io.ByteArrayInputStream;
import java.io.InputStream;

/**
 * Represents the Record.
 * 
 * 
 */
public final class Record {

	// Store the owner and other properties.
	private final Route owner;
	public int id; /** The identifier. */
	public int dataIndex; /** The data offset. */
	public int status; /** The status. */
	public int offset; /** The offset. */
	public int extraOffset; /** The extra offset. */

	/**
	 * Constructor.
	 * 
	 * @param owner
	 *            The owner.
	 */
	public Record(final Route owner) {

		// Set the owner.
		this.owner = owner;

		// Clear data.
		this.reset();

	}

	/**
	 * Gets the name.
	 * 
	 * @return The name.
	 */
	public final String readName() {

		// Validate the offset.
		String result = "";
		// A negative dataIndex or a failed decode yields an empty string, never null.
		if (dataIndex >= 0) {

			// Retrieve the name.
			final char[] name = TextUtil.decodeUtf8(this.owner.data,
					dataIndex, 0, false);
			if (name != null) {
				result = new String(name);
			}

		}
		return result;

	}

	/**
	 * Gets the information.
	 * 
	 * @return The information.
	 */
	public final BaseImage readInfo() {

		// Validate the offset and data.
		BaseImage result = null;
		// extraOffset points at a two-byte big-endian length followed by the image bytes; bytes
		// 0x01 0x2C give a length of 300.
		if (this.owner.stringTable != null && extraOffset >= 0) {

			// Get the size.
			final int size = ((this.owner.stringTable[extraOffset] & 0xff) << 8) + (this.owner.stringTable[extraOffset + 1] & 0xff);

			// Create the image from the string table.
			result = BaseImage
					.fromBytes(this.owner.stringTable, extraOffset + 2, size);

		}
		// null when there is no string table or extraOffset is negative.
		return result;

	}

	/**
	 * Tests, if the record has any data.
	 * 
	 * @return {@code true}, if has data and {@code false} otherwise.
	 */
	public final boolean hasData() {
		// These reads need the owner's session set; Route.reset sets it to null.
		byte[] data = this.owner.session.readData(dataIndex);
		if (data != null) {
			return true;
		}
		return false;
	}

	/**
	 * Opens data stream.
	 * 
	 * @return The data stream.
	 */
	public final InputStream openStream() {
		byte[] data = this.owner.session.readData(dataIndex);
		InputStream stream = null;
		if (data != null) {
			stream = new ByteArrayInputStream(data, 0, data.length);
		}
		return stream;
	}

	/**
	 * Gets the data size.
	 * 
	 * @return The data size.
	 */
	public final int getDataLength() {
		byte[] data = this.owner.session.readData(dataIndex);
		// -1 tells no data apart from an empty array, which gives 0.
		int length = -1;
		if (data != null) {
			length = data.length;
		}
		return length;
	}

	/**
	 * Clears data.
	 */
	public final void reset() {

		// Reset values.
		id = -1;
		status = 0;
		offset = -1;
		dataIndex = -1;
		extraOffset = -1;

	}
}
