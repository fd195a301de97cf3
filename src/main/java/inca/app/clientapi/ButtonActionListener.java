/*
 * Maps command events from a route form onto a value listener: type 4 passes the origin and
 * destination box texts to it, type 5 asks it to refresh, type 6 shuts the app down through the
 * provider, and any other type does nothing. After types 4 and 5 the scheduler, when one was
 * given, is shown again.
 */
package inca.app.clientapi;

import app.core.TextBox;
import app.core.Scheduler;
import app.core.event.ActionEvent;
import app.core.event.CommandListener2;
import app.core2.ValueListener;

final class ButtonActionListener implements CommandListener2 {
	private ValueListener router;
	private TextBox destination;
	private TextBox origin;
	private Scheduler scheduler;
	private final PinProvider provider;
	
	public ButtonActionListener(PinProvider provider, ValueListener router, TextBox origin, TextBox destination, Scheduler scheduler) {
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
			router.onValue(origin.getText(), destination.getText());
			// The screen shown before (optional) comes back after either an OK or a cancel.
			if (scheduler != null) {
				scheduler.show();
			}
			break;
		case 5:
			router.onRefresh();
			if (scheduler != null) {
				scheduler.show();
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
