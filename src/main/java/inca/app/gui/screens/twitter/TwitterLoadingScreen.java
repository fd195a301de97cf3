/*
 * Loading dialog shown while tweets are retrieved: a wait animation sits in the centre with the
 * given message below it, and show starts the animation once the dialog is up.
 */
package inca.app.gui.screens.twitter;

import app.core.Command2;
import app.core.ComponentContainer;
import app.core.Component;
import app.core.layout.FlowLayout;
import app.screen.DialogContainer;
import app.textfield.AnimatedItem;
import app.textfield.WaitSprite;

import inca.app.MainApp;

import app.net.HttpLink;

public final class TwitterLoadingScreen
    extends DialogContainer {
    private AnimatedItem loadingText;

    private WaitSprite centerBox;

    /**
     * Loading screen display when retrieving tweets.
     * @param game MainApp.
     * @param message String.
     */
    public TwitterLoadingScreen(MainApp game, String message) {
        // The dialog starts with no content or commands; body is installed as displayContext
        // instead.
        super( (Component) null, (Command2) null, (Command2) null);
        ComponentContainer body = new ComponentContainer();
        displayContext = body;
        FlowLayout panelLayout = new FlowLayout();
        body.setLayout(panelLayout);
        centerBox = new WaitSprite(0);
        body.addConstrained("Center", centerBox);
        ComponentContainer panel = new ComponentContainer();
        // The second container gets its own layout object rather than sharing the first one's.
        panelLayout = new FlowLayout();
        panel.setLayout(panelLayout);
        loadingText = new AnimatedItem(message);
        loadingText.setAlignment(4);
        loadingText.setAnchor(0);
        HttpLink.loadSelection("TwitterLoadingScreenText", loadingText);
        panel.
            addConstrained("North", loadingText);
        body.addConstrained("South", panel);
        // Timeout value passed as given to DialogContainer.
        setTimeout(900000);
    }

    /**
    * Show the twitter loading screen.
    */
    public final void show() {
        super.show();
        // Started after super.show, so the animation runs only once the dialog is being shown.
        centerBox.start(true);
    }

    public final void hide() {
        super.hide();
    }
}
