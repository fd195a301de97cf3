package inca.app.clientapi;

import app.toolkit.core.LocationProvider;
import app.core.Scheduler;
import app.core.event.ActionEvent;
import app.core.event.CommandListener2;
import app.core2.ValueListener;

/**
 * Handles command types 4 (route), 5 (stop) and 6 (shut down); other types are ignored.
 */
final class ButtonActionListener implements CommandListener2 {
	private ValueListener router;
	private LocationProvider destination;
	private LocationProvider origin;
	private Scheduler scheduler;
	private final PinProvider provider;
	
	public ButtonActionListener(PinProvider provider, ValueListener router, LocationProvider origin, LocationProvider destination, Scheduler scheduler) {
		this.provider = provider;
		this.router = router;
		this.origin = origin;
		this.destination = destination;
		this.scheduler = scheduler;
	}
	
	public final void onAction(ActionEvent event) {
		int cmdIndex = event.getCommand().getType();
		switch (cmdIndex) {
		case 4: // go
			// Origin and destination are read when the command fires, not when the listener is
			// built.
			router.onValue(origin.getLocation(), destination.getLocation());
			// The scheduler is optional and is started after either a route or a stop.
			if (scheduler != null) {
				scheduler.start();
			}
			break;
		case 5:
			router.onRefresh();
			if (scheduler != null) {
				scheduler.start();
			}
			break;
		case 6: // quit
			PinProvider.getApp(provider).shutdown(false);
			break;
		default:
			break;
		}
	}
}
