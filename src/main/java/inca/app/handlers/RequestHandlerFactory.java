/*
 * Builds view listeners for screen ids 2, 3 and 7 from one MainApp held in a lazily created
 * singleton. init creates the instance only on its first call, so getInstance returns null until
 * init has run. createHandler returns null for any other id.
 */
package inca.app.handlers;

import inca.app.MainApp;
import inca.app.listener.ViewListener;

public final class RequestHandlerFactory {
	private static RequestHandlerFactory instance;
	private MainApp app;

	private RequestHandlerFactory(MainApp mainApp) {
		app = mainApp;
	}

	public static void init(MainApp mainApp) {
		if (instance == null) {
			instance = new RequestHandlerFactory(mainApp);
		}
	}

	public static RequestHandlerFactory getInstance() {
		return instance;
	}

	public final ViewListener createHandler(byte screenID) {
		ViewListener controller = null;
		switch (screenID) {
		case 2:
			controller = new ScreenHandler(app);
			break;
		case 3:
			controller = new UpdateHandler(app);
			break;
		case 7:
			controller = new GpsDisclaimerHandler(app);
			break;
		}
		return controller;
	}
}
