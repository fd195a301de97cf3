/*
 * Runs the GPS disclaimer step. On an event it stores the session controller and copies its
 * message queue label into AppSettings.voiceName. If the
 * DISPLAY_MESSAGE_BEFORE_DISCLAIMER_FOR_NON_INTERNAL_GPS resource setting is on, it shows a
 * two-button dialog first; otherwise it opens screen 125 directly. Command 1 shuts the app down,
 * and command 2 closes the dialog and opens screen 125.
 */
package inca.app.handlers;

import app.core.event.ActionEvent;
import app.core.event.CommandListener2;
import app.map.util.StringPool;
import app.screen.ActionItem;
import app.screen.DialogContainer;
import app.screen.ScreenManager;
import inca.app.MainApp;
import inca.app.gui.screens.purchase.DisclaimerScreen;
import inca.app.listener.ViewListener;
import inca.app.resource.ResourceManager;
import inca.app.settings.AppSettings;

public final class GpsDisclaimerHandler implements CommandListener2,
		ViewListener {
	private MainApp app;
	public SessionController data;
	private GpsDisclaimerHandler self;
	private DisclaimerScreen screen;
	private DialogContainer dialog;

	public GpsDisclaimerHandler(MainApp mainApp) {
		app = mainApp;
		self = this;
	}

	public final void onEvent(SessionController sessionCtrl) {
		data = sessionCtrl;
		// Both settings fields are written under syncLock so that code locking on it sees the new
		// name together with the dirty mark.
		synchronized (AppSettings.syncLock) {
			AppSettings.voiceName = data.messageQueue.label;
			AppSettings.settingsDirty = true;
		}
		if (ResourceManager.getInstance().getSettings().getBoolean(
				"DISPLAY_MESSAGE_BEFORE_DISCLAIMER_FOR_NON_INTERNAL_GPS")) {
			ActionItem quitItem = new ActionItem(StringPool.getString(27), 1);
			quitItem.setListener(this);
			ActionItem fileItem = new ActionItem(StringPool.getString(26), 2);
			fileItem.setListener(this);
			dialog = new DialogContainer(
					StringPool.getString(572),
					fileItem, quitItem);
			ScreenManager.hideOverlay();
			dialog.onRefresh();
			return;
		}
		// The screen is given this handler as its info, so the screen reports back here.
		screen = (DisclaimerScreen) app.createScreen(125);
		screen.setInfo(self);
	}

	public final void onClear() {
		DisclaimerScreen disclaimerScreen = screen;
	}

	public final void onAction(ActionEvent e) {
		switch (e.getCommand().getType()) {
		case 1:
			app.shutdown(false);
			break;
		// The dialog reference is cleared after hiding, so a later command 2 would need a new
		// dialog.
		case 2:
			dialog.hide();
			dialog = null;
			screen = (DisclaimerScreen) app.createScreen(125);
			screen.setInfo(self);
			break;
		default:
			// Unknown commands return before consume, leaving the event for other listeners.
			return;
		}
		e.consume();
	}
}
