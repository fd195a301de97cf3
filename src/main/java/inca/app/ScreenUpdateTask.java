package inca.app;

import inca.app.gui.screens.settings.LanguageScreen;

/**
 * Main application screen update handler.
 */
final class ScreenUpdateTask implements Runnable {

    ScreenUpdateTask(MainApp app) {
        this.owner = app;
    }

    public void run() {
        // The cast relies on ScreenLoader creating LanguageScreen for id 111.
        LanguageScreen ls = (LanguageScreen) owner.createScreen(111);
        ls.setFromStartup(false);
    }
    
    private final MainApp owner;
}
