/*
 * Runnable that hides the screen overlay and then asks the alert passed at construction to refresh
 * itself through onRefresh.
 */
package inca.app.gui.screens.settings;

import app.screen.Alert;
import app.screen.ScreenManager;

final class ServiceDisconnectTask implements Runnable {
    private final Alert service;

    ServiceDisconnectTask(LanguageScreen screen, Alert service) {
        this.service = service;
    }

    @Override
    public final void run() {
        ScreenManager.hideOverlay();
        this.service.onRefresh();
    }
}
