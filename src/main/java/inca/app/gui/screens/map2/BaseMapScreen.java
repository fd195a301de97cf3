/*
 * Builds the shared menu, curtain and carousel of a map screen and routes their commands and keys.
 * The constructor creates the carousel and makes it the screen's scrollable. resetNavigation fills
 * the screen menu through onRouteClosed, then creates the curtain overlay and fills it through the
 * subclass's buildItemList, so it must run before onResume, onHide or any key handling touches the
 * overlay. onAction turns command ids into screens or calls on the game, leaving ids it does not
 * know unconsumed for subclasses. onResume and the space and '0' keys decide whether the carousel
 * or the curtain holds the keys.
 */
package inca.app.gui.screens.map2;

import app.screen.AppScreen;
import app.screen.ScreenManager;
import app.ui.callback.Lifecycle;
import app.ui.carousel.Carousel;
import app.curtain.CurtainMenu;
import app.core.Command2;
import app.core.event.ActionEvent;

import app.core2.SmsMessage;
import app.core2.KeyFilter;
import app.core2.TimerToken;
import app.place.Place;
import app.map.util.ImageLoader;
import app.map.util.StringPool;

import inca.app.MainApp;
import inca.app.listener.LifecycleListener;
import inca.app.gui.screens.cells.ToggleLabel;
import inca.app.gui.screens.details.DetailsScreen;
import inca.app.gui.screens.details.WeatherScreen;
import inca.app.gui.screens.settings.SettingsScreen;
import inca.app.resource.CustomizationLoader;
import inca.app.resource.ResourceManager;
import inca.app.settings.AppSettings;

import java.util.Hashtable;
import java.util.Vector;

/**
 * Abstract class containing map screen helper methods.
 *
 */
