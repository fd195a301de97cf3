/*
 * Builds a scrollable, circular screen that shows server-supplied text and two menu commands, then
 * pins focus at both ends of its content. The constructor does all the layout: it styles the body,
 * adds a wrapping text area filled from server parameter 9, adds skin groups, and uses two
 * depth-first searches to find the first and last focusable components. Either command clears the
 * cache and then, if the server supplied both a page address and a command parameter, opens that
 * page. Up and down keys also refresh the search before normal key handling.
 */
package inca.app.gui.screens.purchase;

import app.screen.AppScreen;
import app.config.SkinRenderer;
import app.textfield.TextArea;
import app.core.Command2;
import app.core.Component;
import app.core.ComponentContainer;
import app.core.event.ActionEvent;
import app.core.layout.GridLayout;
import app.map.util.ServerParams;
import app.map.util.StringPool;
import inca.app.MainApp;
import inca.app.settings.AppSettings;
import inca.app.gui.screens.BaseScreen;
import inca.app.handlers.SessionController;
import app.net.HttpLink;

import java.util.Vector;

/**
  * Screen displaying privacy information
  */
public final class PrivacyScreen extends BaseScreen
{
    private SessionController session;

    /**
      * Constructor
      *
      */
    public PrivacyScreen(MainApp application)
    {
        super(application, 110);

        setHeader(createHeaderLabel("Privacy Screen"));

        session = application.getUpdateManager();

        setLayout(new GridLayout(2));

        ComponentContainer screenBody;
        (screenBody = getBodyPanel()).setScrollable(true);
        screenBody.setFocusable(true);
        screenBody.setCircular(true);
        screenBody.setScrollableX(false);
        HttpLink.loadSelection("PrivacyScreen", screenBody);

        //---- create menu -----------------------------------------------------
        Command2 item = new Command2(StringPool.getString(58), 1001);

        setCommand(new Command2(StringPool.getString(59), 1002));
        addItem(item);
        ComponentContainer panel = getBodyPanel();
        Vector lines = new Vector();

        TextArea ta = new TextArea();
        ta.setWrap(true);
        ta.setText(ServerParams.getParam((short) 9));
        panel.addComponent(ta);

        SkinRenderer.addGroups(panel, "Northwind Navigator", "", lines);
        // onComplete returns the first focusable component in depth-first order, already made its
        // own up and down neighbour, and that component becomes the soft label. The result is null
        // when nothing is focusable.
        setSoftLabel(onComplete(panel));

        // Only the side effect is wanted here: the last focusable component becomes its own left
        // and right neighbour, and the returned value is dropped.
        findLastFocusable(panel);
    }

    /**
      * Key handler for input events of this screen
      *
      * @param  keyCode key code
      */
    public final boolean handleKeyPressed(int keyCode)
    {
        // Up and down keys trigger a search refresh first but are still passed on to the base
        // handler below.
        if (keyCode == AppScreen.keyDown || keyCode == AppScreen.keyUp)
        {
            game.refreshSearch();
        }

        return super.handleKeyPressed(keyCode);
    }

    /**
      * Get the first child in the children tree that can be focused on
      *
      * @param  panel panel to start search from
      * @return  Focusable child or null if none is found
      */
    private Component onComplete(ComponentContainer panel)
    {
        // The search is depth-first and runs front to back. A focusable container is returned
        // itself without looking inside it, while a non-focusable one is searched and its first
        // hit ends the loop. For children [label, panel[textArea]] with only textArea focusable,
        // the result is textArea.
        int count = panel.getComponentCount();
        for (int i = 0; i < count; i++)
        {
            Component component;
            if ((component = panel.getComponent(i)).isFocusable())
            {
                component.setFocusUp(component);
                component.setFocusDown(component);
                return component;
            }
            else if (component instanceof ComponentContainer)
            {
                Component result;
                if ((result = onComplete((ComponentContainer)component)) != null)
                {
                    return result;
                }
            }
        }

        return null;
    }

    /**
      * Get the last child in the children tree that can be focused on
      *
      * @param  panel panel to start search from
      * @return Focusable child or null if none is found
      */
    private Component findLastFocusable(ComponentContainer panel)
    {
        int count = panel.getComponentCount();
        // Mirrors onComplete but walks the children back to front, so at every level the last
        // child is searched first.
        for (int i = count - 1; i >= 0; i--)
        {
            Component component;
            if ((component = panel.getComponent(i)).isFocusable())
            {
                component.setFocusLeft(component);
                component.setFocusRight(component);
                return component;
            }
            else if (component instanceof ComponentContainer)
            {
                Component result;
                if ((result = findLastFocusable((ComponentContainer)component)) != null)
                {
                    return result;
                }
            }
        }

        return null;
    }

    /**
      * Handle the screen's menu commands
      *
      * @param e   input action
      */
    public final void onAction(ActionEvent e)
    {
        String url;
        String commandId;
        switch (e.getCommand().getId())
        {
            case 1001:
                // The cache is cleared even when the parameters below are missing and no page
                // opens.
                SessionController.clearCache(AppSettings.showRouteSummary);

                if (ServerParams.hasParam((short) 8) &&
                    ServerParams.hasParam((short) 10))
                {
                    url =
                        ServerParams.getParam((short) 8);
                    commandId = ServerParams.getParam((short) 10);
                    // Parameter 8 gives the address and parameter 10 the command for this first
                    // command; the second command uses 11 instead.
                    game.openPage(url, commandId);
                }
                break;
            case 1002:
                SessionController.clearCache(AppSettings.showRouteSummary);

                if (ServerParams.hasParam((short) 8) &&
                    ServerParams.hasParam((short) 11))
                {
                    url =
                        ServerParams.getParam((short) 8);
                    commandId = ServerParams.getParam((short) 11);
                    game.openPage(url, commandId);
                }
                break;
            default:
                // Unknown commands return before consume, so the event stays unconsumed.
                return;
        }

        e.consume();
    }
}
