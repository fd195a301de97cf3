/*
 * An Item whose payload is a Place kept in extra. It is built directly, with or without a caption,
 * or read as the common header followed by the Place. The title is the place's display name, and
 * write appends the Place after the header.
 */
package inca.app.model;

import app.place.Place;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public class ObjectItem extends Item
{
    public ObjectItem(final Place obj, final String caption)
    {
        super(Item.WITH_OBJECT, caption);
        this.extra = obj;
    }

    public ObjectItem(final Place obj)
    {
        super(Item.WITH_OBJECT);
        this.extra = obj;
    }

    public ObjectItem(final DataInputStream in) throws IOException
    {
        super(Item.WITH_OBJECT, in);
        this.extra = new Place();
        this.extra.readFrom(in);
    }

    public String getTitle()
    {
        Place place = (Place)this.extra;
        return place.getDisplayName();
    }

    public final void write(final DataOutputStream s) throws IOException
    {
        super.write(s);
        ((Place)extra).writeTo(s);
    }
}
