/*
 * Base of decoded responses; read consumes a leading type byte and picks the subclass, and each
 * subclass passes that same code to this constructor.
 */
package inca.app.model;

import app.search.SearchSection;
import java.io.DataInputStream;
import java.io.IOException;

public abstract class Response
{
    public final byte type;

    protected Response(byte type)
    {
        this.type = type;
    }

    public static Response read(DataInputStream s, SearchSection view) throws IOException
    {
        byte type = s.readByte();

        switch (type)
        {

        case 1:
            return new ListResponse(s, view);

        case 2:
            return new InfoResponse(s);

        case 4:
            return new ItemResponse(s);

        case 0:
            return new Bundle(s);

        case 3:
            return new ObjectResponse(s);

        }

        // Unlike Item.read, an unknown code throws here instead of returning null.
        throw new IOException("unknown response type: " + type);
    }
}
