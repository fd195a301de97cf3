/*
 * Shows the result of a parking request for the selected vehicle. showStep either lists the
 * activation details from ParkingController.getActivation or the duration and charge from
 * getDeactivation. Each step builds a logo header through buildTitle, whose heading depends on
 * state, and sets a single OK left command. In the activation step a key press dials the service
 * phone and reports it, and OK returns to an earlier screen or the main menu and then resets the
 * controller.
 */
package inca.app.gui.screens.pango;

import app.core.ComponentContainer;
import app.core.event.ActionEvent;
import app.core.layout.GridLayout;
import app.font.BitmapFont;
import app.map.util.ImageLoader;
import app.map.util.StringPool;
import app.net.HttpLink;
import app.screen.ActionItem;
import app.screen.AppScreen;
import app.screen.ScreenManager;
import app.textfield.AnimatedItem;
import app.textfield.TextArea;
import inca.app.MainApp;
import inca.app.gui.screens.BaseScreen;
import inca.app.parking.ParamRequest;
import inca.app.parking.session.ActivationResult;
import inca.app.parking.session.ParkingCharge;
import inca.app.parking.session.ParkingController;
import inca.app.parking.session.VehicleInfo;

public final class PangoParkingInfoScreen extends BaseScreen {

	/**
	 * Steps accepted by showStep; onStatus in the zone-picking screen chooses them for status 1
	 * and status 2.
	 */
	public static final int	STATE_ACTIVATION	= 0x1;
	public static final int	STATE_DEACTIVATION	= 0x2;

	private int	state;


	public PangoParkingInfoScreen(MainApp game) {
		super(game, 159);
	}

	/**
	 * In each branch, state is assigned before setHeader(buildTitle()) because buildTitle picks
	 * its heading from state; any other step value changes nothing.
	 */
	public void showStep(int step) {
		ComponentContainer panel;
		TextArea textArea;
		AnimatedItem label;
		String text;

		switch(step) {
			case STATE_ACTIVATION:
				{
					this.state = step;

					setLayout(new GridLayout(2));
					panel = getBodyPanel();
					HttpLink.loadSelection("PangoScreen", panel);

					setHeader(buildTitle());

					//heading
					label = new AnimatedItem(StringPool.getString(669));
					HttpLink.loadSelection("PangoParkingActivateDeactivateLabel", label);
					label.setAlignment(4);
					insertAtFront(label);

					// The activation result is dereferenced without a check, so the controller
					// must already hold one when this step is shown; its fields fill the city,
					// zone and time lines.
					ActivationResult act = ParkingController.getInstance().getActivation();

					//city
					text = StringPool.getStringReplaced(664, "<city>",
					act.getCityName());
					text = BitmapFont.toRichText(text);
					label = new AnimatedItem(text);
					HttpLink.loadSelection("PangoCityLabel", label);
					label.setAlignment(1);
					insertAtFront(label);

					//zone
					text = StringPool.getStringReplaced(665, "<zone>",
					act.getZoneName());
					text = BitmapFont.toRichText(text);
					label = new AnimatedItem(text);
					HttpLink.loadSelection("PangoZoneLabel", label);
					label.setAlignment(1);
					insertAtFront(label);

					//time and end time
					text = StringPool.getStringReplaced(678, "<num_of_hours>",
					act.getAllowedParkingTime());
					// The same template gets two substitutions in turn: the allowed hours first,
					// then the end time.
					text = StringPool.replace(text, "<end_time>", act.getParkingEndTime());
					text = BitmapFont.toRichText(text);
					textArea = new TextArea(text);
					HttpLink.loadSelection("PangoTextArea", textArea);
					textArea.setEditable(false);
					textArea.setPadding(4);
					textArea.setAlignment(2);
					textArea.setWrap(true);
					insertAtFront(textArea);

					//service phone text
					text = StringPool.getStringReplaced(670, "<pango_number>", ParkingController.getInstance().getServicePhone());
					textArea = new TextArea(BitmapFont.toRichText(text));
					HttpLink.loadSelection("PangoTextArea", textArea);
					textArea.setEditable(false);
					textArea.setPadding(4);
					textArea.setAlignment(2);
					textArea.setWrap(true);
					insertAtFront(textArea);


					//actions
					setLeftCommand(new ActionItem(StringPool.getString(3),
					Commands.COMMAND_ACTION_OK));
				}
			break;


			case STATE_DEACTIVATION:
				{
					this.state = step;

					setLayout(new GridLayout(2));
					panel = getBodyPanel();
					HttpLink.loadSelection("PangoScreen", panel);

					setHeader(buildTitle());

					//heading
					label = new AnimatedItem(StringPool.getString(671));
					HttpLink.loadSelection("PangoParkingActivateDeactivateLabel", label);
					label.setAlignment(4);
					insertAtFront(label);

					// The charge is dereferenced without a check, so the controller must already
					// hold a deactivation result when this step is shown.
					ParkingCharge ch = ParkingController.getInstance().getDeactivation();

					//parking time
					text = StringPool.getStringReplaced(672, "<total_hours>", ch.getParkingHours());
					text = StringPool.replace(text, "<total_minutes>", ch.getParkingMinutes());
					text = BitmapFont.toRichText(text);
					label = new AnimatedItem(text);
					// The duration and total lines reuse the city and zone label styles from the
					// activation step.
					HttpLink.loadSelection("PangoCityLabel", label);
					label.setAlignment(1);
					insertAtFront(label);

					//total
					text = StringPool.getStringReplaced(673, "<total_charge>", ch.getTotalCharge());
					text = BitmapFont.toRichText(text);
					label = new AnimatedItem(text);
					HttpLink.loadSelection("PangoZoneLabel", label);
					label.setAlignment(1);
					insertAtFront(label);

					//thank you message
					label = new AnimatedItem(StringPool.getString(694));
					HttpLink.loadSelection("PangoThankYouForParkingPangoLabel", label);
					label.setAlignment(4);
					insertAtFront(label);

					//actions
					setLeftCommand(new ActionItem(StringPool.getString(3),
					Commands.COMMAND_ACTION_OK));
				}
			break;
		}

	}

