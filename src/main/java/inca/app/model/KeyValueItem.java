/*
 * Item holding a header string and string pairs read into a Hashtable after the common header;
 * write emits the header, the map size and each pair.
 */
package inca.app.model;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;

public final class KeyValueItem extends Item
{
    private Hashtable map;
    private String header;

    public KeyValueItem(final DataInputStream in) throws IOException
    {
        this(Item.KEY_VALUE, in);
    }

    private KeyValueItem(final byte type, final DataInputStream in) throws IOException
    {
        super(Item.KEY_VALUE, in);
        this.map = null;
        this.header = null;

        this.header = in.readUTF();

        int size = in.readInt();

        this.map = new Hashtable();

        // A repeated key keeps its last value, so the map and the count written later can be
        // smaller than the count read.
        for (int i = 0; i < size; i++)
        {
            final String k = in.readUTF();
            final String v = in.readUTF();
            this.map.put(k, v);
        }
    }

    public final void write(final DataOutputStream s) throws IOException
    {
        super.write(s);

        s.writeUTF(this.header);

        final int size = this.map.size();
        s.writeInt(size);

        final Enumeration keys = this.map.keys();

        // Pairs come out in Hashtable enumeration order, not the order they were read, and the
        // loop takes exactly size keys from that enumeration.
        for (int i = 0; i < size; i++)
        {
            final String k = (String)keys.nextElement();
            final String v = (String)this.map.get(k);
            s.writeUTF(k);
            s.writeUTF(v);
        }
    }

    public final String getTitle()
    {
        return null;
    }
}