public abstract class BaseMapScreen
extends inca.app.gui.screens.BaseMapScreen
implements Lifecycle, KeyFilter {

    /**
     * Carousel built in the constructor and never reassigned here; toggleCarousel, start4 and
     * getCurrentForm all use it.
     */
    private Carousel mapPanel;

    /**
     * Set to 0 by subclasses before they use the screen.
     */
    protected int tileMode;

    /**
     * Place read by refreshZoomCombo and set by subclasses in onResume; it must be non-null before
     * refreshZoomCombo runs.
     */
    protected Place currentMap;

    protected TimerToken pendingTimer = null;

    /**
     * Set as the screen command in onRouteClosed; its id 1011 makes onAction call toggleCarousel.
     */
    private Command2 reloadItem = new Command2(StringPool.getString(10), 1011);

    /**
     * Created in onRouteClosed, so refreshZoomCombo only works after resetNavigation has run.
     */
    private ToggleLabel zoomCombo;

    static {
        int[] keyCodes = {50, 51, 50, 51};
    }

    /**
     * Creates a new <code>BaseMapScreen</code> object.
     *
     * @param app the application
     * @param id for form
     */
    public BaseMapScreen(final MainApp app, final int id) {
        // The mapComponent and game fields used below come from the superclass and are usable once
        // this call returns.
        super(app, id);

        mapStyle = 13;
        mapComponent.setDirection((byte) 1, false);
        mapComponent.mode = (byte) 0;

        // The entries named "map" from the UI resources fill the carousel, and this screen is
        // passed as its owner.
        mapPanel = new Carousel("map", 
        		ResourceManager.getInstance().getUiResource().getEntries("map"), 
        		this, 
        		game,
        		game.updateChecker);

        setScrollable(mapPanel);
    }


    /**
     * Set menu buttons.
     */
    protected final void resetNavigation() {
        floatingTitleMode = true;
        // The screen menu is filled before the curtain exists, so the overlay built next holds
        // only what buildItemList adds.
        onRouteClosed();

        overlay = new CurtainMenu(this);
        // buildItemList adds items to overlay, so overlay has to be assigned first.
        buildItemList();
        getScrollable(true).setContent(overlay);
        setSoftLabel(overlay);
        setTitleVisible(false);
        // curtain background
        setBackgroundColor(-1308622848);
    }

    protected final void onRouteClosed() {
        setCaption(StringPool.getString(8));

        // The screen command toggles the carousel through id 1011, and the title command is set to
        // the game's no-op command.
        setCommand(reloadItem);
        setTitleCommand(game.noCommand);

        addItem(new Command2(StringPool.getString(42), 1001));

        addItem(new Command2(StringPool.getString(11), ImageLoader.loadImage("/i/btn/btn_zoom_combo.png"), 2558));

        // The zoom toggle starts expanded; refreshZoomCombo later sets it from the record type of
        // currentMap.
        zoomCombo = new ToggleLabel(StringPool.getString(89),
                StringPool.getString(110),
                true,
                1002);
        addItem((Command2) zoomCombo);

        addItem(new Command2(StringPool.getString(40), 1003));
        if (AppSettings.batteryAware) {
        	addItem(new Command2(StringPool.getString(39), 1004));
        }

        // Subclasses read destinationButton and purchaseButton right after resetNavigation,
        // because they are assigned only here.
        destinationButton = new ToggleLabel(StringPool.getString(30), null, false, 1005);
        addItem((Command2) destinationButton);

        purchaseButton = new ToggleLabel(StringPool.getString(52), null, false, 1006);
        addItem((Command2) purchaseButton);

        addItem(AppScreen.spaceCommand);
        addItem(new Command2(StringPool.getString(18), 2553));
        addItem(new Command2(StringPool.getString(20), 2554));

        addItem(AppScreen.spaceCommand);

        // The subscribe item (1007, which shows the update prompt) is added only when this
        // customization flag is on.
        boolean subscribeFromMain = ResourceManager.getInstance().getSettings().getBoolean("PURCHASE_SUBSCRIBE_FROM_MAIN");

        if (subscribeFromMain) {
            addItem(new Command2(StringPool.getString(38), 1007));
        }

        // The two parallel arrays are seeded only while either one is still null. With
        // TWITTER_ENABLED on they become {"twitter"} and {0}. With it off no array is made, so
        // both keep their old values and the item below may stay out.
        if (AppSettings.recentSearches == null || AppSettings.cachedBlob == null) {
        	CustomizationLoader rm = ResourceManager.getInstance().getSettings();
	        Vector cells = new Vector();

            if (rm.getBoolean("TWITTER_ENABLED")) {
			    cells.addElement("twitter");
            }

            if (cells.size() != 0) {
                AppSettings.recentSearches = new String[cells.size()];
                AppSettings.cachedBlob = new byte[cells.size()];

                for (int i = 0; i < cells.size(); i++) {
                    AppSettings.recentSearches[i] = (String) cells.elementAt(i);
                    AppSettings.cachedBlob[i] = 0;
                }
            }
        }

        // Item 1017, which opens screen 167, is listed only once recentSearches exists.
        if (AppSettings.recentSearches != null) {
            addItem(new Command2(StringPool.getString(720), 1017));
        }

        addItem(new Command2(StringPool.getString(35), 1008));
        addItem(new Command2(StringPool.getString(19), 2555));
        addItem(new Command2(StringPool.getString(34), 1010));
        addItem(game.yesCommand);
    }

    protected final void refreshZoomCombo() {
        // The toggle is expanded only when the current map's record type is 60; otherwise it is
        // collapsed.
        zoomCombo.expanded = (currentMap.getRecordType() == 60);
    }

    // carousel switcher
    public final void start4() {
        // componentNames updates and activates the carousel, the same call toggleCarousel uses to
        // open it.
        if (mapPanel != null) {
            mapPanel.componentNames();
        }
    }

    // carousel switcher
    public final void stop() {
        // The current screen is popped and screen 112 is created and started in its place.
        ScreenManager.popScreen(false);
        game.createScreen(112).onStart();
   }

    /**
     * Called when a menu item is selected.
     *
     * @param e the menu event
     */
    public void onAction(final ActionEvent e) {
        // The superclass gets the event first; once it consumes the event, this method does
        // nothing.
        super.onAction(e);
        if (e.isConsumed()) {
            return;
        }

        switch (e.getCommand().getId()) {
            case 1001:
                // In edit mode the current location opens the weather screen with no extra table;
                // otherwise it opens in the details screen.
                if (SettingsScreen.editMode) {
                    WeatherScreen data = (WeatherScreen) game.createScreen(10100);
                    Place oldMap = game.getCurrentLocation();
                    data.setVehicle(oldMap, (Hashtable) null);
                } else {
                    DetailsScreen sd =
                            (DetailsScreen) game.createScreen(140);
                    sd.setPlace(game.getCurrentLocation());
                }
                break;

            case 1002:
                SmsMessage.handleCommand(game, 1668);
                break;

            case 1003:
                SmsMessage.handleCommand(game, 1669);
                break;

            case 1004:
                SmsMessage.handleCommand(game, 1675);
                break;

            case 1007:
                game.showUpdatePrompt();
                break;

            case 1008:
                game.createScreen(113).onStart();
                break;

            case 1009:
                game.createScreen(132).onStart();
                break;

            case 1010:
                SmsMessage.handleCommand(game, 1673);
                break;

            case 1011:
                toggleCarousel();
                break;

            case 1013:
                game.finishScreens();
                break;

            case 1014:
                showDialog((String) null, (LifecycleListener) null);
                break;

            case 1015:
                // The screen hears the curtain close (stop), which switches to the carousel's map
                // (112); the curtain's end of a transition (setActive) closed nothing.
                getScrollable(true).addListener(this);
                getScrollable(true).close(false);
                break;

            case 1016:
                SmsMessage.handleCommand(game, 1674);
                break;

            case 1017:
                game.createScreen(167).onStart();
                break;

            case 2222: {
                game.locationRepository.selectedPlace = new Place((byte) 11);
                game.startNavigating();
                break;
            }

            default:
                // Unknown ids return without consuming, so a subclass calling super.onAction can
                // still handle them. Every case that breaks falls through to consume.
                return;
        }
        e.consume();
        return;
    }


    /**
     * Called when this screen becomes visible.
     *
     */
    public void onResume() {
        // show curtain
        overlay.setExpanded(true);

        // destinationItemAdded keeps the go-back item (1013) at index 0 at most once. It is added
        // while other screens exist and taken out by setItemCountAt(0) once none remain.
        // DestinationScreen shifts its insert index by this flag.
        if (game.hasScreens() && !destinationItemAdded) {
            // add go-back
            Command2 homeItem = new Command2(StringPool.getString(41), 1013);
            overlay.insertItem(homeItem, 0);
            destinationItemAdded = true;
        } else if (!game.hasScreens() && destinationItemAdded) {
            overlay.setItemCountAt(0);
            destinationItemAdded = false;
        }

        // The curtain is expanded and its go-back item settled before the superclass resumes the
        // screen.
        super.onResume();

        if (getScrollable(false) != null) {
            CustomizationLoader rm = ResourceManager.getInstance().getSettings();

            // The carousel is shown under the same conditions as MapScreen's auto-open. Otherwise
            // the curtain is closed at once and the map, not the hidden curtain menu that
            // Curtain.restore focused, takes the keys.
            if (rm.getBoolean("AUTO_OPEN_CAROUSEL_UPON_LOGIN") && Carousel.firstRun && game.isDownloadEnabled()) {
                getScrollable(false).show();
            } else {
                getScrollable(false).close(true);
                mapComponent.takeFocus();
            }
        }
    }

    /**
     * The curtain is collapsed before the superclass hides the screen, mirroring onResume.
     */
    public void onHide() {
        // hide curtain
        overlay.setExpanded(false);
        
        super.onHide();
    }

    /**
     * Populates the curtain menu.
     *
     */
    protected abstract void buildItemList();

    /**
     * Handles a timer event.
     *
     */
    public boolean onTimer(int state) {
        // Returns false for every state; MapScreen overrides it to schedule and handle its own
        // timer states.
        return false;
    }

    /**
     * Returns true when the key was used here; any other key goes to the superclass.
     */
    public final boolean handleKeyReleased(final int keycode) {
        // space toggles the carousel
        if (keycode == 32) {
            toggleCarousel();
            return true;
        }
        // '0' opens the curtain, closed on resume, and gives its menu the keys; again, it closes it
        // and the map has them back
        if ((keycode == 48 || game.matchesKey((char) keycode, '0')) && getScrollable(false) != null) {
            // The same key opens the curtain when it is hidden and closes it when it is visible.
            if (getScrollable(false).isVisible()) {
                getScrollable(false).close(false);
            } else {
                getScrollable(false).open();
            }
            return true;
        }
        return super.handleKeyReleased(keycode);
    }

    protected final void toggleCarousel() {
        // A highlighted carousel is left. Otherwise any tooltip is removed and the map component
        // is resumed before the carousel is activated.
        if (mapPanel.isHighlighted()) {
            mapPanel.leave(false);
        } else {
            if (hasTooltip()) {
                removeTooltip();
            }
            mapComponent.resume();
            // update/activate
            mapPanel.componentNames();
        }
    }
	
	/**
	 * MapScreen checks this for null before auto-opening the carousel.
	 */
	public final Carousel getCurrentForm() {
	    return mapPanel;
	}
         
    /**
     * Both toggles are created in onRouteClosed; DestinationScreen clears their expanded flag
     * after resetNavigation.
     */
    protected ToggleLabel purchaseButton, destinationButton;

    /**
     * Tracks whether onResume has inserted the go-back item at the top of the curtain.
     */
    protected boolean destinationItemAdded = false;
}
