package inca.app;

import inca.app.gui.screens.options.SettingsListScreen;

/**
 * Main application screen update handler.
 */
final class ScreenUpdateTask implements Runnable {

    ScreenUpdateTask(MainApp app) {
        this.owner = app;
    }

    public void run() {
        // The cast relies on ScreenLoader creating SettingsListScreen for id 111.
        SettingsListScreen ls = (SettingsListScreen) owner.createScreen(111);
        ls.setFromStartup(false);
    }
    
    private final MainApp owner;
}
