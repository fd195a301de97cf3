/*
 * Hosts the map and a menu for a navigation session: the constructor puts a NavComponent over the
 * game's navigation engine in the body, adds commands and three toggles, and builds a carousel
 * named carNav that broadcasts to the map panel. Menu ids and key releases lead to the same
 * private actions. onResume copies the engine's style into navState with every flag set and
 * updates the map, and onBack copies it again without the flags and acts on its line style. Day
 * mode lives in dayMode and is applied to the engine, map and carousel only when it changes.
 */
package inca.app.gui.screens.navigation;

import app.core.Command2;
import app.core.Component;
import app.core.event.ActionEvent;
import app.core.layout.FlowLayout;
import app.curtain.Curtain;
import app.map.util.ImageLoader;
import app.map.util.StringPool;
import app.core2.SmsMessage;
import app.place.Place;
import app.screen.AppScreen;
import app.screen.ScreenManager;
import app.ui.carousel.Carousel;
import inca.app.MainApp;
import inca.app.gui.nav.NavComponent;
import inca.app.gui.screens.BaseScreen;
import inca.app.gui.screens.cells.ToggleLabel;
import inca.app.listener.LifecycleListener;
import inca.app.resource.ResourceManager;
import inca.app.settings.AppSettings;
import inca.positioning.RouteStyle;
import inca.positioning.SessionController;

/**
 * Main map screen, registered as screen 129. Menu commands are dispatched by id in onAction,
 * and key shortcuts are handled in handleKeyReleased.
 */
public final class MenuScreen extends BaseScreen implements LifecycleListener {
	/**
	 * true shows muteCommand as the right command, false shows unmuteCommand; onResume sets it
	 * from !AppSettings.locked.
	 */
	private boolean nightMode2;
	/**
	 * Starts true, so onFocusChanged(true) does nothing until a switch to false.
	 */
	private boolean dayMode = true;
	private Carousel carNavPanel;
	private ToggleLabel carNavToggle;
	private ToggleLabel dayToggle;
	private ToggleLabel ecoToggle;
	private Command2 menuButton;
	private Command2 carNavButton;
	private NavComponent mapPanel;

	private RouteStyle navState;
	private SessionController routeManager;

	private boolean pending;

	/**
	 * Both sound commands share id 1007, so either one reaches toggleNightMode.
	 */
	private String toggleIconPath = null;
	private Command2 unmuteCommand = new Command2(StringPool.getString(73),
			ImageLoader.loadImage(toggleIconPath, false), 1007);
	private Command2 muteCommand = new Command2(StringPool.getString(74),
			ImageLoader.loadImage(toggleIconPath, false), 1007);

	public MenuScreen(MainApp app) {
		super(app, 129);

		menuButton = new Command2(StringPool.getString(10), 1001);
		carNavButton = new Command2(StringPool.getString(64), 1009);
		this.navState = new RouteStyle();
		this.spacing = AppScreen.defaultMargin | 8;
		this.setHeader((Component) null);

		this.routeManager = this.game.navigationEngine;
		this.game.setSearchState((byte) 1);

		this.mapPanel = new NavComponent(this, this.game, this.routeManager);
		this.getBodyPanel().setLayout(new FlowLayout());
		this.getBodyPanel().addConstrained("Center", this.mapPanel);

		this.addItem(this.menuButton);
		// Id 1012 only exists when showIncidents is on; onAction maps it to
		// routeManager.flush().
		if (AppSettings.showIncidents) {
			Command2 updateCommand = new Command2("Update", 1012);
			this.addItem(updateCommand);
		}

		this.addItem(this.carNavButton);

		Command2 cmdSettings = new Command2(StringPool.getString(75),
				ImageLoader.loadImage("/i/btn/9.png", false), 1002);
		this.addItem(cmdSettings);
		this.carNavToggle = new ToggleLabel(StringPool.getString(77),
				StringPool.getString(76), true, 1003);

		this.dayToggle = new ToggleLabel(ImageLoader.loadImage("/i/btn/6.png", false),
				StringPool.getString(79), StringPool.getString(78), true, 1004);

		this.addItem(this.carNavToggle);
		this.addItem(this.dayToggle);
		this.ecoToggle = new ToggleLabel(ImageLoader.loadImage("/i/btn/7.png", false),
				StringPool.getString(81), StringPool.getString(80),
				AppSettings.routeMode == 0, 1006);
		this.addItem(this.ecoToggle);

		this.addItem(new Command2(StringPool.getString(60),
				ImageLoader.loadImage("/i/btn/5.png", false), 1005));
		this.addItem(AppScreen.spaceCommand);
		this.addItem(new Command2(StringPool.getString(18), 1008));
		this.addItem(new Command2(StringPool.getString(20), 1010));
		this.addItem(AppScreen.spaceCommand);
		this.addItem(new Command2(StringPool.getString(19), 1011));
		this.addItem(this.game.yesCommand);

		// The carousel is built from the "carNav" UI entries and the game's update checker, which
		// onResume may write under the same key.
		this.carNavPanel = new Carousel("carNav",
				ResourceManager.getInstance().getUiResource().getEntries("carNav"), this,
				this.game, this.game.updateChecker);

		this.carNavPanel.broadcast(this.mapPanel);
		this.setScrollable(this.carNavPanel);
		this.setScrollable(false);
	}

