/*
 * Shows route options for a selected place on the map with a command bar and a short action list,
 * and passes each chosen action to other screens or to the location repository. onResume takes the
 * game's current location as selectedRoute and registers this screen as the lifecycle listener,
 * and onHide clears the current location again. The lifecycle callbacks bring the screen with id
 * 138 back to the top, either by popping to it or by creating and starting a new one; flush also
 * returns to the map. saveDisabled, set by resetNavigation, hides action 1004 and makes
 * returnToMap pop only this screen.
 */
package inca.app.gui.screens.navigation;

import app.core.Command2;
import app.core.event.ActionEvent;
import app.map.util.ImageLoader;
import app.map.util.StringPool;
import app.curtain.CurtainMenu;
import app.core2.SmsMessage;
import app.place.Place;
import app.screen.AppScreen;
import app.screen.DialogContainer;
import app.screen.ScreenManager;
import inca.app.MainApp;
import inca.app.gui.map.MapAction;
import inca.app.gui.map.MapCanvas;
import inca.app.gui.map.PinMarker;
import inca.app.gui.screens.BaseMapScreen;
import inca.app.gui.screens.details.DetailsScreen;
import inca.app.listener.LifecycleListener;

public final class RouteOptionsScreen extends BaseMapScreen implements LifecycleListener {
    private Place selectedRoute;

    private boolean saveDisabled = false;

    private int[] viewBounds = new int[2];

    public RouteOptionsScreen(MainApp game) {
        super(game, 138, (byte) 0);

        captureKeys = true;

        mapComponent.setDirection((byte) 1, false);
        mapComponent.mode = (byte) 1;

        setCaption(StringPool.getString(8));

        mapStyle = ((game.navigationType == 11) || (game.navigationType == 15) || (game.navigationType == 17)) ? 41 : 34;
        floatingTitleMode = true;
    }

    /**
     * Fills the command bar; onDestroy calls it before building the action list.
     */
    protected void onRouteClosed() {
        super.onRouteClosed();

        setCommand(AppScreen.helpCommand);
        addItem(new Command2(StringPool.getString(42), 1007));
        addItem(new Command2(StringPool.getString(64), 1008));
        addItem(new Command2(StringPool.getString(11), ImageLoader.loadImage("/i/btn/btn_zoom_combo.png"), 2558));
        addItem(new Command2(StringPool.getString(37), 1001));
        addItem(new Command2(StringPool.getString(40), 1006));
        addItem(AppScreen.spaceCommand);
        addItem(new Command2(StringPool.getString(18), 2553));
        addItem(new Command2(StringPool.getString(20), 2554));
        addItem(AppScreen.spaceCommand);
        addItem(new Command2(StringPool.getString(19), 2555));
        addItem(game.yesCommand);
    }

    /**
     * Builds the action list as 1003, then 1004 only while saveDisabled is false, then 1005.
     * resetNavigation must run before this to leave out 1004.
     */
    public void onDestroy() {
        onRouteClosed();

        overlay = new CurtainMenu(this);
        overlay.addItem(new Command2(StringPool.getString(82), 1003));

        if(saveDisabled == false)
            overlay.addItem(new Command2(StringPool.getString(65), 1004));

        overlay.addItem(new Command2(StringPool.getString(68), 1005));

        getScrollable(true).setContent(overlay);
    }

    public void resetNavigation() {
        saveDisabled = true;
    }

