package inca.app.gui.screens.details;

import app.core.Command2;
import app.core.Component;
import app.core.ComponentContainer;
import app.core.event.ActionEvent;
import app.core.event.CommandListener2;
import app.map.util.HyphenCache;
import app.map.util.StringPool;
import app.place.Place;
import app.screen.AppScreen;
import app.screen.MainMenu;
import app.ui.component.ContainerComponent;
import inca.app.MainApp;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * A screen whose body ComponentBuilder builds from a details template (a binary
 * ContainerComponent) over the attributes of a place. The builder hands back the enabled actions
 * (menu items), the components placed on the screen (the header) and the first focusable
 * component (mainItem).
 */
public abstract class BaseDetailsScreen extends MainMenu implements BuilderListener, CommandListener2
{
    public MainApp game;

    /** The place whose details are shown; the builder reads it through getContext. */
    protected Place place;

    /** The values the template's "@key" references and conditions are read from. */
    protected Hashtable attributes;

    /** The first focusable component of the built body. */
    protected Component mainItem;

    /** The screen the details were opened from. */
    protected AppScreen parentScreen;

    private final ComponentBuilder builder = new ComponentBuilder();

    /** Enabled actions from the template, added to the menu by buildItemList. */
    private final Vector menuItems = new Vector();

    protected BaseDetailsScreen(MainApp game, int id, AppScreen parentScreen)
    {
        super(id);
        this.game = game;
        this.parentScreen = parentScreen;
    }

    /**
     * Reads a template from the jar; a missing file gives an empty template.
     */
    public static ContainerComponent loadDetailsFile(String name)
    {
        ContainerComponent template = new ContainerComponent();
        InputStream in = HyphenCache.openStream(name);
        if (in != null)
        {
            try
            {
                template.readFrom(new DataInputStream(in));
            }
            finally
            {
                try
                {
                    in.close();
                }
                catch (IOException e)
                {
                    // nothing more to release
                }
            }
        }
        return template;
    }

    public static Hashtable copyHashtable(Hashtable table)
    {
        Hashtable copy = new Hashtable();
        if (table != null)
        {
            Enumeration keys = table.keys();
            while (keys.hasMoreElements())
            {
                Object key = keys.nextElement();
                copy.put(key, table.get(key));
            }
        }
        return copy;
    }

    /**
     * Builds the template over the attributes and makes it the body.
     */
    public void showDetails(ContainerComponent template)
    {
        menuItems.removeAllElements();
        mainItem = null;
        ComponentContainer body = builder.buildComponent(template, attributes, this, false);
        if (body != null)
        {
            setBody(body);
        }
    }

    /**
     * Focuses the first focusable component; the caller shows the screen (onResume runs it too).
     */
    public void finishLayout()
    {
        if (mainItem != null)
        {
            mainItem.takeFocus();
        }
    }

    /**
     * The menu: the template's enabled actions.
     */
    protected void buildItemList()
    {
        for (int i = 0; i < menuItems.size(); i++)
        {
            addItem((Command2) menuItems.elementAt(i));
        }
    }

    public void addMenuItem(Command2 cmd, boolean isVisible)
    {
        if (isVisible)
        {
            menuItems.addElement(cmd);
        }
    }

    public void addToScreen(Component comp)
    {
        setHeader(comp);
    }

    public CommandListener2 getCommandListener()
    {
        return this;
    }

    /**
     * The template actions ScreenFactory builds as ScreenEvents: 13445 (call) dials the number,
     * 13446 (url) opens the url.
     */
    public void onAction(ActionEvent event)
    {
        Command2 cmd = event.getCommand();
        if (cmd instanceof ScreenEvent)
        {
            ScreenEvent evt = (ScreenEvent) cmd;
            switch (cmd.getType())
            {
            case 13445:
                game.platform.dial((String) evt.payload, StringPool.getString(362));
                event.consume();
                return;
            case 13446:
                game.platform.openUrl((String) evt.payload, StringPool.getString(362));
                event.consume();
                return;
            case 23:
                // clientExternal: the client's own actions, "<type>;post", "<type>;reply" and
                // "<type>;moretweets" (Twitter), with the action's place.
                new inca.app.gui.screens.twitter.TwitterDetailScreen().handle((String) evt.payload, evt.place, this);
                event.consume();
                return;
            }
        }
        super.onAction(event);
    }
}