	// Shows the sound toggle command that matches the current state
	private void buildItemList() {
		if (this.nightMode2) {
			this.setRightCommand(this.muteCommand);
			return;
		}
		this.setRightCommand(this.unmuteCommand);
	}

	public final void onAction(ActionEvent left) {
		// Every event is consumed before dispatch, including ids with no case.
		left.consume();

		Command2 command = left.getCommand();

		switch (command.getId()) {
		case 1001:
			this.toggleCarNav();
			break;
		case 1002:
			this.openCarPanel();
			break;
		case 1003:
			// The toggle's new state becomes the map panel's skyVisible and turns engine data on
			// or off.
			boolean newState = this.carNavToggle.toggle();

			this.mapPanel.skyVisible = newState;

			this.routeManager.setDataEnabled(this.mapPanel.skyVisible);
			this.repaint();
			break;
		case 1004:
			this.toggleDayMode();
			break;
		case 1005:
			this.openItinerary();
			break;
		case 1006:
			this.updateEcoMode();
			break;
		case 1007:
			this.toggleNightMode();
			break;
		case 1008:
			SmsMessage.handleCommand(this.game, 1670);
			break;
		case 1009:
			// Passes the current day mode, whereas the itinerary screen always passes true.
			this.game.showRoutePrompt(dayMode);
			break;
		case 1010:
			SmsMessage.handleCommand(this.game, 1672);
			break;
		case 1011:
			SmsMessage.handleCommand(this.game, 1671);
			break;
		case 1012:
			routeManager.flush();
			break;
		}

	}

	/**
	 * setMute gets the old state before the flip. Example: with nightMode2 true, setMute(true) is
	 * called, the flag becomes false and unmuteCommand is shown.
	 */
	private void toggleNightMode() {
		this.closeMenu();
		this.game.setMute(this.nightMode2);
		this.nightMode2 = !this.nightMode2;
		this.buildItemList();
	}

	/**
	 * Screen 124 gets the day toggle's state through onFocusChanged before it starts.
	 */
	private void openCarPanel() {
		AppScreen screen;
		(screen = this.game.createScreen(124)).onFocusChanged(this.dayToggle.expanded);
		screen.onStart();
	}

	/**
	 * Screen 145 is started inside applyDayNightTheme, which ends with onStart, so no separate
	 * start call is made.
	 */
	private void openItinerary() {
		ItineraryScreen itinerary = (ItineraryScreen) game.createScreen(145);
		itinerary.applyDayNightTheme(this.dayToggle.expanded);
	}

	private void toggleDayMode() {
		this.closeMenu();
		// The value returned by toggle is taken as the new day mode.
		this.onFocusChanged(this.dayToggle.toggle());
	}

	private void updateEcoMode() {
		boolean eco = this.ecoToggle.toggle();

		// Writes under the settings lock: eco gives routeMode 0, otherwise 1, and the settings are
		// marked dirty.
		synchronized (AppSettings.syncLock) {
			AppSettings.routeMode = (byte) (eco ? 0 : 1);
			AppSettings.settingsDirty = true;
		}
	}