	/**
	 * Uses the same header layout as the zone-picking screen: activation takes heading string 657,
	 * deactivation takes 663, and any other state leaves text null.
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
			case STATE_ACTIVATION:
				text = StringPool.getStringReplaced(657, "<plate_number>", vehicle.getPlateNumberFormatted());
				break;

			case STATE_DEACTIVATION:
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

	public boolean handleKeyReleased(int keyCode) {
		// Only the activation step handles the key equal to AppScreen.defaultKeyFlags. Dialing
		// needs a non-empty phone, but the click report is sent and the key consumed either way.
		if(state == STATE_ACTIVATION && keyCode == AppScreen.defaultKeyFlags) {
			String phone = ParkingController.getInstance().getServicePhone();
			if(phone != null && phone.length() > 0) {
				game.platform.dial(phone, StringPool.getString(360));
			}
			//report click on phone number to server
			ParamRequest request = new ParamRequest();
			request.putValue("request_type", String.valueOf(3));
			request.putValue("phone_call_click", "");
			ParkingController.getInstance().request(null, request);
			return true;
		}

		return false;
	}

	public void onAction(ActionEvent e) {
		super.onAction(e);

		if(!e.isConsumed()) {
			switch(e.getCommand().getId()) {
				case Commands.COMMAND_ACTION_OK:
					boolean popped;
					ParkingController controller = ParkingController.getInstance();
					// Returns to the screen at the controller's selected index, falling back to
					// the main menu when popToScreen returns false; reset follows in both cases,
					// after the index has been read.
					if(!(popped = ScreenManager.popToScreen(controller.getSelectedIndex(), true))) {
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


	private static final class Commands {
		private static final int	COMMAND_ACTION_OK	= 1001;

	}

}
