/*
 * Loops, waiting on the owner MapCanvas lock until notified, then clears the flag and reloads
 * tiles when an overlay exists; an interrupt ends the loop and other exceptions are printed.
 */
package inca.app.gui.map;

final class UpdateThread extends Thread {
	private final MapCanvas owner;

	UpdateThread(MapCanvas owner, String name) {
		super(name);
		this.owner = owner;
	}
	public final void run() {
		while (true) {
			synchronized (MapCanvas.lockOf(owner)) {
				try {
					if (!MapCanvas.isNotified(owner)) {
						MapCanvas.lockOf(owner).wait();
					}
					MapCanvas.clearNotified(owner, false);
					if (owner.overlay != null) {
						MapCanvas.reloadTiles(owner, true);
					}
				} catch (InterruptedException e) {
					return;
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	}
}
