/*
 * Shows a list bound to the navigation engine's primary sample updater, with a header row holding
 * a distance tip and a time tip, plus a menu whose commands are dispatched by id in onAction. The
 * constructor captures the remaining length, the remaining time and the text templates.
 * applyDayNightTheme then installs the list model, a cached cell renderer and the style variants
 * before calling onStart. onResume registers the screen as selection listener on the updater and
 * onHide removes it. onBack refreshes the tips from the engine state and may raise an arrival
 * alert or a refresh alert, with needsRefresh, alarmShown and navigated carrying state between
 * these callbacks.
 */
package inca.app.gui.screens.navigation;

import app.core.Command2;
import app.core.Component;
import app.core.ComponentContainer;
import app.core.BaseImage;
import app.core.config.ResourceConfig;
import app.core.resource.Resource;
import app.core.event.ActionEvent;
import app.core.event.CommandListener2;
import app.core.event.SelectionListener;
import app.core.layout.FlowLayout;
import app.core.list.RouteList;
import app.map.util.StringPool;
import app.map.util.TextFormatter;
import app.net.HttpLink;
import app.font.BitmapFont;
import app.screen.ActionItem;
import app.screen.Alert;
import app.screen.AppScreen;
import app.screen.ScreenManager;
import app.textfield.AnimatedItem;
import app.textfield.ItemCache;
import app.textfield.SelectableList;
import app.textfield.TextArea;
import app.data.PositionFix;
import inca.app.MainApp;
import inca.app.gui.map.MapAction;
import inca.app.gui.map.PinMarker;
import inca.app.gui.screens.BaseScreen;
import inca.app.gui.screens.cells.ToggleLabel;
import inca.app.settings.AppSettings;
import inca.positioning.RouteStyle;
import app.place.Place;
import app.core2.SmsMessage;

/**
 * Displays the turn-by-turn itinerary with distance and time information.
 */
public final class ItineraryScreen extends BaseScreen implements CommandListener2, SelectionListener {
	private SelectableList itineraryList;
	private ComponentContainer headerContainer;
	private AnimatedItem distanceTip;
	private AnimatedItem timeTip;
	private ToggleLabel nightToggle;
	private Component headerLabel2;
	/**
	 * -1 means nothing saved; onResume stores the list's selected index here, and command 1010
	 * scrolls back to it before popping.
	 */
	private int savedIndex;

	/**
	 * Last values written into the tips; updateDistance and updateTime skip a repeat of these
	 * unless forced.
	 */
	private int lastDistance;
	private int lastTime;

	/**
	 * Templates in which "<time>" and "<distance>" are replaced by the formatted values.
	 */
	private String timeTemplate;
	private String distanceTemplate;

	private boolean metric;
	/**
	 * 1 when screen 129 was on top of the stack at construction, otherwise 2; in onBack, mode 1
	 * adds the computed travel time to the state's time.
	 */
	private int unitMode;
	private boolean nightChecked;
	private boolean needsRefresh;
	private boolean alarmShown;
	private boolean fromSaved;
	private boolean navigated;

