package app.traffic;

/**
 * Reads the routes.
 * 
 */
public class Route extends BaseState {

	// The delays for traffic.
	private static int delayFive = 20; /** Delay for level five. */
	/**
	 * Higher levels get shorter delays: level 5 gives 20, levels 1 and 2 give 60.
	 */
	private static int delayFour = 40; /** Delay for level four. */
	private static int delayThree = 50; /** Delay for level three. */
	private static int delayTwo = 60; /** Delay for level two. */
	private static int delayOne = 60; /** Delay for level 1. */

	// Store routes.
	public short count2; /** Count 2. */
	public short capacity; /** Capacity. */
	public int[] ids; /** Identifiers. */
	public int[] offsets; /** Offsets. */
	public int[] sizes; /** Sizes. */
	public byte[] data; /** Data. */
	public byte[] stringTable; /** Extra data. */
	public boolean hasData; /** Data existance. */
	public Record[] entries; /** The entries. */
	public Session session; /** The session. */
	public byte phase; /** Current phase. */
	public int pos; /** The position. */

	/**
	 * Clears data.
	 */
	public final void reset() {

		// Reset values.
		this.count = 0;
		this.kind = -1;
		this.pos = 0;

		// Checkt the preset size.
		if (this.ids == null || this.ids.length > 20) {
			// Arrays of 20 or fewer slots are kept with their old contents; only missing or larger
			// ones drop to 5.
			this.ids = new int[5];
			this.offsets = new int[this.ids.length];
		}
		if (this.sizes == null || this.sizes.length > 1) {
			this.sizes = new int[1];
		}

		// Reset properties.
		this.hasData = false;
		// count2 bounds the entries scanned by findEntry and selectEntry, and every entry below it
		// must be non-null.
		this.count2 = 0;
		this.phase = -1;
		this.data = null;
		this.stringTable = null;
		this.session = null;

		// Reset children.
		if (this.entries != null) {
			// Entries are reset in place, so the array and its Record objects are reused.
			for (int n = 0; n < this.entries.length; ++n) {
				if (this.entries[n] != null) {
					this.entries[n].reset();
				}
			}
		}

	}

	/**
	 * Finds the TrafficInfo object by id.
	 * 
	 * @param id
	 *            The id.
	 * @return The object.
	 */
	public final Record findEntry(int id) {

		// Validate entries.
		Record result = null;
		if (this.entries != null) {

			// Loop through entries.
			for (int n = 0; n < this.count2; ++n) {

				// Compare the IDs.
				if (this.entries[n].id == id) {

					// Return value.
					result = this.entries[n];
					break;

				}

			}

		}
		return result;

	}

	/**
	 * Gets the appropriate info.
	 * 
	 * @return The info.
	 */
	public final Record selectEntry() {

		// Find the appropriate index by status.
		Record result = null;
		Record result2 = null;
		// Phase 2 or lower, including -1 after reset, prefers id 1 with id 0 as fallback; higher
		// phases prefer id 0.
		byte item = this.phase <= 2 ? (byte) 1 : (byte) 0;
		byte item2 = item == 1 ? (byte) 0 : (byte) 1;

		// Validate entries.
		if (this.entries != null && this.entries.length > 0) {

			// Loop through entries.
			for (int n = 0; n < this.count2; ++n) {
				if (this.entries[n].dataIndex >= 0 && this.entries[n].id != -1) {

					// Check the entry.
					if (this.entries[n].id == item) {

						// Save the value and break the loop.
						result = this.entries[n];
						break;

					} else if (this.entries[n].id == item2) {

						// Save the second choice.
						result2 = this.entries[n];

					}

				}

			}

		}

		// Return the best result.
		if (result != null) {
			return result;
		}
		// The fallback is the last second-choice entry seen, since each match overwrites it.
		return result2;

	}

	/**
	 * Get appropriate delay time.
	 * 
	 * 
	 * @param level
	 *            The level.
	 * @return The delay.
	 */
	public static int delayFor(final int level) {

		// Test the level and return result.
		int result = 0;
		// Levels outside 1 to 5 give 0.
		if (level == 5) {
			result = Route.delayFive;
		} else if (level == 4) {
			result = Route.delayFour;
		} else if (level == 3) {
			result = Route.delayThree;
		} else if (level == 2) {
			result = Route.delayTwo;
		} else if (level == 1) {
			result = Route.delayOne;
		}
		return result;

	}

	/**
	 * Equality looks only at count.
	 */
	@Override
	public boolean equals(final Object object) {

		// Validate the object.
		boolean result = false;
		if (object != null && object instanceof Route) {

			// Compare the counts.
			result = this.count == ((Route) object).count;

		}
		return result;

	}

	/**
	 * Hash code looks only at count, matching equals.
	 */
	@Override
	public int hashCode() {

		// Hash the count.
		return (int) this.count;

	}

}
