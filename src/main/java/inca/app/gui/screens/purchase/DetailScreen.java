/*
 * Shows a session's email text in a body text area, with commands that act on that session. The
 * constructor only builds the panel. buildScreen must run next to store the session, set the
 * header and commands, and start the screen, because onAction sends command ids 1001 and 1002 to
 * that stored session.
 */
package inca.app.gui.screens.purchase;

import app.textfield.TextArea;
import app.core.Command2;
import app.core.ComponentContainer;
import app.core.event.ActionEvent;
import app.core.layout.GridLayout;
import inca.app.MainApp;
import inca.app.gui.screens.BaseScreen;
import inca.app.gui.screens.settings.PreferencesScreen;
import inca.app.handlers.SessionController;

/**
  * Screen showing session information text with its commands
  */
public final class DetailScreen extends BaseScreen
{
    private TextArea infoPanel;

    /**
     * Set by buildScreen and null until then; onAction relies on it.
     */
    private SessionController session;

    /**
      * Constructor
      *
      */
    public DetailScreen(MainApp application)
    {
        super(application, 127);

        setLayout(new GridLayout(2));

        ComponentContainer bodyPanel = getBodyPanel();

        infoPanel = new TextArea();
        infoPanel.setPadding(5);
        infoPanel.setEditable(true);
        infoPanel.setEnabled(false);
        bodyPanel.addComponent(infoPanel);
    }

    /**
      * Build screen
      *
      */
    public final void buildScreen(SessionController sc)
    {
        session = sc;

        setHeader(createHeaderLabel(session.redirectUrl));

        Command2 cmdRetry =
            new Command2(session.password, 1001);
        addItem(cmdRetry);
        // A second command with id 1002 is added only when nextStep is 1 or 3; for any other value
        // only the retry command is offered.
        if (session.nextStep == 1 ||
            session.nextStep == 3)
        {
            Command2 cmdRename =
                new Command2(session.deviceId, 1002);
            setCommand(cmdRename);
        }

        // The same object is both the menu item and the title command, so both raise id 1001.
        setTitleCommand(cmdRetry);

        infoPanel.setText(sc.email);

        super.onStart();
    }

    public final void onAction(ActionEvent e)
    {
        super.onAction(e);
        // If the base screen already consumed the event, the session is left untouched.
        if (e.isConsumed())
        {
            return;
        }

        PreferencesScreen loadingScreen;

        switch (e.getCommand().getId())
        {
            case 1001:
                session.retryStart(true);
                e.consume();
                break;
            case 1002:
                session.stop();
                e.consume();
                break;
            case 1003:
                loadingScreen =
                    (PreferencesScreen)game.createScreen(113);
                loadingScreen.onStart();
                e.consume();
                break;
        }
    }
}