    public void onAction(ActionEvent event) {
        super.onAction(event);

        if(event.isConsumed())
            return;

        switch(event.getCommand().getId()) {
            case 1004:
                PedestrianScreen pedestrianScreen;

                // Selects the repository's current entry and shows the location store on the map
                // before popping back to screen 130, or to 129 when that pop fails.
                game.locationRepository.select(game.locationRepository.current, true);
                game.showMapAction(new MapAction(game.getLocationStore(true)), true);

                if(ScreenManager.popToScreen(130, false)) {
                    // After a successful pop, the top screen is cast to PedestrianScreen.
                    pedestrianScreen = (PedestrianScreen)ScreenManager.peekScreen();
                    pedestrianScreen.requestDashboard();

                    ScreenManager.showTopScreen();
                }
                else {
                    ScreenManager.popToScreen(129, true);
                }

                break;

            case 1005:
                returnToMap();

                break;

            case 1007:
                ((DetailsScreen)game.createScreen(140)).setPlace(selectedRoute);

                break;

            case 1006:
                SmsMessage.handleCommand(game, 1669);

                break;

            case 1003:
                // The stack is cleared and screen 101 is pushed before the place is removed and
                // navigation is started.
                ScreenManager.popAll();
                ScreenManager.pushScreen(game.createScreen(101));

                game.locationRepository.remove(selectedRoute);

                // The repository is saved only for navigation types 10 and 11.
                if((game.navigationType == 10) || (game.navigationType == 11)) {
                    game.locationRepository.save();
                }

                String message;

                // A non-null message stops navigation, empties lastMessage and is shown in a
                // dialog; a null result sets gpsAvailable instead.
                if((message = game.startNavigating()) != null) {
                    game.stopNavigation(true);
                    game.lastMessage = "";

                    DialogContainer.createSimple(message, false);
                }
                else {
                    game.gpsAvailable = true;
                }

                break;

            case 1008:
                game.locationRepository.select(game.locationRepository.current, true);
                game.showRoutePrompt(true);

                break;

            case 1001:
                SmsMessage.handleCommand(game, 1668);

                break;

            default:
                return;
        }

        event.consume();
    }

    /**
     * Selects the current entry, then leaves in one of three ways depending on saveDisabled and on
     * whether popping to screen 130 succeeds.
     */
    private void returnToMap() {
        game.locationRepository.select(game.locationRepository.current, true);

        if(saveDisabled) {
            ScreenManager.popScreen(true);
        }
        else if(ScreenManager.popToScreen(130, false)) {
            PedestrianScreen pedestrianScreen = (PedestrianScreen)ScreenManager.peekScreen();
            pedestrianScreen.resetNavigation();

            ScreenManager.showTopScreen();
        }
        else {
            // When popping to 130 fails, it pops to 129 and starts a new MapScreen with its
            // keyboard locked.
            ScreenManager.popToScreen(129, false);

            MapScreen mapScreen = (MapScreen)game.createScreen(124);

            mapScreen.keyboardLocked = true;

            mapScreen.onStart();
        }
    }

    public void onResume() {
        super.onResume();
        MapCanvas.forceDraw = true;

        getScrollable(true).reset();

        // A current location must be set when this screen resumes, since its synced flag is read
        // without a null check; only a synced place is shown as the target.
        selectedRoute = game.getCurrentLocation();

        game.locationRepository.select(selectedRoute, true, false);
        game.setCurrentLocation(selectedRoute);
        game.setLifecycleListener(this);

        if(selectedRoute.synced)
            showTarget(selectedRoute);
    }

    public void onHide() {
        // Undoes onResume by stopping forced map drawing and clearing the current location.
        MapCanvas.forceDraw = false;

        game.setCurrentLocation(null);

        super.onHide();
    }

    public void onPause() {
        game.setLifecycleListener(this);

        super.onPause();
    }

    public void onComplete(Place result) {
        game.setLifecycleListener(this);

        // Brings screen 138 back to the top, creating and starting one when popping to it fails.
        if(ScreenManager.popToScreen(138, true) == false)
            game.createScreen(138).onStart();
    }

    public void onClose(Place result) {
        if(ScreenManager.popToScreen(138, true) == false)
            game.createScreen(138).onStart();

        pendingClose = true;
    }

    public void flush() {
        game.setLifecycleListener(this);

        if(ScreenManager.popToScreen(138, true) == false)
            game.createScreen(138).onStart();

        returnToMap();
    }

    public void onAdd(Place result) {
        // A result is shown only when its class name matches selectedRoute's; a null result is
        // ignored.
        if((result != null) && (selectedRoute.getClassName().equals(result.getClassName()))) {
            showTarget(result);
        }
    }

    public void onBack() {
        // During active navigation, the map cursor and viewBounds are passed to PinMarker.locate
        // before the normal back handling.
        if(game.isNavigationActive())
            PinMarker.locate(game, mapComponent.getCursor(), viewBounds);

        super.onBack();
    }
}
