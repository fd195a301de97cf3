/*
 * A map screen with a fixed command menu and a carousel layer laid over the map. The constructor
 * sets the panel's style, direction and mode, builds the menu in initButtons and installs the
 * carousel as the scrollable part. onAction lets the base class handle each command first and then
 * handles only the ids this class created. Keys 32 and '0' lead to this class's navigation reset
 * and to the subclass's openSelection. onBack keeps the GPS toggle in line with the fix and the
 * search state, and onHide and onResume tell the game whether the map is shown.
 */
package inca.app.gui.screens;

import app.core.Command2;
import app.core.event.ActionEvent;

import app.screen.AppScreen;
import app.screen.ScreenManager;
import app.ui.carousel.Carousel;

import app.data.PositionFix;
import app.place.Place;
import app.core2.SmsMessage;
import app.map.util.ImageLoader;
import app.map.util.StringPool;

import inca.app.MainApp;
import inca.app.gui.map.MapAction;
import inca.app.gui.screens.cells.ToggleLabel;
import inca.app.gui.screens.map2.DestinationScreen;
import inca.app.resource.ResourceManager;

public abstract class AbstractMapScreen
        extends BaseMapScreen {
    private Command2 menuButton;
    private Command2 backButton;
    private ToggleLabel toggleButton;
    private Carousel mapLayer;

    public AbstractMapScreen(MainApp game, int screenId) {
        super(game, 112);
        // Built before initButtons runs, because initButtons installs it as the title command;
        // without it the title command would be null.
        menuButton = new Command2(StringPool.getString(23), 1008);
        // The base onResume passes this value to mapComponent.saveState.
        mapStyle = 11;
        // Replaces the direction 1 that the base constructor set.
        mapComponent.setDirection((byte) 2, false);

        mapComponent.mode = 2;
        initButtons();

        mapLayer = new Carousel("map", ResourceManager.getInstance().getUiResource().getEntries("map"), this, game, game.updateChecker);
        setScrollable(mapLayer);
        setEnabled(false);
        setBackgroundColor(0xB2000000);
    }

    protected final void initButtons() {
        // When this setting is on, command 2557 comes first in the menu; onAction answers it by
        // updating the map panel.
        if (ResourceManager.getInstance().getSettings().getBoolean("USE_SELECT_LOCATION_FROM_MAP_MENU_COMMAND")) {
            addItem(new Command2(StringPool.getString(92), 2557));
        }
        String title = StringPool.getString(10);
        backButton = new Command2(title, 1002);
        setCommand(backButton);
        setTitleCommand(menuButton);
        addCommand(new Command2("", ImageLoader.loadImage("/i/general/curtain_icon.png"), -1000));
        toggleButton = new ToggleLabel(ImageLoader.loadImage("/i/btn/0.png"), StringPool.getString(0x1f), null, game.hasGpsFix(), 1003);
        addItem((Command2) toggleButton);
        addItem(backButton);
        addItem(new Command2(StringPool.getString(9), 1001));
        addItem(new Command2(StringPool.getString(11), ImageLoader.loadImage("/i/btn/btn_zoom_combo.png"), 2558));
        addItem(new Command2(StringPool.getString(43), 1006));
        // The subclass hook runs between the 1006 item and the first spacer, so its entries are
        // added at that point in the sequence.
        buildMenu();
        addItem(AppScreen.spaceCommand);
        addItem(new Command2(StringPool.getString(18), 2553));
        addItem(new Command2(StringPool.getString(20), 2554));
        addItem(AppScreen.spaceCommand);
        addItem(new Command2(StringPool.getString(19), 2555));
        addItem(game.yesCommand);
    }

    protected abstract void buildMenu();

    protected abstract void openSelection();

    /**
     * Runs only after super.onAction has had the event, and acts only if the base left it
     * unconsumed.
     */
    public void onAction(ActionEvent evt) {
        super.onAction(evt);
        if (!evt.isConsumed()) {
            switch (evt.getCommand().getId()) {
                case 2557:
                    mapComponent.update();
                    break;
                case 1003:
                    openSelection();
                    break;
                case 1006:
                    SmsMessage.handleCommand(game, 1674);
                    break;
                case 1002:
                    resetNavigation();
                    break;
                case 1001:
                    showDialog(null, null);
                    break;
                case 1008:
                    // getCursorLocation must not return null here, because the place is
                    // dereferenced for its zoom level. The same place is then removed from the
                    // repository when the repository is loaded.
                    ScreenManager.popAll();
                    Place place = game.getCursorLocation(true);
                    game.runMapAction(new MapAction(place, place.getZoomLevel(), (byte) 1));
                    // Once the repository is loaded, the place is removed and screen 116 shows
                    // message 12; before that, screen 101 is started.
                    if (game.locationRepository.loaded) {
                        game.locationRepository.remove(place);
                        ((DestinationScreen) game.createScreen(116)).showMessage(12);
                    } else {
                        game.createScreen(101).onStart();
                    }
                    break;
                default:
                    // Returning here leaves unknown ids unconsumed, so other handlers still see
                    // them.
                    return;
            }
            evt.consume();
        }
    }

    public boolean handleKeyReleased(int keyCode) {
        // This calls this class's own private resetNavigation, which handles the carousel, not the
        // base class's private method of the same name, which resets the search.
        if (keyCode == 32) {
            resetNavigation();
            return true;
        }
        if (mapComponent.isActive()) {
            // The '0' key counts by raw code 48 or through the game's key mapping, and only while
            // the map panel is active.
            if ((keyCode == 48) || (game.matchesKey((char) keyCode, '0'))) {
                openSelection();
                return true;
            }
        }
        return super.handleKeyReleased(keyCode);
    }

    public final void onBack() {
        super.onBack();
        // This uses getFix, where the base onBack uses getFixOrDemo, so the toggle is expanded
        // only for a fix from getFix while the search state is 1.
        PositionFix fix = game.gpsReceiver.getFix(30000);
        toggleButton.expanded
                = (fix != null) && (game.getSearchState() == 1);
    }

    /**
     * A close requested by showDialog keeps the map visible and skips the base teardown, so
     * listeners stay registered; otherwise the map is marked hidden before the base removes them.
     */
    public final void onHide() {
        if (pendingClose) {
            pendingClose = false;
            onLayout();
            if (getNotification() != null) {
                clearNotifications();
            }
        } else {
            game.setMapVisible(false);
            super.onHide();
        }
    }

    public void onResume() {
        super.onResume();
        // Runs after super.onResume, so it replaces the MapPaddingTop viewport the base just set
        // with a zero one.
        mapComponent.setViewport(0, 0, 0, 0);
        game.setMapVisible(true);
    }

    /**
     * If the carousel is ready it is left; otherwise any tooltip goes, the map panel resumes and
     * the carousel's componentNames is called.
     */
    private void resetNavigation() {
        if (mapLayer.isReady()) {
            mapLayer.leave(false);
        } else {
            if (hasTooltip()) {
                removeTooltip();
            }
            mapComponent.resume();
            mapLayer.componentNames();
        }
    }
}
