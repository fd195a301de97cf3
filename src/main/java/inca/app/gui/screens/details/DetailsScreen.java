package inca.app.gui.screens.details;

import app.core.Border;
import app.core.Component;
import app.core.ImageComponent;
import app.place.Place;
import app.screen.ScreenManager;
import inca.app.MainApp;
import inca.app.gui.map.MapAction;

import java.util.Vector;

/**
 * Details of a place (screen 140): the template its "xdt" attribute names (the full search-result
 * template otherwise) built over its attributes; its actions are on the options menu, and Back
 * returns to the screen it was opened from. Images the template names by url are fetched by
 * TemplateFetcher and set when all have arrived.
 */
public final class DetailsScreen extends BaseDetailsScreen
{
    private final Vector pendingEvents = new Vector();

    public DetailsScreen(MainApp game)
    {
        super(game, 140, ScreenManager.getCurrentScreen());
    }

    public final void showDetails(Place place)
    {
        this.place = place;
        attributes = BaseDetailsScreen.copyHashtable(place.attributes);
        pendingEvents.removeAllElements();
        String xdt = (String) attributes.get("xdt");
        showDetails(BaseDetailsScreen.loadDetailsFile(xdt != null ? xdt + ".bin" : "poit_srchResFull.bin"));
        buildItemList();
        setCommand(backCommand);
        finishLayout();
        onStart();
        if (pendingEvents.size() > 0)
        {
            new Thread(new TemplateFetcher(this)).start();
        }
    }

    public final void setPlace(Place place)
    {
        showDetails(place);
    }

    public final void setTarget(Place place)
    {
        showDetails(place);
    }

    public final void onClose(Place place)
    {
        showDetails(place);
    }

    final Vector getPendingEvents()
    {
        return pendingEvents;
    }

    /** The lock the fetcher sets the fetched images under. */
    final Object getTarget()
    {
        return this;
    }

    final void onFetchComplete()
    {
        refresh();
    }

    public final Place getContext()
    {
        return place;
    }

    public final Border getMapView()
    {
        game.runMapAction(new MapAction(place, 3));
        return game.getMapController();
    }

    public final Component wrapComponent(Component component)
    {
        return null;
    }

    public final void addNamedImage(ImageComponent img, String url)
    {
        pendingEvents.addElement(new MenuEntry(this, url, img));
    }

    public final void addNamedComponent(Component comp, String instanceName)
    {
    }

    public final void addImage(ImageComponent img)
    {
    }

    public final void setRootComponent(Component comp)
    {
        mainItem = comp;
    }
}
