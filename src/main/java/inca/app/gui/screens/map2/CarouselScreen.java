/*
 * Map screen created with id 112; it builds its own menu and extends AbstractMapScreen rather than
 * BaseMapScreen. It offers a traffic toggle, created in buildMenu only when both debugMode and
 * soundEnabled are on. The '2' key and command 1005 both switch that toggle and then clear pending
 * work. openSelection centers the map on the stored location only when there is a GPS fix, and
 * otherwise shows a message.
 */
package inca.app.gui.screens.map2;

import app.screen.DialogContainer;
import app.core.Command2;
import app.core.event.ActionEvent;

import app.place.Place;
import app.map.util.ImageLoader;
import app.map.util.StringPool;

import inca.app.MainApp;
import inca.app.gui.screens.AbstractMapScreen;
import inca.app.gui.screens.cells.ToggleLabel;
import inca.app.settings.AppSettings;

public final class CarouselScreen
extends AbstractMapScreen {

    private ToggleLabel carouselButton;

    public CarouselScreen(final MainApp m) {
        super(m, 112);

        captureKeys = true;
        hasTarget = true;
        mapStyle = 11;
        this.floatingTitleMode = true;
        setupScreen();
    }

    public final byte getPriority() {
        // Priority is 12 while rerouting is enabled and -1 otherwise.
        if (AppSettings.reroutingEnabled) {
            return 12;
        } 
        return -1;
    }

    protected final void buildMenu() {
        // The toggle starts from the current traffic setting. When either flag is off,
        // carouselButton stays null.
        if (AppSettings.debugMode && AppSettings.soundEnabled) {
            carouselButton = new ToggleLabel(ImageLoader.loadImage("/i/btn/2.png"), StringPool.getString(13), StringPool.getString(12), AppSettings.trafficEnabled,  1005);
            addItem((Command2) carouselButton);
	    }
    }

    protected final void openSelection() {
        if (game.hasGpsFix()) {
            game.setMapVisible(true);
            game.showLocation(game.getLocationStore(true), (byte) 2);

            game.clearDestinationFlag();
            
            // While navigation is active the state moves on with no place and the method returns
            // at once.
            if (navigationActive) {
                advanceState((Place) null);
                return;
            }
        } else {
            // message
            DialogContainer.createSimple(StringPool.getString(185), false);
        }
    }


    public final void onResume() {
        // The map animation starts before the superclass resumes the screen.
        mapComponent.startAnimation();
        super.onResume();
    }

    protected final void onRouteClosed() {
        initButtons();
    }

    public final boolean handleKeyReleased(final int keycode) {
        // These are the same flags buildMenu checks, so carouselButton exists whenever this branch
        // runs. The key is also ignored while the map component is not idle.
        if (AppSettings.debugMode && AppSettings.soundEnabled && mapComponent.isIdle()) {
            if (keycode == 50 || game.matchesKey((char) keycode, '2')) {
                toggleTraffic(carouselButton);
                clearPending();
                return true;
            }
        }
        return super.handleKeyReleased(keycode);
    }

    public final void onAction(final ActionEvent e) {
        super.onAction(e);
        if (e.isConsumed()) {
            return;
        }

        // Only id 1005 is consumed here; any other id goes on unconsumed.
        switch (e.getCommand().getId()) {
            case 1005:
                toggleTraffic(carouselButton);
                clearPending();
                // consume event
                e.consume();
                return;
        }
    }
}
