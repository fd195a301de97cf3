/*
 * Shows one of six parking error messages, chosen by the code passed to showError, with a logo
 * header, a message body and an OK command. The code is stored in state, which later limits
 * handleKeyReleased; that method dials the service phone and reports the press with a request. In
 * onAction, OK returns to the screen whose index the controller holds, or to the main menu, and
 * then resets the controller; the URL action opens the site and reports that click.
 */
package inca.app.gui.screens.pango;

import app.core.ComponentContainer;
import app.core.ImageComponent;
import app.core.event.ActionEvent;
import app.core.layout.GridLayout;
import app.font.BitmapFont;
import app.map.util.ImageLoader;
import app.map.util.ServerParams;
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
import inca.app.parking.session.ParkingController;

public final class PangoErrorScreen extends BaseScreen {

	/**
	 * Codes accepted by showError; onStatus in the zone-picking screen maps status values 3 to 7
	 * onto them.
	 */
	public static final int	ERROR_INVALID_ACTIVATE	= 0x1;
	public static final int	ERROR_INVALID_DEACTIVATE	= 0x2;
	public static final int	ERROR_SUBSCRIPTION_OPEN	= 0x3;
	public static final int	ERROR_NO_PARKING_INFO	= 0x4;
	public static final int	ERROR_PARKING_FREE	= 0x5;
	public static final int	ERROR_REQUEST	= 0x6;

	private int	state;


	public PangoErrorScreen(MainApp game) {
		super(game, 160);
	}