	public ItineraryScreen(MainApp midlet) {
		super(midlet, 145);

		this.headerLabel2 = null;
		this.savedIndex = -1;

		metric = AppSettings.isMetric();
		distanceTemplate = BitmapFont
				.toRichText(StringPool.getString(613));

		unitMode = (((AppScreen) ScreenManager.peekScreen()).screenIndex != 129 ? 2
				: 1);

		// Types 14 and 15 set fromSaved, which stops onBack from refreshing the tips, and use a
		// different time template.
		if ((game.navigationType == 14) || (game.navigationType == 15)) {
			fromSaved = true;
			timeTemplate = BitmapFont.toRichText(StringPool
					.getString(612));
		} else {
			timeTemplate = BitmapFont.toRichText(StringPool
					.getString(624));
		}

		// Initial values; onResume forces them into the tips even though they equal lastDistance
		// and lastTime.
		lastDistance = game.navigationEngine.primarySample.getRemainingLength();

		lastTime = game.navigationEngine.primarySample.getRemainingTime();

		this.itineraryList = new SelectableList();

		HttpLink.loadSelection("ItScreenList", this.itineraryList);
		this.itineraryList.getStyle().setAlignment(0);
		this.itineraryList.setFocusable(false);
		// With this listener set, clicks on the list reach the list branch of onAction.
		this.itineraryList.setListener((CommandListener2) this);

		this.headerLabel2 = createHeaderLabel(StringPool
				.getString(60));
		this.setHeader(this.headerLabel2);
		this.setCommand(new Command2(StringPool.getString(23),
				1010));

		this.addItem(new Command2(StringPool.getString(64),
				1004));
		// The toggle exists only for types other than 13, 14 and 15, so nightToggle can be null;
		// id 1002 comes only from this toggle.
		if (this.game.navigationType != 14
				&& this.game.navigationType != 15
				&& this.game.navigationType != 13) {
			this.nightToggle = new ToggleLabel(
					StringPool.getString(62),
					StringPool.getString(61),
					this.nightChecked, 1002);

			this.addItem(this.nightToggle);
		}

		this.addItem(AppScreen.spaceCommand);

		this.addItem(new Command2(StringPool
				.getString(18),
				1003));
		this.addItem(new Command2(StringPool.getString(20),
				1005));
		this.addItem(AppScreen.spaceCommand);

		this.addItem(new Command2(StringPool.getString(19),
				1006));
		this.addItem(this.game.yesCommand);

		ComponentContainer body = this.getBodyPanel();
		body.setLayout(new FlowLayout());
		HttpLink.loadSelection("ItScreenContentPane", body);
		body.addConstrained("Center", this.itineraryList);

		this.headerContainer = new ComponentContainer(new FlowLayout());
		HttpLink.loadSelection("ItScreenHeaderContainer", this.headerContainer);

		body.addConstrained("North", this.headerContainer);

		this.distanceTip = new AnimatedItem();
		HttpLink.loadSelection("ItScreenHeaderTip", this.distanceTip);
		this.headerContainer.addConstrained("East", this.distanceTip);

		this.timeTip = new AnimatedItem();
		HttpLink.loadSelection("ItScreenHeaderTip", this.timeTip);
		this.headerContainer.addConstrained("West", this.timeTip);

		body.setScrollable(false);
		body.setOpaque(false);
	}

	public final void onPause() {
		// While paused, the list holds an empty RouteList instead of the live updater; onDestroy
		// puts the updater back.
		this.itineraryList.setModel(new RouteList());
		super.onPause();
	}

	public final void onDestroy() {
		this.itineraryList
				.setModel(this.game.navigationEngine.primarySample.updater);
		super.onDestroy();
	}

	/**
	 * When flag is false, an unchanged value returns early. Example: with lastDistance 500, (500,
	 * false) does nothing, while (500, true) rewrites the tip.
	 */
	private void updateDistance(int distanceVal, boolean flag) {
		if (!flag && (distanceVal == lastDistance)) {
			return;
		}
		lastDistance = distanceVal;
		// The metric choice is the setting read at construction, not at call time.
		String formattedDist = TextFormatter.formatDistance(metric, distanceVal,
				(byte) 1, ' ', false);
		this.distanceTip.setText(StringPool.replace(distanceTemplate,
				"<distance>", formattedDist));
	}

	private void updateTime(int timeVal, boolean flag) {
		if (!flag && (timeVal == lastTime)) {
			return;
		}
		lastTime = timeVal;
		String formattedTime = TextFormatter.formatTime(timeVal, false,
				(byte) 2);
		this.timeTip.setText(StringPool.replace(timeTemplate, "<time>",
				formattedTime));
	}

	/**
	 * For types other than 16 and 17, builds a MapAction from the stored location and its zoom
	 * level; the instance is not kept, so any effect comes from its constructor.
	 */
	private void buildItemList() {
		if ((this.game.navigationType != 16)
				&& (this.game.navigationType != 17)) {
			Place location = this.game.getLocationStore(true);
			if (location != null) {
				new MapAction(location, location
						.getZoomLevel());
			}
		}
	}

