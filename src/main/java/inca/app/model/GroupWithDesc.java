/*
 * Reads the MenuGroup layout followed by a Place, which is kept in extra, supplies the title
 * through its display name and is appended after the group fields by write.
 */
package inca.app.model;

import app.place.Place;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public final class GroupWithDesc extends MenuGroup
{
    public GroupWithDesc(final DataInputStream s) throws IOException
    {
        super(ENTRY_GROUP_WITH_DESCR, s);
        extra = new Place();
        extra.readFrom(s);
    }

    public final String getTitle()
    {
        Place place = (Place)extra;

        return place.getDisplayName();
    }

    public final void write(DataOutputStream s) throws IOException
    {
        super.write(s);
        ((Place)extra).writeTo(s);
    }
}
