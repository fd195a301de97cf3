/*
 * Command bound to one Place that acts on it according to actionType when fired. Type 2 opens
 * details screen 140, 4 removes the place from the repository, 5 moves the map to a copy and hands
 * it to the active overlay or shows it as destination, and 6 with a PacketData extra opens screen
 * 135 or pops a screen. Types 1 and 3, and 6 without such an extra, share the tail that runs the
 * map action, selects the place and shows destination screen 116; any other type only consumes the
 * event.
 */
package inca.app.gui.screens.cells;

import app.screen.ScreenManager;
import app.core.Command2;
import app.core.event.ActionEvent;

import app.place.Place;
import inca.app.MainApp;
import inca.app.gui.map.MapAction;
import inca.app.gui.screens.details.DetailsScreen;
import inca.app.gui.screens.map2.DestinationScreen;
import inca.app.settings.ItemStore;
import inca.protocol.PacketData;

public final class ItemActionHandler extends Command2 {
    public Place place;
    private MainApp app;
    private byte actionType;
    private Object extra = null;

    public ItemActionHandler(String name, int id, MainApp app, Place place, byte actionType) {
        this(name, id, app, place, actionType, null);
    }

    public ItemActionHandler(String name, int id, MainApp app, Place place, byte actionType, Object extra) {
        super(name, id);
        this.place = place;
        this.app = app;
        this.actionType = actionType;
        this.extra = extra;
    }

    public void onAction(ActionEvent event) {
        // Consumed first, so every path, including types that do nothing else, leaves the event
        // consumed.
        event.consume();

        switch (actionType) {
            case 1:
            case 3:
                break;
            case 2:
                ((DetailsScreen) app.createScreen(140)).showDetails(place);
                return;
            // Falls into default's return, so removal is the whole action.
            case 4:
                app.locationRepository.remove(place);
            default:
                return;
            case 5: {
                // Everything below uses the result of place.copy(), not place itself.
                final Place copy = place.copy();
                app.screenCount = app.getZoomLevel();
                app.screenStackActive = true;
                app.runMapAction(new MapAction(copy, copy.getZoomLevel(), (byte) 1));

                if (app.getActiveOverlay() == null) {
                    ScreenManager.popAll();
                    app.locationRepository.select(copy, true);
                    final int icon = ItemStore.iconIndexFor(copy);
                    ((DestinationScreen) app.createScreen(116)).showMessage(icon);
                    return;
                }

                // Reached only with an overlay present: copies not yet synced are added to recent
                // destinations before the overlay receives the copy.
                if (!copy.synced) {
                    app.addRecentDestination(copy);
                }

                app.getActiveOverlay().onComplete(copy);
                return;
            }
            case 6:
                if (extra != null && extra instanceof PacketData) {
                    final PacketData packet;
                    // More than one sub-entry opens the ad screen for this place; otherwise the
                    // action ends with ScreenManager.popScreen(true).
                    if ((packet = (PacketData) extra).subCount > 1) {
                        final PacketData selected = packet.copyWith(place);
                        ((LocationAdScreen) app.createScreen(135)).showAdvert(selected);
                        return;
                    }
                    ScreenManager.popScreen(true);
                    return;
                }
                // A type 6 without a PacketData extra ends up in the same tail as types 1 and 3.
                break;
        }

        app.runMapAction(new MapAction(place, place.getZoomLevel(), (byte) 1));
        // Only type 3 applies item 64 to the place, after the map action and before the screen
        // stack is cleared.
        if (actionType == 3) {
            app.locationRepository.applyItem(place, (byte) 64);
        }
        ScreenManager.popAll();
        app.locationRepository.select(place, true);
        final int icon = ItemStore.iconIndexFor(place);
        ((DestinationScreen) app.createScreen(116)).showMessage(icon);
    }
}
