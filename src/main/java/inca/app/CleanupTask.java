/*
 * Runnable cleanup step that only hides the screen overlay through ScreenManager.
 */
package inca.app;

import app.screen.ScreenManager;

/**
 * Main application cleanup task.
 */
final class CleanupTask implements Runnable {

    CleanupTask(MainApp app) {
    }

    public void run() {
        ScreenManager.hideOverlay();
    }

    
}
