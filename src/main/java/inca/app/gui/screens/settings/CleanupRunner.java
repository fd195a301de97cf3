/*
 * Runnable that hides the current overlay through ScreenManager; it ignores the owner passed to
 * its constructor.
 */
package inca.app.gui.screens.settings;

import app.screen.ScreenManager;

final class CleanupRunner implements Runnable {
    CleanupRunner(SettingsOverlay owner) {
    }

    public final void run() {
        ScreenManager.hideOverlay();
    }
}
