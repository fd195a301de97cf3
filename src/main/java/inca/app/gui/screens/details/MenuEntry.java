/*
 * Pairs a label with an image component; WeatherScreen.addNamedImage creates these for its entries
 * list.
 */
package inca.app.gui.screens.details;

import app.core.BaseImage;
import app.core.ImageComponent;

final class MenuEntry
{
    ImageComponent component;

    String name;

    BaseImage target;

    public MenuEntry(BaseDetailsScreen paramDetailsScreen, String name, ImageComponent component)
    {
        this.name = name;
        this.component = component;
    }
}
