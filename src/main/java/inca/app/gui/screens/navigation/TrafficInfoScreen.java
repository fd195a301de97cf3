/*
 * Shows a traffic message for one event type as the body of a screen that carries the help
 * command.
 */
package inca.app.gui.screens.navigation;

import app.core.event.CommandListener2;
import app.screen.AppScreen;
import inca.app.MainApp;
import inca.app.gui.screens.BaseScreen;

public final class TrafficInfoScreen extends BaseScreen implements CommandListener2 {
    private TrafficDialog dialog3;

    public TrafficInfoScreen(MainApp game) {
        super(game, 150);

        setCommand(AppScreen.helpCommand);
    }

    public void showTrafficDialog(byte eventType, String msg) {

        // Each call creates a new dialog with 16 padding on every side and the game's history view
        // as border, then starts the screen.
        dialog3 = new TrafficDialog(eventType, msg);
        dialog3.getStyle().setPadding(16, 16, 16, 16);
        dialog3.getStyle().setBorder(game.getHistoryView());

        setBody(dialog3);
        super.onStart();
    }
}
