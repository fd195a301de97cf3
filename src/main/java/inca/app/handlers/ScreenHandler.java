/*
 * Creates the confirm screen (id 128) on each event, keeping the SessionController that came with
 * the event, and rebuilds that screen's item list on clear. onClear needs an earlier onEvent.
 */
package inca.app.handlers;

import inca.app.MainApp;
import inca.app.gui.screens.purchase.ConfirmScreen;
import inca.app.listener.ViewListener;

public class ScreenHandler implements ViewListener {

	private MainApp app;

	public SessionController display;
	private ConfirmScreen menuScreen;

	public ScreenHandler(MainApp app) {
		this.app = app;
	}

	public final void onEvent(SessionController display) {
		this.display = display;
		menuScreen = (ConfirmScreen)app.createScreen(128);
		menuScreen.onComplete(this);
	}

	public final void onClear() {
		menuScreen.buildItemList();
	}

	public ScreenHandler() {
	}

}
