/*
 * Runnable that hides the overlay, redraws the language screen from its stored lastResult, and
 * then shows a simple alert with pooled string 358.
 */
package inca.app.gui.screens.settings;

import app.map.util.StringPool;
import app.screen.Alert;
import app.screen.ScreenManager;

final class ScreenRefreshAlertTask implements Runnable {
    private final LanguageScreen screen;

    ScreenRefreshAlertTask(LanguageScreen screen) {
        this.screen = screen;
    }

    @Override
    public final void run() {
        ScreenManager.hideOverlay();
        this.screen.refresh(this.screen.lastResult);
        Alert.createSimple(StringPool.getString(358), false);
    }
}
