package inca.app.gui.screens.pango;

import app.core.Command2;
import app.core.event.ActionEvent;
import app.core.layout.GridLayout;
import app.font.BitmapFont;
import app.map.util.StringPool;
import app.net.HttpLink;
import app.screen.ScreenManager;
import app.textfield.TextArea;
import inca.app.MainApp;
import inca.app.gui.screens.BaseScreen;
import inca.app.parking.session.ParkingController;
import inca.app.parking.session.VehicleInfo;
import inca.app.settings.AppSettings;

import java.util.Vector;

/**
 * First use of the parking service (screen 163): shows the server's disclaimer. Accepting it sets
 * AppSettings.trafficMode, so the widget goes straight to the vehicles from then on, and opens the
 * vehicle step the widget would have opened.
 */
public final class PangoScreen extends BaseScreen {

	private static final int COMMAND_ACCEPT = 1001;
	private static final int COMMAND_DECLINE = 1002;

	public PangoScreen(MainApp game) {
		super(game, 163);
		setLayout(new GridLayout(2));
		HttpLink.loadSelection("PangoScreen", getBodyPanel());
		setHeader(createHeaderLabel(StringPool.getString(697)));

		String text = ParkingController.getInstance().getDisclaimer();
		TextArea textArea = new TextArea(BitmapFont.toRichText(text == null ? "" : text));
		HttpLink.loadSelection("PangoErrorTextArea", textArea);
		textArea.setEditable(false);
		textArea.setWrap(true);
		insertAtFront(textArea);

		// Fire (the bar's middle cell, setLeftCommand) accepts; the right soft key declines.
		setLeftCommand(new Command2(StringPool.getString(3), COMMAND_ACCEPT));
		addItem(new Command2(StringPool.getString(0), COMMAND_DECLINE));
	}

	public void onAction(ActionEvent e) {
		super.onAction(e);
		if (e.isConsumed()) {
			return;
		}
		ParkingController controller = ParkingController.getInstance();
		switch (e.getCommand().getId()) {
			case COMMAND_ACCEPT:
				synchronized (AppSettings.syncLock) {
					AppSettings.trafficMode = 1;
					AppSettings.settingsDirty = true;
				}
				Vector vehicles = controller.getVehicles();
				if (vehicles == null || vehicles.size() == 0) {
					PangoErrorScreen eScreen = (PangoErrorScreen) game.createScreen(160);
					eScreen.showError(PangoErrorScreen.ERROR_NO_PARKING_INFO);
					eScreen.onStart();
					break;
				}
				if (vehicles.size() > 1) {
					game.createScreen(162).onStart();
				} else {
					controller.selectVehicle(0);
					VehicleInfo vi = controller.getSelectedVehicle();
					PangoActivateDeactivateParkingScreen prkScreen = (PangoActivateDeactivateParkingScreen) game.createScreen(161);
					prkScreen.showStep(vi.isParkingActive() ? 2 : 1);
					prkScreen.onStart();
				}
				break;
			case COMMAND_DECLINE:
				if (!ScreenManager.popToScreen(controller.getSelectedIndex(), true)) {
					game.showMainMenu(true);
				}
				controller.reset();
				break;
			default:
				return;
		}
		e.consume();
	}
}
