/*
 * Pop-up screen that keeps the application it belongs to and uses that application's platform as
 * its layout root.
 */
package inca.app.gui.screens;

import app.core2.Config;
import app.screen.AppScreen;
import app.screen.PopUpScreen;

import inca.app.MainApp;

/**
 * Pop-up screen belonging to the application.
 */
public class ProductScreen extends PopUpScreen {
    public MainApp app;

    public ProductScreen(MainApp app, int id, AppScreen hold) {
        super(id, hold);
        this.app = app;
    }
        
    protected Config createLayoutRoot() {
        if (app != null)
            return app.platform;
                
        // With no application given, the layout root is null instead of an exception.
        return null;
    }

}
