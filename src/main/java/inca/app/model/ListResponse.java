/*
 * Response code 1: skips two strings and a count of string pairs, then reads bundles of items and
 * hands each bundle to the given SearchSection through fillResults.
 */
package inca.app.model;

import app.search.SearchSection;
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Vector;

public final class ListResponse extends Response
{
    public ListResponse(final DataInputStream in, final SearchSection view) throws IOException
    {
        super((byte)1);
        in.readUTF();
        in.readUTF();
        int pairCount = in.readInt();
        for (int i = 0; i < pairCount; ++i)
        {
            in.readUTF();
            in.readUTF();
        }
        int bundles = in.readInt();
        for (int i = 0; i < bundles; ++i)
        {
            String received = in.readUTF();
            boolean expand = in.readBoolean();
            int ord = in.readInt();
            int count = in.readInt();
            Vector list = new Vector();
            for (int j = 0; j < count; ++j)
            {
                Item item = Item.read(in);
                list.addElement(item);
            }
            // Results reach view while the response is being constructed, so view must be non-null
            // whenever any bundle is present; a list may hold nulls for unknown item types.
            view.fillResults(received, list, ord, expand);
        }
    }
}
