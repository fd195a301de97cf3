/*
 * Shows a selected place as the destination and offers commands that start a route to it. The
 * constructor runs resetNavigation, which fills the shared menu and then this class's curtain.
 * buildItemList adds the exit item (1022) only when there is a GPS fix, and onBack adds or removes
 * it when the fix state has changed. onResume makes the repository's selected place the
 * destination and saves it. onAction maps three ids to navigation types before starting
 * navigation, and shows any message that comes back.
 */
package inca.app.gui.screens.map2;

import app.screen.DialogContainer;
import app.screen.ScreenManager;
import app.core.Command2;
import app.core.event.ActionEvent;
import app.core.list.RouteList;

import app.place.Place;
import app.map.util.StringPool;

import inca.app.MainApp;
import inca.app.gui.screens.route.RouteWaitScreen;
import inca.app.resource.ResourceManager;

public final class DestinationScreen
extends BaseMapScreen {

   /**
    * Records whether curtainItem is in the curtain, so onBack acts only when the GPS fix state
    * differs from it.
    */
   private boolean curtainShown;

    private Command2 curtainItem = new Command2(StringPool.getString(31),
    		1022);

	public DestinationScreen(final MainApp m) {
	    super(m, 116);

	    new Command2(StringPool.getString(28), 1018);

        captureKeys = true;
        tileMode = 0;
        resetNavigation();
        destinationButton.expanded = false;
        purchaseButton.expanded = false;
        mapStyle = 12;
        // Index 1 is selected when there is no go-back item and index 2 when other screens exist,
        // because onResume puts that item at index 0.
        overlay.setSelectedIndex(1 + (game.hasScreens() ? 1: 0));
    }

	/**
	 * Starts the screen with the given map style.
	 *
	 * @param style the map style
	 */
    public final void showMessage(int style) {
        // The style is set before super.onStart so that the start uses it.
        mapStyle = style;
        super.onStart();
    }

    protected final void buildItemList() {
        ResourceManager.getInstance().getSettings().getInt("DESTINATION_CURTAIN_ORDER");
        overlay.addItem(new Command2(StringPool.getString(30), 1005));
        overlay.addItem(new Command2(StringPool.getString(9), 1014));
        overlay.addItem(new Command2(StringPool.getString(68), 1015));
        overlay.addItem(new Command2(StringPool.getString(43), 1016));
        curtainShown = false;
        if (game.hasGpsFix()) {
            curtainShown = true;
            overlay.addItem(curtainItem);
        }
    }

    public final void onBack() {
        super.onBack();
        boolean hasGps = game.hasGpsFix();
        // update curtain
        if (hasGps != curtainShown) {
            curtainShown = hasGps;
            if (hasGps) {
                // The exit item goes back at index 5, or at index 6 when the go-back item sits at
                // the top.
                overlay.insertItem(curtainItem, 5 + (destinationItemAdded ? 1 : 0));
                return;
            }
            // With no fix, the model is searched for curtainItem and the count is set from the
            // index before it.
            RouteList items = overlay.getModel();
            int count = items.getSize();
            for (int i = 0; i < count; i++) {
                if (items.getItem(i).equals(curtainItem)) {
                    overlay.setItemCountAt(i - 1);
                    return;
                }
            }
        }
    }

    public final void onAction(final ActionEvent e) {
        super.onAction(e);
        if (e.isConsumed()) {
            return;
        }

        String tempMessage = null;
        switch (e.getCommand().getId()) {
            // Opens the route wait screen (141) without starting navigation.
            case 1005:
                ((RouteWaitScreen) game.createScreen(141)).onStart();
                break;

            case 1006:
                // Ids 1006, 1018 and 1019 select navigation types 12, 10 and 11. The string that
                // startNavigating returns is shown as a dialog after the event is consumed.
                game.navigationType = 12;
                tempMessage = game.startNavigating();
                break;

            case 1018:
                game.navigationType = 10;
                tempMessage = game.startNavigating();
                break;

            case 1019:
                game.navigationType = 11;
                tempMessage = game.startNavigating();
                break;

            case 1022:
                // exit to location display
                ScreenManager.popAll();
                game.createScreen(101).onStart();
                game.clearDestinationFlag();
                break;

            default:
                return;
        }

        e.consume();
        if (tempMessage != null) {
            DialogContainer.createSimple(tempMessage, false);
        }
    }


    public final void onResume() {
        // The selected place is used only when no place is set yet; it must not be null, because
        // currentMap.synced is read below.
        if (currentMap == null) {
            currentMap = game.locationRepository.selectedPlace;
        }
        super.onResume();
        // An unsynced place (a point of the map no place was focused on) is selected again; either
        // way the place shown is the destination that the screen's route commands start to. The
        // repository is committed in both cases.
        if (!currentMap.synced) {
            game.locationRepository.select(currentMap, true);
        }
        game.locationRepository.setDestination(currentMap);
        game.locationRepository.save();
    }

    public final void onAdd(final Place message) {
        // The target is shown every time, but the destination is updated only for a synced place.
        showTarget(currentMap);
        if (currentMap.synced) {
            game.locationRepository.setDestination(currentMap);
        }
        super.onAdd(message);
    }

}
