package app.traffic;

/**
 * Represents a traffic timing.
 * 
 * 
 */
public class TimingState {

	public int index; /** Index of traffic. */
	public int count; /** The count. */
	public int size; /** Count of lines exist. */
	public int minDelay; /** Minimum delay. */
	public int maxDelay; /** Maximum delay. */
	public int delayLimit; /** Limit of delay. */
	public int[] ids; /** Identifiers. */
	public boolean[] enabled; /** Enabled flags. */
	public boolean[] flags; /** Flags. */
	public boolean active; /** Active state. */
	public boolean visible; /** Visible state. */
	public boolean selected; /** Selected state. */
	public boolean hidden; /** Hidden state. */
	public boolean done; /** Done state. */
	public boolean checked; /** Checked state. */
	public boolean paused; /** Paused state. */
	public boolean locked; /** Locked state. */
	public boolean ready; /** Ready state. */
	public boolean closed; /** Closed state. */
	public int mode; /** Track mode. */
	private byte priority; /** Priority. */
	public byte tag; /** Tag. */
	public byte rate; /** Traffic rate. */
	public int startTime; /** Start time. */
	public int elapsed; /** Elapsed time. */
	public int retries; /** Retry counter. */
	public int speed; /** Traffic speed. */
	public int limit; /** Traffic limit. */

	/**
	 * Constructor.
	 */
	public TimingState() {

		// Clear all data.
		this.reset();

		// Create internal data.
		this.ids = new int[4];
		// ids, flags and enabled must stay the same length, since copyTo checks only ids.
		this.flags = new boolean[4];
		this.enabled = new boolean[this.flags.length];

	}

	/**
	 * Copies data to other state.
	 * 
	 * @param other
	 *            The other state.
	 */
	public final void copyTo(final TimingState other) {

		// Validate the result.
		if (other != null) {

			// Update the state.
			other.count = count;
			other.index = index;
			other.size = size;

			// Copy items.
			if (size > other.ids.length) {
				// Arrays grow to exactly size only when too small; larger arrays are kept, with
				// stale entries past size.
				other.ids = new int[size];
				other.flags = new boolean[size];
				other.enabled = new boolean[other.flags.length];
			}
			// This state's arrays must hold at least size entries.
			for (int n = 0; n < size; ++n) {
				other.ids[n] = ids[n];
				other.flags[n] = flags[n];
				other.enabled[n] = enabled[n];
			}

			// Set other flags.
			other.mode = mode;
			other.priority = priority;
			other.speed = speed;
			other.delayLimit = delayLimit;
			other.paused = paused;
			other.locked = locked;
			other.visible = visible;
			other.selected = selected;

		}

	}

	/**
	 * Equality looks only at index.
	 */
	@Override
	public boolean equals(final Object object) {

		// Validate the item.
		boolean result = false;
		if (object != null && object instanceof TimingState) {

			// Test the expected value.
			result = this.index == ((TimingState) object).index;

		}
		return result;

	}

	/**
	 * Clears data.
	 */
	public final void reset() {

		// Reset values.
		this.count = 0;
		this.active = false;
		this.index = 0;
		this.mode = 0;
		this.locked = false;
		this.visible = false;
		this.paused = false;
		this.selected = false;
		this.hidden = false;
		this.ready = false;
		this.done = false;
		this.checked = false;
		this.closed = false;
		this.startTime = 0;
		this.elapsed = 0;
		this.retries = 0;
		// reset leaves speed, delayLimit, priority and the arrays untouched; maxDelay and limit
		// return to 180.
		this.maxDelay = 180;
		this.minDelay = 0;
		this.limit = 180;
		this.rate = 0;
		this.tag = 0;

	}

}