	/**
	 * Each key is matched as typed or through matchesKey: 5 opens the itinerary, 6 toggles day
	 * mode, 7 toggles eco, 9 opens the car panel, m toggles sound and space toggles the carousel.
	 * Any other key goes to the superclass.
	 */
	public final boolean handleKeyReleased(int key) {
		boolean flag = false;
		if (key != '5' && !this.game.matchesKey((char) key, '5')) {
			if (key != '6' && !this.game.matchesKey((char) key, '6')) {
				if (key != '7' && !this.game.matchesKey((char) key, '7')) {
					if (key != '9' && !this.game.matchesKey((char) key, '9')) {
						if (key != 'm' && !this.game.matchesKey((char) key, 'm')) {
							if (key == ' ') {
								this.toggleCarNav();
								flag = true;
							}
						} else {
							this.toggleNightMode();
							flag = true;
						}
					} else {
						this.openCarPanel();
						flag = true;
					}
				} else {
					this.updateEcoMode();
					flag = true;
				}
			} else {
				this.toggleDayMode();
				flag = true;
			}
		} else {
			this.openItinerary();
			flag = true;
		}

		return flag ? true : super.handleKeyReleased(key);
	}

	public final void onResume() {
		Curtain.setCurrent((Curtain) null);
		this.nightMode2 = !AppSettings.locked;
		this.game.setMapOverlay(this.mapPanel);
		// Copies the engine state and sets every flag, so the map update that follows treats
		// everything as changed.
		this.refreshHeader(true);
		this.mapPanel.updateContent(this.navState);
		this.game.removeLifecycleListener(this);
		this.setCommand(this.menuButton);
		this.setLeftCommand(this.carNavButton);
		this.buildItemList();
		// When the setting is on, the widget id of the carousel component named by string 98 is
		// stored under "carNav".
		if (ResourceManager.getInstance().getSettings().getBoolean("SHOW_DASHBOARD_BY_DEFUALT")) {
			String id = MainApp.findComponentByName(this.carNavPanel, StringPool.getString(98))
					.getWidgetId();
			this.game.updateChecker.put("carNav", id);
		}

		super.onResume();
	}

	public final void onHide() {
		this.game.setCurrentComponent((Component) null);
		super.onHide();
	}

	public final void onPause() {
		this.game.removeLifecycleListener(this);
		// Leaving the screen re-enables the engine and its data, whatever the day mode or sky
		// toggle set.
		this.routeManager.setActive(true);
		this.routeManager.setDataEnabled(true);
		super.onPause();
	}

	public final void onBack() {
		super.onBack();
		this.refreshHeader(false);

		// Line style 2 disables the sound player and 1 enables it; any other style updates the map
		// and repaints.
		if (this.navState.getLineStyle() == 2) {
			this.game.soundPlayer.setEnabled(false);
		} else if (this.navState.getLineStyle() == 1) {
			this.game.soundPlayer.setEnabled(true);
		} else {
			this.mapPanel.updateContent(this.navState);
			this.repaint();
		}

	}

	/**
	 * Copies the session's guidance style into navState under its lock. Only a forced refresh
	 * (onResume) then sets every flag, after the copy.
	 */
	private void refreshHeader(boolean forceRefresh) {
		// The copy runs while holding the engine state's lock, so it never sees a half-updated
		// state.
		synchronized (this.routeManager.state) {
			this.navState.setPaint(this.routeManager.state);
		}

		if (forceRefresh) {
			this.navState.setAllFlags(true);
		}

	}

	/**
	 * With no request, pops back to 129 (passing true); otherwise pops back (passing false) and
	 * starts screen 138.
	 */
	public final void onComplete(Place navigationRequest) {
		this.game.removeLifecycleListener((LifecycleListener) null);
		if (navigationRequest == null) {
			ScreenManager.popToScreen(129, true);
		} else {
			ScreenManager.popToScreen(129, false);
			AppScreen screen = this.game.createScreen(138);

			screen.onStart();
		}

	}

	public final void onClose(Place result) {
		ScreenManager.popToScreen(129, false);
		this.game.createScreen(124).onStart();
	}

	/**
	 * Removes this listener first, then closes like onClose, ending on screen 124.
	 */
	public final void flush() {
		this.game.removeLifecycleListener(this);
		this.onClose((Place) null);
	}

	public final void onFocusChanged(boolean isFocused) {
		// Guarding on change keeps repeated calls from touching the engine, map and carousel.
		if (dayMode != isFocused) {
			dayMode = isFocused;
			super.onFocusChanged(dayMode);
			this.routeManager.setActive(dayMode);
			this.mapPanel.setDayMode(dayMode, this.navState);
			this.carNavPanel.setVisible(dayMode);
			this.repaint();
		}

	}

	private void toggleCarNav() {
	    // An open carousel is left; a closed one gets componentNames.
	    if (carNavPanel.isOpen()) {
	        carNavPanel.leave(false);
	    } else {
	        carNavPanel.componentNames();
	    }
	}

}
