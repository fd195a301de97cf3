/*
 * Runnable that hides the overlay and redraws the language screen from its stored lastResult,
 * without showing any alert.
 */
package inca.app.gui.screens.settings;

import app.screen.ScreenManager;

final class ScreenRefreshTask implements Runnable {
    private final LanguageScreen screen;

    ScreenRefreshTask(LanguageScreen screen) {
        this.screen = screen;
    }

    @Override
    public final void run() {
        ScreenManager.hideOverlay();
        this.screen.refresh(this.screen.lastResult);
    }
}
