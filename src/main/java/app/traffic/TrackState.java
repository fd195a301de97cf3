package app.traffic;

/**
 * Tracks the state of traffic view.
 * 
 */
public class TrackState extends BaseState {

	public int offset; /** Display offset. */
	public int value; /** Value. */
	public int limit; /** Traffic limit. */

	/**
	 * Clear data.
	 */
	public final void reset() {

		// Reset the values.
		this.value = 0;
		this.offset = 0;
		// limit is -1 after a reset, never zero like value and offset.
		this.limit = -1;

	}
}
