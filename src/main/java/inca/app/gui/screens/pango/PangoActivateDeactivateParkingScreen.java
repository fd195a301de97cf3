/*
 * Builds a two-step parking screen for the selected vehicle and sends its requests. showStep
 * either lays out city and zone pickers with an activation action (STATE_PICK_ZONE), or shows the
 * vehicle's current city, zone and times with an info action (STATE_PARKING_INFO). onAction turns
 * either action into a ParamRequest via sendRequest and passes this screen to
 * ParkingController.request as the StatusListener. onStatus then hides the overlay and opens
 * screen 159 or 160 according to the status code. City selection changes reach onSelectionChange,
 * which refills the zone combo through buildItemList, and the state set in showStep steers both
 * buildTitle and onStatus.
 */
package inca.app.gui.screens.pango;

import app.core.ComponentContainer;
import app.core.Command2;
import app.core.event.CommandListener2;
import app.core.event.ActionEvent;
import app.core.event.SelectionListener;
import app.core.layout.GridLayout;
import app.core.list.RouteList;
import app.font.BitmapFont;
import app.map.util.ImageLoader;
import app.map.util.ServerParams;
import app.map.util.StringPool;
import app.net.HttpLink;
import app.screen.ActionItem;
import app.screen.Alert;
import app.screen.AppScreen;
import app.screen.ScreenManager;
import app.textfield.AnimatedItem;
import app.textfield.ComboBox;
import app.textfield.TextArea;
import inca.app.MainApp;
import inca.app.gui.screens.BaseScreen;
import inca.app.settings.AppSettings;
import inca.app.parking.ParamRequest;
import inca.app.parking.session.CityInfo;
import inca.app.parking.session.ParkingController;
import inca.app.parking.session.StatusListener;
import inca.app.parking.session.VehicleInfo;
import inca.app.parking.session.ZoneInfo;

import java.util.Vector;

public final class PangoActivateDeactivateParkingScreen extends BaseScreen implements CommandListener2, StatusListener, SelectionListener {

	/**
	 * Step ids accepted by showStep; the chosen one is kept in state so that buildTitle and
	 * onStatus can branch on it.
	 */
	private static final int	STATE_PICK_ZONE	= 0x1;
	private static final int	STATE_PARKING_INFO	= 0x2;

	private int	state;

	/**
	 * Created only in the STATE_PICK_ZONE step and read later by onAction and buildItemList; both
	 * stay null until that step has been shown.
	 */
	private ComboBox	cityComboBox, zoneComboBox;


	public PangoActivateDeactivateParkingScreen(MainApp game) {
		super(game, 161);
	}

