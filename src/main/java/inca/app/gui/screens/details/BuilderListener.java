package inca.app.gui.screens.details;

import app.core.Border;
import app.core.Command2;
import app.core.Component;
import app.core.ImageComponent;
import app.core.event.CommandListener2;
import app.place.Place;

/**
 * Receives what ComponentBuilder produces: menu commands, named images and fields, and components
 * placed on the screen rather than in the built tree.
 */
public interface BuilderListener {

    public Place getContext();

    public Border getMapView();

    public Component wrapComponent(Component component);

    public CommandListener2 getCommandListener();

    public void addNamedImage(ImageComponent img, String module);

    /**
     * Registers an editable component under the given name.
     */
    public void addNamedComponent(Component comp, String instanceName);

    /**
     * Enabled actions arrive here instead of being added to the layout.
     */
    public void addMenuItem(Command2 cmd, boolean isVisible);

    public void addToScreen(Component comp);

    public void addImage(ImageComponent img);

    /**
     * Called once with the first focusable component added to the screen.
     */
    public void setRootComponent(Component comp);
}
