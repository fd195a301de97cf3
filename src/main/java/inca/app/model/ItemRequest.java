/*
 * Outgoing message of type 25 that serializes a fixed sequence of fields in write. One constructor
 * takes every field directly. The other derives them: it packs the header's location, wraps the
 * data place in an ObjectItem inside a Link, and wraps the category in a SearchSection inside a
 * Bundle. write emits name, distance units, header coordinates, flags, four sizes, section title,
 * key, counts, body data, body properties, the optional menu and the body entries, with an empty
 * title or zero counts wherever the body is null.
 */
package inca.app.model;

import app.core2.Message;
import app.place.Place;
import app.search.SearchSection;
import inca.app.settings.AppSettings;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Enumeration;

public final class ItemRequest extends Message
{
    private final String name;
    private final byte flags;
    private final String key;
    private final int rowCount;
    private final int colCount;
    private final Link menu;
    private final Place header;
    private final Bundle body;
    private final int[] sizes;

    public ItemRequest(final int[] sizes, final Place header, final String caption, final String code, final String category, final Place data, final int colCount, final int rowCount, final byte flags)
    {

        header.packLocation();
        this.sizes = sizes;
        this.key = code;
        // The caption is also handed to the data place through setCountryCode before the place is
        // wrapped.
        data.setCountryCode(caption);

        final ObjectItem data1 = new ObjectItem(data, "cdeckGroup");

        this.menu = new Link(data1);

        this.name = caption;
        this.rowCount = 0;
        this.colCount = colCount;
        this.header = header;

        // Only the category argument is set on the section; every other field is null or an empty
        // string.
        final SearchSection section = new SearchSection(null, category, "", null, "", "", "", "", null);

        this.body = new Bundle(section);

        this.flags = flags;
    }

    public ItemRequest(final int[] sizes, final String key, final Link menu, final String name, final int rowCount, final int colCount, final Place header, final Bundle body, final byte flags)
    {


        this.sizes = sizes;
        this.key = key;
        this.menu = menu;
        this.name = name;
        this.rowCount = rowCount;
        this.colCount = colCount;
        this.header = header;
        this.body = body;
        this.flags = flags;
    }

    public final byte getType()
    {
        return ((byte)25);
    }

    public final byte getFlags()
    {
        return 0;
    }

    public final boolean write(final DataOutputStream s) throws IOException
    {
        s.writeUTF(this.name);
        s.writeByte(AppSettings.distanceUnits);
        s.writeInt(this.header.latitude);
        s.writeInt(this.header.longitude);
        s.writeInt(5);
        s.writeByte(this.flags);
        // sizes must hold at least four values; indexes 0 to 3 are written in order.
        s.writeInt(this.sizes[0]);
        s.writeInt(this.sizes[1]);
        s.writeInt(this.sizes[2]);
        s.writeInt(this.sizes[3]);

        if (this.body != null)
        {
            s.writeUTF(this.body.getSearchSection().title);
        }
        else
        {
            s.writeUTF("");
        }

        s.writeUTF(this.key);
        s.writeInt(this.rowCount);
        s.writeInt(this.colCount);

        // Raw body data is length-prefixed, with 0 and no bytes when it is absent.
        if ((this.body != null) && (this.body.getData() != null))
        {
            s.writeInt(this.body.getData().length);
            s.write(this.body.getData());
        }
        else
        {
            s.writeInt(0);
        }

        if ((this.body != null) && (this.body.getProperties() != null))
        {
            // The count goes first and each property follows as a key string and its value string,
            // so the receiver reads exactly that many pairs, in whatever order the enumeration
            // yields.
            s.writeInt(this.body.getProperties().size());

            final Enumeration e = this.body.getProperties().keys();

            while (e.hasMoreElements())
            {
                final String key = (String)e.nextElement();
                String ptr = key;
                s.writeUTF(ptr);
                ptr = (String)this.body.getProperties().get(key);
                s.writeUTF(ptr);
            }
        }
        else
        {
            s.writeInt(0);
        }

        // A boolean marks whether a Link follows.
        if (this.menu != null)
        {
            s.writeBoolean(true);
            this.menu.write(s);
        }
        else
        {
            s.writeBoolean(false);
        }

        s.writeInt(0);

        if ((this.body != null) && (this.body.getEntries() != null))
        {
            // Each entry is its key followed by the full Item.write output, including the type
            // byte, so the receiver can rebuild it with Item.read; every value must be an Item.
            s.writeInt(this.body.getEntries().size());

            final Enumeration e = this.body.getEntries().keys();

            while (e.hasMoreElements())
            {
                final String key = (String)e.nextElement();
                s.writeUTF(key);

                Item item = null;
                item = (Item)this.body.getEntries().get(key);
                item.write(s);
            }
        }
        else
        {
            s.writeInt(0);
        }

        return true;
    }
}