	/**
	 * Any value other than the two step constants leaves the screen untouched, including the state
	 * field.
	 */
	public void showStep(int state) {
		ComponentContainer panel;
		TextArea textArea;
		AnimatedItem label, label2;
		String text;

		switch(state) {
			case STATE_PICK_ZONE:
				{
					// Assigned before setHeader(buildTitle()) runs, because buildTitle picks its
					// heading text from state; without it the heading would follow the previous
					// step.
					this.state = state;

					setLayout(new GridLayout(2));
					panel = getBodyPanel();
					HttpLink.loadSelection("PangoScreen", panel);

					setHeader(buildTitle());

					//cityComboBox
					label = new AnimatedItem(StringPool.getString(659));
					HttpLink.loadSelection("PangoChooseCityLabel", label);
					label.setAlignment(1);
					insertAtFront(label);

					cityComboBox = new ComboBox();
					HttpLink.loadSelection("PangoComboBox", cityComboBox);
					cityComboBox.setAlignment(4);
					cityComboBox.setFocusUp(cityComboBox);
					cityComboBox.setListener(this);
					// The screen listens to city selection changes through onSelectionChange so that
					// it can refill the zones.
					cityComboBox.getModel().addSelectionListener(this);

					//fill the cities once and select the current one, if any
					ParkingController controller = ParkingController.getInstance();
					Vector cities = controller.getCities();
					RouteList cityModel = cityComboBox.getModel();
					// Cities are added only when the controller has a list and the model holds no
					// entries yet; with a null list the combo stays empty, and no selection or
					// placeholder is set.
					if(cities != null && cityModel.size() == 0) {
						int size = cities.size();
						for(int i = 0; i < size; i++) {
							cityModel.add(((CityInfo) cities.elementAt(i)).getCityName());
						}

						int cityIndex;
						// The stored index is used only when it falls inside the list. For
						// example, with three cities an index of 3 or -1 selects nothing, shows
						// placeholder text instead, and keeps focus-down on the city combo itself.
						if((cityIndex = controller.getCurrentCityIndex()) >= 0 && cityIndex < size) {
							cityComboBox.getModel().setSelectedIndex(cityIndex);
						}
						else {
							cityComboBox.setText(StringPool.getString(688));
							cityComboBox.setFocusDown(cityComboBox);
						}
					}

					insertAtFront(cityComboBox);

					//zone
					label2 = new AnimatedItem(StringPool.getString(660));
					HttpLink.loadSelection("PangoChooseZoneLabel", label2);
					label2.setAlignment(1);
					insertAtFront(label2);

					// The zone combo is created only after the city combo has its selection, so
					// the null check in onSelectionChange skips any rebuild triggered during city
					// setup; buildItemList is then called once, explicitly, below.
					zoneComboBox = new ComboBox();
					HttpLink.loadSelection("PangoComboBox", zoneComboBox);
					zoneComboBox.setAlignment(4);
					zoneComboBox.setFocusDown(zoneComboBox);
					// Placeholder text; buildItemList clears it only when the selected city has
					// exactly one zone.
					zoneComboBox.setText(StringPool.getString(689));
					buildItemList();

					insertAtFront(zoneComboBox);

					//activation fee
					text = StringPool.getStringReplaced(661, "<activation_fee>",
					ParkingController.getInstance().getActivationFee());
					text = StringPool.replace(text, "<app_name>", ServerParams.serverName);
					text = BitmapFont.toRichText(text);
					textArea = new TextArea(text);
					HttpLink.loadSelection("PangoTextArea", textArea);
					textArea.setEditable(false);
					textArea.setPadding(4);
					textArea.setAlignment(2);
					textArea.setWrap(true);

					insertAtFront(textArea);

					//actions
					addItem(new ActionItem(StringPool.getString(662), Commands.COMMAND_ACTIVATE_PARKING));

					setCaption(StringPool.getString(8));
					setCommand(AppScreen.helpCommand);
				}
			break;


			case STATE_PARKING_INFO:
				{
					this.state = state;

					setLayout(new GridLayout(2));
					panel = getBodyPanel();
					HttpLink.loadSelection("PangoScreen", panel);

					setHeader(buildTitle());

					// The vehicle is dereferenced without a check, so this step expects the
					// controller to already hold a selected vehicle.
					VehicleInfo vehicle = ParkingController.getInstance().getSelectedVehicle();

					//city
					text = StringPool.getStringReplaced(664, "<city>",
					vehicle.getParkingCityName());
					text = BitmapFont.toRichText(text);
					label = new AnimatedItem(text);
					HttpLink.loadSelection("PangoCityLabel", label);
					label.setAlignment(1);
					insertAtFront(label);

					//zone
					text = StringPool.getStringReplaced(665, "<zone>",
					vehicle.getParkingZoneName());
					text = BitmapFont.toRichText(text);
					label = new AnimatedItem(text);
					HttpLink.loadSelection("PangoZoneLabel", label);
					label.setAlignment(1);
					insertAtFront(label);

					//start time
					text = StringPool.getStringReplaced(666, "<parking_start_time>",
					vehicle.getParkingStartTime());
					text = BitmapFont.toRichText(text);
					label = new AnimatedItem(text);
					HttpLink.loadSelection("PangoParkingStartTimeLabel", label);
					label.setAlignment(1);
					insertAtFront(label);

					//end time
					text = StringPool.getStringReplaced(667, "<parking_end_time>",
					vehicle.getParkingEndTime());
					text = BitmapFont.toRichText(text);
					label = new AnimatedItem(text);
					HttpLink.loadSelection("PangoParkingEndTimeLabel", label);
					label.setAlignment(1);
					insertAtFront(label);

					//actions
					addItem(new ActionItem(StringPool.getString(668), Commands.COMMAND_PARKING_INFO));

					setCommand(AppScreen.helpCommand);
				}
			break;
		}

	}

	/**
	 * Builds the header row from the logo icon and a heading. The heading string depends on state,
	 * so callers set state first; a state other than the two steps leaves text null before
	 * toRichText.
	 */
	private ComponentContainer buildTitle() {
		ComponentContainer panel;
		AnimatedItem label, label2;
		String text = null;

		label2 = new AnimatedItem();
		HttpLink.loadSelection("PangoTitleIconLabel", label2);
		label2.setIcon(ImageLoader.loadImage("/i/widgets/pango/pango_banner_logo.png"));
		label2.setAlignment(4);

		VehicleInfo vehicle = ParkingController.getInstance().getSelectedVehicle();

		switch(state) {
			case STATE_PICK_ZONE:
				text = StringPool.getStringReplaced(657, "<plate_number>", vehicle.getPlateNumberFormatted());
				break;

			case STATE_PARKING_INFO:
				text = StringPool.getStringReplaced(663, "<plate_number>", vehicle.getPlateNumberFormatted());
				break;
		}

		text = BitmapFont.toRichText(text);
		label = new AnimatedItem(text);
		HttpLink.loadSelection("PangoTitleTextLabel", label);
		label.setAlignment(4);

		//panel
		panel = new ComponentContainer(new GridLayout(2));
		HttpLink.loadSelection("PangoTitleContainer", panel);
		panel.addComponent(label2);
		panel.addComponent(label);

		return panel;
	}

