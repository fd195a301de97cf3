package app.traffic;

/**
 * Base interface for timing tracking.
 * 
 */
public interface Phase {

	/**
	 * Returns {@code true}, if the index has a phase.
	 * 
	 * @return {@code true}, if the index has a phase, and {@code false} otherwise.
	 */
	boolean isActive();

	/**
	 * Gets the phase.
	 * 
	 * @return The phase.
	 */
	int getPhase();

	/**
	 * Gets the start time.
	 * 
	 * @return The value.
	 */
	int getStartTime();

	/**
	 * Gets the end time.
	 * 
	 * @return The value.
	 */
	int getEndTime();

	/**
	 * Advances to future phase.
	 */
	void advance();

}
