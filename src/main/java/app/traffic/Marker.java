package app.traffic;

/**
 * Holds traffic markers.
 * 
 */
public final class Marker {

	// Store the positions and kind.
	public int start; /** Start. */
	public int length; /** Length. */
	public int kindCode; /** Code. */
	public int prev; /** Prev code. */
	public int next; /** Next code. */

	/**
	 * Constructor.
	 */
	public Marker() {
		this.reset();
	}

	/**
	 * Clears data.
	 */
	public final void reset() {

		// Reset all the values.
		this.start = -1;
		// start and the codes are -1 when unset, and length 0 means the marker covers nothing.
		this.length = 0;
		this.kindCode = -1;
		this.prev = -1;
		this.next = -1;

	}

}
