/*
 * Defines a non-persistent message of type 18 whose body is the next batch of queued tiles,
 * written by the shared cache.
 */
package inca.cache;

import app.core2.Message;
import app.map.PlaceKey;

import java.io.DataOutputStream;
import java.io.IOException;

public final class TileRequest extends Message
{
    private TileCacheApi cache = null;
    PlaceKey[] keys = null;
    public TileRequest()
    {
        // TileCache.create must already have run, or this is null.
        cache = TileCache.getInstance();
        super.persistent = false;
    }

    public final boolean write(DataOutputStream writer) throws IOException
    {
        return cache.writeBatch(writer);
    }

    public final byte getType()
    {
        return 18;
    }

    public final byte getFlags()
    {
        return 30;
    }
}
