/*
 * Runnable that hides the screen overlay and then shows a simple alert holding pooled string 358.
 */
package inca.app.gui.screens.settings;

import app.map.util.StringPool;
import app.screen.Alert;
import app.screen.ScreenManager;

final class AlertTask implements Runnable {
    AlertTask(LanguageScreen screen) {
    }

    @Override
    public final void run() {
        ScreenManager.hideOverlay();
        Alert.createSimple(StringPool.getString(358), false);
    }
}
