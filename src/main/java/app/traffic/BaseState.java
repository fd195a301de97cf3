package app.traffic;

/**
 * Base class for resettable states.
 * 
 */
public abstract class BaseState {

	public int count = 0; /** The count. */
	public byte kind; /** Result kind. */

	/**
	 * Constructor.
	 */
	public BaseState() {
		// This runs before subclass field initializers, which then overwrite any values reset set.
		this.reset();
	}

	/**
	 * Clears data.
	 */
	public abstract void reset();

}