	public final void onAction(ActionEvent left) {
		Object source = left.getSource();

		// A list click re-enables input and, when screen 130 exists, asks it to pause and pops
		// this screen; the early return skips consume.
		if (source == this.itineraryList) {
			AppScreen.setInputEnabled(true);
			AppScreen g = ScreenManager
					.findScreen(130);

			if (g != null) {

				((PedestrianScreen) g).requestPaused();
				ScreenManager.popScreen(true);
			}

			return;
		}
		Command2 cmd = left.getCommand();

		// An event without a command is left unconsumed.
		if (cmd == null) {
			return;
		}
		switch (cmd.getId()) {
		case 1001: {
			buildItemList();
			this.itineraryList.scrollTo(0);
			ScreenManager.popScreen(true);
			break;
		}
		// The mute call gets the old value before the flip. Example: nightChecked false calls
		// setMute(false), then nightChecked and the toggle's expanded both become true.
		case 1002: {
			this.game.setMute(this.nightChecked);
			this.nightChecked = !this.nightChecked;
			this.nightToggle.expanded = this.nightChecked;
			break;
		}
		case 1003: {
			SmsMessage.handleCommand(this.game, 1670);
			break;
		}
		case 1004: {
			this.game.showRoutePrompt(true);
			break;
		}
		case 1005: {
			SmsMessage.handleCommand(this.game, 1672);
			break;
		}
		case 1006: {
			SmsMessage.handleCommand(this.game, 1671);
			break;
		}
		// 1007 and 1008 are the two commands of the refresh alert raised in onBack; 1008 only
		// clears alarmShown.
		case 1007: {
			buildItemList();
			ScreenManager.popScreen(true);
			break;
		}
		case 1008: {
			this.alarmShown = false;
			break;
		}
		// 1009 is the OK item of the arrival alert; after hiding the overlay, screen 130 is
		// switched to its dashboard only while navigation is active.
		case 1009: {
			ScreenManager.hideOverlay();
			AppScreen g2;
			if (this.game.isNavigationActive()
					&& ((g2 = ScreenManager
							.findScreen(130)) != null)) {

				((PedestrianScreen) g2).requestDashboard();
			}

			break;
		}
		case 1010: {
			if (savedIndex != -1) {
				this.itineraryList.scrollTo(savedIndex);
			}
			AppScreen.setInputEnabled(true);
			ScreenManager.popScreen(true);
			break;
		}
		// Unknown ids return here, so only the handled ids reach consume.
		default:
			return;
		}

		left.consume();
	}

	public final void applyDayNightTheme(boolean dayMode) {
		int bgColor;
		// The night branch also puts an image behind the header; the day branch only changes
		// colours.
		if (dayMode) {
			bgColor = ResourceConfig.getInstance().getColor(
					"ItineraryCell.day.bg");
		} else {
			Resource resource = ResourceConfig.getInstance().getResource(
					"ItScreenHeaderContainer.night");

			BaseImage nightImage = resource.getImage();
			this.headerContainer.getStyle().setBgImage(nightImage);
			bgColor = ResourceConfig.getInstance().getColor(
					"ItineraryCell.night.bg");
		}

		this.getBodyPanel().getStyle().setBgColor(bgColor);
		this.itineraryList.getStyle().setBgColor(bgColor);

		// A new renderer and cache are built on each call, bound to the updater the model uses.
		ItineraryCellRenderer cr = new ItineraryCellRenderer(this.game, dayMode);
		ItemCache adapter = new ItemCache(
				this.game.navigationEngine.primarySample.updater, cr);

		// The list shows the route's instructions; the cache renders them.
		this.itineraryList.setModel(this.game.navigationEngine.primarySample.updater);
		this.itineraryList.setDataSource(adapter);
		// Style variants are applied before onStart, so the screen starts with the chosen theme.
		this.onFocusChanged(dayMode);
		super.onStart();
	}

	/**
	 * true selects the base style names and false appends "Night", so "HeaderLabel" becomes
	 * "HeaderLabelNight".
	 */
	public final void onFocusChanged(boolean isFocused) {
		super.onFocusChanged(isFocused);
		HttpLink.loadSelection(
				new StringBuffer().append("HeaderLabel").append(
						isFocused ? "" : "Night").toString(),
				this.headerLabel2);
		HttpLink.loadSelection(
				new StringBuffer().append("ItScreenHeaderTip").append(
						isFocused ? "" : "Night").toString(), this.distanceTip);
		HttpLink.loadSelection(
				new StringBuffer().append("ItScreenHeaderTip").append(
						isFocused ? "" : "Night").toString(), this.timeTip);
	}

	public final void onResume() {
		this.navigated = false;
		this.alarmShown = false;
		// For type 11, needsRefresh starts true when the graph is not ready yet, which lets onBack
		// prompt once it becomes ready.
		if (this.game.navigationType == 11) {
			this.needsRefresh = !this.game.navigationEngine.primarySample
					.graph.isReady();
		}
		if (this.nightToggle != null) {
			this.nightChecked = !AppSettings.locked;
			this.nightToggle.expanded = this.nightChecked;
		}
		// Saving the current selection lets command 1010 restore this position.
		this.savedIndex = this.itineraryList.getSelectedIndex();
		this.itineraryList.scrollTo(this.savedIndex);
		// Paired with the removal in onHide, so the screen hears selection changes only while
		// shown.
		this.game.navigationEngine.primarySample.updater
				.addSelectionListener(this);
		super.onResume();
		// Forced updates redraw the tips even when the values are unchanged.
		this.updateDistance(lastDistance, true);
		this.updateTime(lastTime, true);
		this.headerContainer.requestLayout();
		this.repaint();
	}

