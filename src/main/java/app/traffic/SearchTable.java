package app.traffic;

/**
 * Base class for search tables.
 * 
 */
public abstract class SearchTable {

	/**
	 * The first size keys must stay sorted ascending for findKey's binary search, and flags[i]
	 * belongs to keys[i].
	 */
	public int[] keys = new int[100]; /** The keys. */
	public int[] flags = new int[this.keys.length]; /** The flags. */
	public int size; /** The size. */

	// Bounds, scale and depth.
	public int minX; /** The min X coordinate. */
	public int minY; /** The min Y coordinate. */
	public int maxX; /** The max X coordinate. */
	public int maxY; /** The max Y coordinate. */
	public int scale; /** The scale. */
	public int depth; /** The depth. */

	/**
	 * Sets bounds.
	 * 
	 * @param minX
	 *            The min X.
	 * @param minY
	 *            The min Y.
	 * @param maxX
	 *            The max X.
	 * @param maxY
	 *            The max Y.
	 */
	public final void setBounds(final int minX, final int minY, final int maxX, final int maxY) {

		// Store the values.
		this.minX = minX;
		this.minY = minY;
		this.maxX = maxX;
		this.maxY = maxY;

	}

	/**
	 * Sets range.
	 * 
	 * @param scale
	 *            The scale.
	 * @param depth
	 *            The depth.
	 */
	public final void setRange(final int scale, final int depth) {

		// Store the values.
		this.scale = scale;
		// The table is cleared next, so keys stored under the old scale and depth are dropped.
		this.depth = depth;

		// Clear the table.
		this.clear();

	}

	/**
	 * Clears the table.
	 */
	public final void clear() {

		// Reset the size.
		this.size = 0;

		// Check the preset size.
		if (this.keys.length > 100) {

			// Re-create the arrays.
			this.keys = new int[50];
			// Only arrays longer than 100 shrink to 50; the default 100 slots are kept.
			this.flags = new int[50];

		}

	}

	/**
	 * Tests, if the bounds and scale are valid.
	 * 
	 * @return {@code true}, if valid and {@code false} otherwise.
	 */
	public final boolean isValid() {
		return this.minX <= this.maxX && this.minY <= this.maxY
				&& this.scale != 0;
	}

	/**
	 * Finds the index of current key.
	 * 
	 * @param key
	 *            The key.
	 * @return The index, or -1 if not found.
	 */
	public final int findKey(int key) {

		// Check, if the key is not defined.
		if (key == 0) {
			return -1;
		}

		// Fix the key to avoid extra check.
		if (key < 0) {
			// Negative keys are looked up by magnitude, so -7 searches for 7. Key 0 is never
			// found.
			key = -key;
		}

		// Initialize the low, high and mid offset.
		int low = 0;
		int high = this.size;
		int mid = -1;

		// Loop until key is found or offset range is too small.
		boolean result;
		for (result = false; !result && high > low;) {
			// Shift binds looser than plus, so this is (low + high) / 2; low 4 and high 9 give mid
			// 6.
			mid = low + high >> 1;
			final int keyAt = this.keys[mid];
			if (key < keyAt) {
				high = mid;
			} else if (key > keyAt) {
				low = mid + 1;
			} else {
				result = true;
			}
		}

		// Return the result.
		if (result) {
			return mid;
		}
		return -1;

	}

	/**
	 * Finds flags offset for current key.
	 * 
	 * @param key
	 *            The key.
	 * @param size
	 *            The size.
	 * @return The index.
	 */
	public final int findFlagged(final int key, final int size) {

		// Search for the key.
		final int index = this.findKey(key);
		if (index >= 0) {

			// Validate the size.
			final int flag = this.flags[index];
			// The low four bits must equal size, so only sizes 0 to 15 can match; bit 0x1000000
			// always rejects. A missing key also gives -1.
			if ((flag & 0x1000000) != 0 || (flag & 0xf) != size) {
				return -1;
			}

		}
		return index;

	}

	/**
	 * Adds the flags selected.
	 * 
	 * @param offset
	 *            The offset.
	 * @param flags
	 *            The flags.
	 */
	public final void addFlags(final int offset, final int flags) {

		// Validate the offset.
		if (offset >= 0 && offset < this.size) {

			// Add flags to the index.
			this.flags[offset] |= flags;

		}

	}

}
