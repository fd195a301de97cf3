package inca.app.gui.screens.details;

import app.core.BaseImage;
import app.core.Command2;
import app.place.Place;
import inca.app.MainApp;

/**
 * A command built from a template action: its type is the action type, and it carries the
 * action's place and parameter (a url, a phone number, the component's params) for the screen
 * whose listener runs it. autoAck set means the command answers itself, so the builder gives it
 * no listener.
 */
final class ScreenEvent extends Command2
{
    public boolean autoAck;

    public Object payload;

    public Place place;

    public ScreenEvent(MainApp app, String title, BaseImage image, int control, boolean autoAck)
    {
        this(app, title, image, control, null, null, autoAck);
    }

    public ScreenEvent(MainApp app, String title, BaseImage image, int control, Place place,
            Object param, boolean autoAck)
    {
        super(title, image, control);
        this.place = place;
        this.payload = param;
        this.autoAck = autoAck;
    }

    public ScreenEvent(MainApp app, String label, BaseImage image, int type, Place place, Object param)
    {
        this(app, label, image, type, place, param, false);
    }
}