	public void onAction(ActionEvent e) {
		super.onAction(e);

		// Skipped when the base class already consumed the event. Known command ids, and an event
		// with no command, end by consuming it; any other id returns early, so the event stays
		// unconsumed.
		if(!e.isConsumed()) {
			Command2 cmd;
			if((cmd = e.getCommand()) != null) {
				Alert messageAlert;
				ParkingController controller = ParkingController.getInstance();

				switch(cmd.getId()) {
					case Commands.COMMAND_ACTIVATE_PARKING:
						// Each combo holds placeholder text until it has a real choice
						// (setText(null) clears it in the single-zone case), so the request goes
						// out only when neither combo still shows such text.
						if(!cityComboBox.hasText() && !zoneComboBox.hasText()) {
							// The chosen indexes are stored in the controller first, because
							// sendRequest(1) reads the zone code back through getSelectedZone.
							controller.selectZone(cityComboBox.getModel().getSelectedIndex(), zoneComboBox.getModel().getSelectedIndex());
							messageAlert = new Alert(ParkingController.createDialog(), null, null);
							messageAlert.setTimeout(50000);
							// The waiting dialog is shown before the request is sent; onStatus
							// calls ScreenManager.hideOverlay when an answer arrives.
							messageAlert.onRefresh();

							sendRequest(1);
						}
						else {
							// Shown when either combo still has placeholder text; no request is
							// sent in this case.
							messageAlert = new Alert(StringPool.getString(690), false);
							messageAlert.attachToScreen();
						}
						break;


					case Commands.COMMAND_PARKING_INFO:
						messageAlert = new Alert(ParkingController.createDialog(), null, null);
						messageAlert.setTimeout(50000);
						messageAlert.onRefresh();

						sendRequest(2);

						break;

					default:
						return;
				}
			}

			e.consume();
		}

	}

	// type 1 activates parking in the selected zone, type 2 asks for the vehicle's parking info
	private void sendRequest(int type) {
		ParamRequest req = new ParamRequest("pango", (byte) 1);

		ParkingController controller = ParkingController.getInstance();

		// A type other than 1 or 2 adds no request_type or zone_code, but the shared fields below
		// are still put and the request is still sent.
		switch(type) {
			case 1:
				req.putValue("request_type", String.valueOf(1));
				req.putValue("zone_code", controller.getSelectedZone());
				break;

			case 2:
				req.putValue("request_type", String.valueOf(2));
				// Type 2 takes the zone code from the vehicle's own parking record rather than
				// from the combos, so it works from the STATE_PARKING_INFO step, where no combos
				// are built.
				req.putValue("zone_code", controller.getSelectedVehicle().getParkingZoneCode());
				break;
		}

		req.putValue("project_name", AppSettings.cacheKey);
		req.putValue("vehicle_plate", controller.getSelectedVehicle().getPlateNumber());
		req.putValue("first_lang", ServerParams.userAgent);
		req.putValue("second_lang", ServerParams.language);

		// This screen is passed as the StatusListener, so the outcome of the request comes back
		// through onStatus.
		controller.request(this, req);
	}

