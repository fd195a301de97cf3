/*
 * On each event, decides whether to request update packages first or to show the purchase screen.
 * state is 0 or 2 when the screen should show directly, and becomes 1 when a request of type 9 is
 * sent. onClear sets state to 2, so the next event skips the request once and resets state to 0.
 * With no route groups, a dialog with pooled string 181 is shown instead of the screen; the screen
 * is created once with id 126 and reused.
 */
package inca.app.handlers;

import app.map.util.StringPool;
import inca.app.MainApp;
import inca.app.gui.screens.purchase.PurchaseScreen;
import inca.app.listener.ViewListener;
import inca.app.resource.ResourceManager;
import app.screen.DialogContainer;

public final class UpdateHandler implements ViewListener {

	private MainApp app;

	public SessionController screen;
	private PurchaseScreen updateScreen;
	private int state;

	public UpdateHandler(MainApp app) {
		this.app = app;
	}

	/**
	 * For example, with the setting on, a first event sends the request and sets state 1. onClear
	 * then sets 2, and the next event shows the screen and resets state to 0.
	 */
	public final void onEvent(SessionController screen) {
		this.screen = screen;
		if (ResourceManager.getInstance().getSettings().getBoolean("USE_UPDATE_PACKAGES_BEFORE_DISPLAY_SCREEN")
		&& state != 2) {
			state = 1;
			if (ResourceManager.getInstance().getSettings().getBoolean("USE_UPDATE_PACKAGES_BEFORE_DISPLAY_SCREEN"))
				screen.sendRequest((byte) 9, this);
		} else {
			if (state == 2)
				state = 0;
			if (screen.routeGroups == null || screen.routeGroups.length == 0) {
				String text = StringPool.getString(181);
				DialogContainer dialog = new DialogContainer(text, false);
				dialog.attachToScreen();
			} else {
				if (updateScreen == null)
					updateScreen = (PurchaseScreen)app.createScreen(126);

				updateScreen.buildScreen(this);
			}
		}
	}

	public final void onClear() {
		state = 2;
		if (updateScreen == null)
			updateScreen = (PurchaseScreen)app.createScreen(126);
		updateScreen.buildItemList();
	}

}
