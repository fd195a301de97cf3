/*
 * Runnable that starts the owning PositionEngine's sensor only when phase is 1; any other phase
 * does nothing, and a thrown error is printed.
 */
package inca.positioning;

final class ExpiryTask implements java.lang.Runnable {
	int                 phase;


	private final PositionEngine	owner;


	ExpiryTask(PositionEngine anOwner) {
		owner = anOwner;
	}

	public final void run() {
		switch (phase) {
		case 1:
			try {
				PositionEngine.sensorOf(owner).start();
				return;
			} catch (java.lang.Throwable e) {
				e.printStackTrace();
				break;
			}
		default:
			break;
		}
	}
}
