package app.traffic;

/**
 * The Signal Phase
 * 
 * 
 */
public final class SignalPhase implements Phase {

	private int startPhase, endPhase, startTime, endTime, phase; // The phase range, times and current phase.
	private Session session;

	/**
	 * Constructor.
	 * 
	 * @param session
	 *            The session.
	 * @param startPhase
	 *            The start phase.
	 * @param startTime
	 *            The start time.
	 * @param endPhase
	 *            The end phase.
	 * @param endTime
	 *            The end time.
	 */
	public SignalPhase(final Session session, final int startPhase, final int startTime, final int endPhase, final int endTime) {

		// Set the properties and phase.
		this.session = session;
		this.startPhase = startPhase;
		this.startTime = startTime;
		this.endPhase = endPhase;
		this.endTime = endTime;
		// Swap the times, if the start is after the end within one phase.
		if (this.startPhase == this.endPhase && this.startTime > this.endTime) {
			// Swapping applies only within one phase; start 900 and end 300 become 300 and 900.
			int swapTime = this.endTime;
			this.endTime = this.startTime;
			this.startTime = swapTime;
		}
		this.phase = startPhase;

	}

	/**
	 * Phase 0 means ended, so a phase starting at 0 is never active.
	 */
	@Override
	public boolean isActive() {

		// Test the phase.
		if (phase != 0) {

			return true;

		}
		return false;

	}

	@Override
	public void advance() {

		// Validate the phase for advancing.
		if (phase != endPhase && !session.hasEntry(phase)) {

			// Load the next phase.
			phase = session.nextPhase(phase);

		} else {
			// Phase 0 marks the walk as ended, and the session reference is dropped.
			phase = 0;
			session = null;
		}

	}

	@Override
	public int getPhase() {
		return phase;
	}

	@Override
	public int getEndTime() {
		// Each time applies only at its own phase; elsewhere -1 is returned.
		if (phase == endPhase) {
			return this.endTime;
		}
		return -1;
	}

	@Override
	public int getStartTime() {
		if (phase == startPhase) {
			return this.startTime;
		}
		return -1;
	}

}
