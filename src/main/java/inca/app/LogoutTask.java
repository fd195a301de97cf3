package inca.app;

import app.map.util.StringPool;
import app.screen.DialogContainer;
import app.screen.ScreenManager;

/**
 * Main application logout task: hides the overlay and shows a simple dialog.
 */
final class LogoutTask implements Runnable {

    LogoutTask(MainApp app) {
    }

    /**
     * The dialog text is string 328; the app argument is not kept.
     */
    public void run() {
        ScreenManager.hideOverlay();
        DialogContainer.createSimple(StringPool.getString(328), false);
    }
}