	/**
	 * Three separate switches on the same code choose the heading text, the heading style id and
	 * the body text, and a code outside the six constants leaves all three null.
	 * ERROR_SUBSCRIPTION_OPEN and ERROR_REQUEST share heading string 680.
	 */
	public void showError(int state) {
		ComponentContainer panel;
		ComponentContainer standardItem;
		TextArea textArea;
		String text = null;
		ImageComponent standardLabel, standardLabel2;

		this.state = state;

		//body
		setLayout(new GridLayout(2));
		panel = getBodyPanel();
		HttpLink.loadSelection("PangoScreen", panel);

		//title
		standardLabel2 = new AnimatedItem();
		HttpLink.loadSelection("PangoTitleIconLabel", standardLabel2);
		standardLabel2.setIcon(ImageLoader.loadImage("/i/widgets/pango/pango_banner_logo.png"));
		standardLabel2.setAlignment(4);

		switch(state) {
			case ERROR_INVALID_ACTIVATE:
				text = StringPool.getString(674);
				break;

			case ERROR_INVALID_DEACTIVATE:
				text = StringPool.getString(675);
				break;

			case ERROR_SUBSCRIPTION_OPEN:
				text = StringPool.getString(680);
				break;

			case ERROR_NO_PARKING_INFO:
				text = StringPool.getString(676);
				break;

			case ERROR_PARKING_FREE:
				text = StringPool.getString(685);
				break;

			case ERROR_REQUEST:
				text = StringPool.getString(680);
				break;
		}

		text = BitmapFont.toRichText(text);
		standardLabel = new AnimatedItem(text);
		String id = null;
		// Style ids group the codes: four share the error heading style, while no-parking-info and
		// parking-free each get their own.
		switch(state) {
			case ERROR_INVALID_ACTIVATE:
			case ERROR_INVALID_DEACTIVATE:
			case ERROR_SUBSCRIPTION_OPEN:
			case ERROR_REQUEST:
				id = "PangoTitleErrorTextLabel";
				break;

			case ERROR_NO_PARKING_INFO:
				id = "PangoTitleTextLabel";
				break;

			case ERROR_PARKING_FREE:
				id = "PangoTitleParkingFreeTextLabel";
				break;
		}
		HttpLink.loadSelection(id, standardLabel);
		standardLabel.setAlignment(4);

		//panel
		standardItem = new ComponentContainer(new GridLayout(2));
		HttpLink.loadSelection("PangoTitleContainer", standardItem);
		standardItem.addComponent(standardLabel2);
		standardItem.addComponent(standardLabel);
		setHeader(standardItem);

		//message
		text = null;

		ParkingController controller = ParkingController.getInstance();

		switch(state) {
			case ERROR_INVALID_ACTIVATE:
				text = StringPool.getStringReplaced(681, "<pango_number>", controller.getServicePhone());
				text = StringPool.replace(text, "<app_name>", ServerParams.serverName);
				break;

			case ERROR_INVALID_DEACTIVATE:
				text = StringPool.getStringReplaced(682, "<pango_number>", controller.getServicePhone());
				text = StringPool.replace(text, "<app_name>", ServerParams.serverName);
				break;

			case ERROR_SUBSCRIPTION_OPEN:
				text = StringPool.getStringReplaced(684, "<pango_number>", controller.getServicePhone());
				break;

			case ERROR_PARKING_FREE:
				// A message from the controller takes precedence; the numbered string with the
				// service phone is used only when getError returns null.
				text = ParkingController.getInstance().getError();

				if(text == null) {
					text = StringPool.getStringReplaced(686, "<pango_number>", controller.getServicePhone());
				}
				break;

			case ERROR_NO_PARKING_INFO:
				text = StringPool.getString(679);
				break;

			case ERROR_REQUEST:
				// For ERROR_REQUEST the body is the controller's error text alone, with no
				// numbered fallback.
				text = ParkingController.getInstance().getError();
				break;
		}

		text = BitmapFont.toRichText(text);
		textArea = new TextArea(text);
		HttpLink.loadSelection("PangoErrorTextArea", textArea);
		textArea.setEditable(false);
		textArea.setPadding(4);
		textArea.setAlignment(2);
		textArea.setWrap(true);
		insertAtFront(textArea);

		ActionItem leftAction = new ActionItem(StringPool.getString(3),
		Commands.COMMAND_ACTION_OK);

		//link
		if(state == ERROR_NO_PARKING_INFO) {
			text = StringPool.getStringReplaced(683, "<pango_number>", controller.getServicePhone());
			text = StringPool.replace(text, "<pango_url>", controller.getSiteUrl());

			text = BitmapFont.toRichText(text);
			textArea = new TextArea(text);
			HttpLink.loadSelection("PangoErrorTextArea", textArea);
			textArea.setEditable(false);
			textArea.setPadding(4);
			textArea.setAlignment(2);
			textArea.setWrap(true);
			insertAtFront(textArea);

			addItem(new ActionItem(StringPool.getString(692), Commands.COMMAND_URL));
			addItem(leftAction);
		}

		setLeftCommand(leftAction);
	}

	public boolean handleKeyReleased(int keyCode) {
		// For every code except ERROR_PARKING_FREE, the key equal to AppScreen.defaultKeyFlags is
		// consumed. It dials the service phone when one is set and always reports the press with
		// request_type 3; any other key returns false.
		if(state != ERROR_PARKING_FREE && keyCode == AppScreen.defaultKeyFlags) {
			String phone = ParkingController.getInstance().getServicePhone();
			if(phone != null) {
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
					// popToScreen is tried with the controller's selected index, and the main menu
					// is shown when it returns false. reset runs afterwards in both cases, so the
					// index is read before the controller is cleared.
					if(!(popped = ScreenManager.popToScreen(controller.getSelectedIndex(), true))) {
						game.showMainMenu(true);
					}
					controller.reset();
					break;


				// Opens the controller's site URL, then reports the click with request_type 3,
				// passing no listener.
				case Commands.COMMAND_URL:
					game.platform.openUrl(ParkingController.getInstance().getSiteUrl(), "");
					ParamRequest request = new ParamRequest();
					request.putValue("request_type", String.valueOf(3));
					request.putValue("url_click", "");
					ParkingController.getInstance().request(null, request);
					break;


				default:
					return;
			}

			e.consume();
		}

	}


	private static final class Commands {
		private static final int	COMMAND_ACTION_OK	= 1001;
		private static final int	COMMAND_URL	= 1002;

	}

}