	public final void onHide() {
		this.game.navigationEngine.primarySample.updater
				.removeSelectionListener(this);
		super.onHide();
	}

	public final void onBack() {
		super.onBack();
		// Once the arrival alert has been raised, later calls stop here until onResume clears
		// navigated.
		if (this.navigated) {
			return;
		}
		// For types 13 to 15 with the destination not reached, arrival needs a fix, the setting
		// tied to that type and a fix inside the engine's area. It then marks the destination
		// reached and shows an alert whose OK id is 1009. These types return here either way, so
		// the tips are never refreshed for them.
		if ((!game.destinationReached && (this.game.navigationType == 15
				|| this.game.navigationType == 14 || this.game.navigationType == 13))) {
			PositionFix fix = this.game.navigationEngine.getLastFix();
			if ((fix != null)
					&& ((((game.navigationType == 15) && AppSettings.tollsAllowed) || ((game.navigationType == 14) && AppSettings.traceEnabled) || ((game.navigationType == 13) && AppSettings.debugMode)) && (this.game.navigationEngine
							.isInside(fix.latitude, fix.longitude)))) {

				this.game.destinationReached = true;
				this.closeMenu();
				this.navigated = true;

				ActionItem okItem = new ActionItem(StringPool
						.getString(26), 1009);
				okItem.setListener(this);
				TextArea messageArea = new TextArea(StringPool
						.getString(149),
						2);
				Component content = messageArea;
				messageArea.setWrap(true);
				content.setVisible(true);
				Alert alert = new Alert(content, okItem,
						Alert.TITLE_IMAGE);
				alert.attachToScreen();

			}
			return;
		}
		RouteStyle state;
		// For other types, an invisible state resets the primary sample.
		if (!(state = this.game.navigationEngine.state).visible
				&& this.game.navigationType != 14
				&& this.game.navigationType != 15
				&& this.game.navigationType != 13) {
			this.game.navigationEngine.primarySample.reset();
		}
		// The tips change only when a fix is available (requested with 10000 and true) and the
		// screen was not opened with fromSaved.
		if ((!this.fromSaved)
				&& (this.game.gpsReceiver.getFix(10000, true) != null)) {
			// A visible state writes -1 to both tips. Otherwise distance comes from getColor and
			// time from getAlpha; in mode 1 computeTravelTime(getColor) is added, so 1200 and 300
			// with a travel time of 90 give 390.
			if (state.visible) {
				this.updateTime(-1, false);
				this.updateDistance(-1, false);
			} else {
				this.updateDistance(state.getColor(), false);
				if (this.unitMode == 1) {
					int currTime = this.game.navigationEngine.primarySample
							.computeTravelTime(state.getColor());
					this.updateTime(state.getAlpha() + currTime, false);
				} else {
					this.updateTime(state.getAlpha(), false);
				}
			}
			this.headerContainer.requestLayout();
			// The refresh alert appears at most once per pending request: it needs needsRefresh,
			// no overlay and a ready graph, and it clears needsRefresh and sets alarmShown.
			if (this.needsRefresh && !ScreenManager.hasOverlay()
					&& this.game.navigationEngine.primarySample.graph.isReady()) {
				this.alarmShown = true;
				this.needsRefresh = false;
				String prompt = StringPool
						.getString(150);
				Alert alert = new Alert(prompt, new Command2(StringPool
						.getString(26), 1007),
						new Command2(StringPool.getString(27),
								1008));
				alert.attachToScreen();
			}
			this.repaint();
		}
	}

	/**
	 * Only a change from index 0 to 0 on a non-empty model writes item 0 back into the model,
	 * which is cast to RouteList. For type 11 with no alert shown, it sets needsRefresh so the
	 * next onBack can prompt.
	 */
	public final void onSelectionChange(int newIndex, int oldIndex) {
		if ((newIndex == 0) && (oldIndex == 0)
				&& (this.itineraryList.getModel().size() > 0)) {
			((RouteList) this.itineraryList.getModel()).setItem(0,
					this.itineraryList.getModel().getItem(0));
			if ((this.game.navigationType == 11) && !this.alarmShown) {
				this.needsRefresh = true;
			}
		}
	}
}
