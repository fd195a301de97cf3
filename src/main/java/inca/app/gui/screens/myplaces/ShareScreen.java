/*
 * Screen that sends a place to phone numbers typed into a field, together with an optional
 * message. The constructor builds the command menu and the two text fields. setPlace must then
 * attach the place, lay out the label panel, start the screen and register it as the location
 * repository's listener, which onHide clears again. Text typed in the phone field adds or removes
 * the Send command. sendShare splits the numbers at semicolons with nextToken, which keeps its
 * position in fields shared with sendShare, and passes the list to the browser. A place that is
 * not synced is resolved first, and onAdd builds its label once the repository reports a place
 * with the same ASN.
 */
package inca.app.gui.screens.myplaces;

import app.core.Command2;
import app.core.ComponentContainer;
import app.core.Display2;
import app.core.event.ActionEvent;
import app.core.event.CommandListener2;
import app.core.event.TextListener;
import app.core.layout.FlowLayout;
import app.core.layout.GridLayout;
import app.core.resource.Resource;
import app.core.config.ResourceConfig;
import app.screen.AppScreen;
import app.screen.DialogContainer;
import app.screen.ScreenManager;
import app.font.BitmapFont;
import app.textfield.AnimatedItem;
import app.textfield.AutoCompleteTextField;
import app.textfield.TextArea;
import app.textfield.WaitSprite;
import inca.app.MainApp;
import inca.app.gui.map.MapAction;
import inca.app.gui.screens.BaseScreen;
import inca.app.listener.ItemListener;
import app.core2.SmsMessage;
import app.place.Place;
import app.map.util.StringPool;
import app.net.HttpLink;

import java.util.Vector;

/**
 * Screen that shares a place with one or more phone numbers.
 */