	/**
	 * Rebuilds the zone combo from the zones of the city currently selected in the city combo,
	 * then sets the zone combo's enablement, focus and placeholder.
	 */
	private void buildItemList() {
		ParkingController controller = ParkingController.getInstance();
		Vector cities = controller.getCities();

		if(cities != null && cityComboBox.getModel().getSelectedIndex() >= 0
				&& cityComboBox.getModel().getSelectedIndex() < cities.size()) {
			// Nothing is done unless the city combo has a valid selection, because
			// Vector.elementAt throws for -1 or for an index past the end.
			CityInfo city = (CityInfo) cities.elementAt(cityComboBox.getModel().getSelectedIndex());

			// A null city or a null zone list leaves the existing zone entries unchanged.
			if(city != null) {
				Vector zones = city.getZones();

				if(zones != null) {
					RouteList model = zoneComboBox.getModel();
					int size;
					// Entries are removed at index 0 using the count taken before the loop,
					// because the model shrinks as the loop runs; with three old zones, remove(0)
					// runs three times and leaves the model empty.
					size= model.size();
					for(int i = 0; i < size; i++) {
						model.remove(0);
					}

					size = zones.size();
					for(int i = 0; i < size; i++) {
						model.add(((ZoneInfo) zones.elementAt(i)).getZoneName());
					}

					// The zone combo is enabled and reachable by moving focus down only when the
					// city combo no longer shows placeholder text; otherwise it is disabled.
					if(!cityComboBox.hasText()) {
						cityComboBox.setFocusDown(zoneComboBox);
						zoneComboBox.setEnabled(true);
					}
					else {
						zoneComboBox.setEnabled(false);
					}

					// With exactly one zone, that zone is selected automatically and its
					// placeholder cleared, so activation passes the hasText check without the user
					// opening the zone combo; with zero or several zones the placeholder is set
					// again.
					if(size == 1) {
						System.out.println("PangoActivateDeactivateParkingScreen.updateZoneComboBox() "+city);
						zoneComboBox.getModel().setSelectedIndex(0);
						zoneComboBox.setText(null);
						zoneComboBox.setDisplayText(model.getItemAt(0).toString());
					}
					else {
						cityComboBox.getModel().getSelectedIndex();

						zoneComboBox.setText(StringPool.getString(689));
					}
				}
			}
		}

	}

	/**
	 * Receives the outcome of controller.request, and the overlay is hidden first for every
	 * status. Codes 1 and 2 open screen 159 in its activation or deactivation step, codes 3 to 7
	 * open screen 160 with a matching error, and any other code opens nothing.
	 */
	public void onStatus(int status) {
		PangoParkingInfoScreen piScreen;
		PangoErrorScreen errScreen;
		AppScreen screen;

		ScreenManager.hideOverlay();

		switch(status) {
			case 1:
				piScreen = (PangoParkingInfoScreen) game.createScreen(159);
				screen = piScreen;
				piScreen.showStep(PangoParkingInfoScreen.STATE_ACTIVATION);
				screen.onStart();
				break;


			case 2:
				piScreen = (PangoParkingInfoScreen) game.createScreen(159);
				screen = piScreen;
				piScreen.showStep(PangoParkingInfoScreen.STATE_DEACTIVATION);
				screen.onStart();
				break;


			case 3:
				errScreen = (PangoErrorScreen) game.createScreen(160);
				screen = errScreen;
				errScreen.showError(PangoErrorScreen.ERROR_SUBSCRIPTION_OPEN);
				screen.onStart();
				break;


			// Status 4 maps to a different error for each step: the activation error in
			// STATE_PICK_ZONE and the deactivation error in STATE_PARKING_INFO; in any other state
			// nothing opens.
			case 4:
				if(state == STATE_PICK_ZONE) {
					errScreen = (PangoErrorScreen) game.createScreen(160);
					screen = errScreen;
					errScreen.showError(PangoErrorScreen.ERROR_INVALID_ACTIVATE);
					screen.onStart();
				}
				else if(state == STATE_PARKING_INFO) {
					errScreen = (PangoErrorScreen) game.createScreen(160);
					screen = errScreen;
					errScreen.showError(PangoErrorScreen.ERROR_INVALID_DEACTIVATE);
					screen.onStart();
				}
				break;


			case 5:
				errScreen = (PangoErrorScreen) game.createScreen(160);
				screen = errScreen;
				errScreen.showError(PangoErrorScreen.ERROR_NO_PARKING_INFO);
				screen.onStart();
				break;


			case 6:
				errScreen = (PangoErrorScreen) game.createScreen(160);
				screen = errScreen;
				errScreen.showError(PangoErrorScreen.ERROR_PARKING_FREE);
				screen.onStart();
				break;


			case 7:
				errScreen = (PangoErrorScreen) game.createScreen(160);
				screen = errScreen;
				errScreen.showError(PangoErrorScreen.ERROR_REQUEST);
				screen.onStart();
				break;
		}

	}

	/**
	 * Both indexes are ignored, and the zone list is rebuilt from the city combo's own selection.
	 * The null check covers calls that arrive before showStep has created the zone combo.
	 */
	public void onSelectionChange(int cityIndex, int zoneIndex) {
		if(zoneComboBox != null) {
			this.buildItemList();
		}

	}


	/**
	 * Command ids local to this screen; onAction matches on them.
	 */
	private static final class Commands {
		private static final int	COMMAND_ACTIVATE_PARKING	= 1001;
		private static final int	COMMAND_PARKING_INFO	= 1002;

	}

}