public final class ShareScreen extends BaseScreen implements CommandListener2,
	TextListener, ItemListener {

	/**
	 * Send command with id 1001; it is in the menu only while the phone field holds text.
	 */
	private Command2 sendItem;
	AutoCompleteTextField phoneField;
	private AutoCompleteTextField messageField;
	private Place location;
	private ComponentContainer labelPanel;
	private ComponentContainer container;
	/**
	 * Records whether the phone field was non-empty at the last change, so the Send command is
	 * added or removed only once per transition.
	 */
	private boolean hasText;
	/**
	 * Set by editPhoneNumber; the next onStart clears it and pops one screen.
	 */
	private boolean phoneEditPending;
	/**
	 * Position state of nextToken: tokenStart is where the next scan begins and tokenEnd is the
	 * separator found last; sendShare resets tokenStart to 0.
	 */
	private int tokenEnd;
	private int tokenStart;
	private AnimatedItem sendHintLabel;

	public ShareScreen(MainApp game) {
		super(game, 117);
		hasText = false;
		tokenStart = 0;
		tokenEnd = 0;
		phoneEditPending = false;
		// The command ids created here are the ones onAction switches on.
		sendItem = new Command2(StringPool.getString(16), 1001);
		phoneField = new ShareInputField(this);
		messageField = new AutoCompleteTextField();
		messageField.setMultiline(false);
		setCommand(AppScreen.helpCommand);
		addItem(new Command2(StringPool.getString(67), 1002));
		addItem(AppScreen.spaceCommand);
		addItem(new Command2(StringPool.getString(18), 1004));
		addItem(new Command2(StringPool.getString(20), 1005));
 		addItem(AppScreen.spaceCommand);
        addItem(new Command2(StringPool.getString(19), 1006));
		addItem(game.yesCommand);

		game.addInputModeOption(messageField, this, 2, true);
		final Resource res = ResourceConfig.getInstance().get(
			"ShareScreenContentPane");
		final Resource alignment = getBodyPanel().getStyle();
		alignment.setTopImage(res.getTopImage());
		alignment.setBottomImage(res.getBottomImage());
		setHeader(createHeaderLabel(StringPool.getString(157)));
		container = new ComponentContainer();
		container.setLayout(new GridLayout(2));
		container.setFocusable(false);
		labelPanel = new ComponentContainer();
		labelPanel.setLayout(new GridLayout(2));
		labelPanel.setFocusable(false);
		getBodyPanel().getParent().getStyle().setBorder(
			game.getHistoryView());
		final ComponentContainer cc = new ComponentContainer(
			new GridLayout(2));
		HttpLink.loadSelection("ShareScreenTFCont", cc);
		phoneField.setHintMode(true);
		phoneField.setHint(StringPool.getString(213));
		phoneField.setConstraints(3);
		HttpLink.loadSelection("ShareScreenTF", phoneField);
		phoneField.setListener(this);
		cc.addComponent(phoneField);
		messageField.setHintMode(true);
		messageField.setRows(3);
		messageField.allowOverflow(true);
		final ComponentContainer cc2 = new ComponentContainer();
		cc2.setLayout(new FlowLayout());
		HttpLink.loadSelection("ShareScreenTF", messageField);
		cc2.addConstrained("Center", messageField);
		cc.addComponent(cc2);
		container.addComponent(cc);

		if (isFloating()) {
			game.runMapAction(new MapAction(game.getCurrentLocation(), 3));
			getStyle().setBorder(game.getHistoryView());
		}
	}

	protected final String componentName() {
		return "ShareScreen";
	}

	public final void setPlace(Place loc) {
		location = loc;

		// A null place cannot be shared: the user gets a simple dialog, and the screen is popped
		// before any layout is built.
		if (location == null) {
			DialogContainer.createSimple(StringPool.getString(95),
				false);
			ScreenManager.popScreen(true);
			return;
		}
		location.copyBounds(game.getLocationHistory(true));

		messageField.setHint(StringPool.getString(212));

		// A synced place shows its name at once; otherwise it is resolved, and onAdd builds the
		// label when the repository reports it.
		if (location.synced) {
			buildItemList();
		} else {
			game.resolveLocation(location);
		}

		container.addComponent(labelPanel);
		sendHintLabel = new AnimatedItem();
		// The placeholder in pooled string 209 is swapped for an image tag before the text goes
		// through toRichText.
		final String hint = StringPool.getStringReplaced(209,
			"<send button>", "<img=/i/btn/call.png>");
		sendHintLabel.setText(BitmapFont.toRichText(hint));
		HttpLink.loadSelection("ShareScreenLabelTrans", sendHintLabel);
		sendHintLabel
			.setAlignment(4);
		sendHintLabel.getStyle().setMargin(2, 2, 0, 0);
		messageField.setEditable(true);
		final BitmapFont font = BitmapFont.createFont("size=medium,style=rich");
		sendHintLabel.getStyle().setFont(font);
		container.addComponent(sendHintLabel);
		getBodyPanel().addComponent(container);
		setSoftLabel(phoneField);
		// The phone field is its own focus listener: the toolkit tells the focused field itself.
		messageField.setLabel(StringPool.getString(212));
		// The parent onStart is called directly, so the phoneEditPending check in this class's
		// onStart is skipped here.
		super.onStart();
		// register in location manager
		game.locationRepository.setListener(this);
	}

	public final void onHide() {
		super.onHide();
		// Clearing the listener stops onAdd calls from reaching a hidden screen.
		game.locationRepository.setListener((ItemListener) null);
	}

	private void buildItemList() {
		final TextArea msg = new TextArea(); 
		msg.setWrap(true);
		msg.setMaxWidth(2);
		msg.setAlignment(2);
		HttpLink.loadSelection("ShareScreenLabel", msg);
		labelPanel.addComponent(msg);
		msg.setText(location.getDisplayName());
	}

	public final boolean handleKeyPressed(int keyCode) {
		// Only the default key sends; the method returns false for every key, including after a
		// send.
		if (AppScreen.defaultKeyFlags == keyCode) {
			sendShare();
		}
		return false;
	}

	public final void onStart() {
		// The first onStart after editPhoneNumber clears the flag and pops one screen before the
		// normal start.
		if (phoneEditPending) {
			phoneEditPending = false;
			ScreenManager.popScreen(true);
		}

                super.onStart();
	}

	public final void onAction(ActionEvent event) {
		// Unknown ids return without consuming the event; every handled id breaks out to
		// event.consume().
		switch (event.getCommand().getId()) {
		case 1001:
			sendShare();
			break;
		case 1002:
			editPhoneNumber();
			break;
		case 1004:
			SmsMessage.handleCommand(game, 1670);
			break;
		case 1005:
			SmsMessage.handleCommand(game, 1672);
			break;
		case 1006:
			SmsMessage.handleCommand(game, 1671);
			break;
		default: return;
		}

		event.consume();
	}

	// prompt a phone number thru native input
	private void editPhoneNumber() {
		// The flag is set before the text box opens so that the next onStart sees an edit was
		// requested.
		phoneEditPending = true;
		setDialog(null);
		Display2.getInstance().showTextBox(phoneField,
			256, 3,
			"Edit phone number");
	}

	private void sendShare() {
		String subject = messageField.getText();

		// use the default message when none was typed
		if (subject.length() == 0) {
			// An empty message becomes pooled string 212, the same text the message field uses as
			// its hint.
			subject += StringPool.getString(212);
		}

		final String toMobile = phoneField.getText();
		// Each send scans the numbers from the start.
		tokenStart = 0;

		// Tokens are read until nextToken returns an empty string, so "a;b" yields "a" and "b",
		// and the loop also ends at the first empty piece between two semicolons.
		if (toMobile.length() > 0) {
			final Vector vecTo = new Vector();
			String nextToken = nextToken(toMobile, ';');

			while (nextToken.length() > 0) {
				vecTo.addElement(nextToken);
				nextToken = nextToken(toMobile, ';');
			}

			if (!vecTo.isEmpty()) {
				if (subject == null) {
					subject = "";
				}

				subject = subject.replace('\n', ' ');
				// Add wait label and start wait sprite
				ScreenManager.popScreen(true);
				// The share screen has already been popped; this builds a dialog with pooled
				// string 156 and a started wait sprite, shown while the browser sends.
				final TextArea msg = new TextArea(StringPool
					.getString(156));
				HttpLink.loadSelection("SharingLocationLabel", msg);
				msg.setMaxWidth(2);
				msg.setAlignment(6);
				final ComponentContainer tmpContainer = new ComponentContainer(
						new FlowLayout());
				tmpContainer.addConstrained("Center", msg);
				tmpContainer.getStyle().setAlignment(0);
				final WaitSprite wSprite = new WaitSprite(0);
				tmpContainer.addConstrained("North", wSprite);
				wSprite.setVisible(true);
				wSprite.start(true);
				final DialogContainer dlg = new DialogContainer(tmpContainer,
					null, null);
				dlg.onRefresh();
				// send the place to the collected numbers
				game.getBrowser().send(location, vecTo, subject);
			}
		} else {
			// An empty phone field only shows a dialog with pooled string 357, and nothing is
			// sent.
			DialogContainer.createSimple(StringPool
				.getString(357), false);
		}
	}

	/**
	 * Returns the text from tokenStart up to the next separator or the end, and moves tokenStart
	 * past it. Example on "12;34": the first call gives "12" and sets tokenStart to 3, the second
	 * gives "34" and sets it to 6, and the third gives "" because tokenEnd 5 is not past 6.
	 */
	private String nextToken(String full, char separator) {
		String token = "";
		tokenEnd = full.indexOf(separator, tokenStart);

		if (tokenEnd == -1) {
			tokenEnd = full.length();
		}

		if (tokenEnd > tokenStart) {
			token = full.substring(tokenStart, tokenEnd);
		}

		tokenStart = tokenEnd + 1;
		return token;
	}

	public final void onTextChanged(int start, int end) {
		final String txt = phoneField.getText();

		// On the first non-empty text the Send command goes in at index 0 and the message field
		// takes 3 rows; when the field empties, setItemCountAt(0) runs and it goes back to 2 rows.
		if (!hasText) {
			if (txt.length() > 0) {
				addCommand(sendItem, 0);
				hasText = true;
				messageField.setRowCount(3);
			}
		} else if (txt.length() <= 0) {
			setItemCountAt(0);
			hasText = false;
			messageField.setRowCount(2);
		}
	}

	public final void onAdd(Place addedPlace) {
		if (addedPlace != null) {
			// Null adds are ignored, and only a place whose ASN matches the shared one rebuilds
			// the label and relays out at once.
			if (location.getAsn() == addedPlace.getAsn()) {
				buildItemList();
				revalidateNow();
			}
		}
	}

	public final void onRemove(Place removedPlace) {
	}

	/**
	 * Static hook for ShareInputField, which cannot call the private editPhoneNumber itself.
	 */
	static void wrapComponent(ShareScreen screen) {
		screen.editPhoneNumber();
	}
}
