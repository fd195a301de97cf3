package inca.cache;

import app.net.http.Request;
import app.map.PlaceKey;

import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Request whose body is the cache's next batch of queued tiles. Its reply type 30 is the batch
 * case in handleResponse.
 */
public final class TileRequest extends Request
{
    private TileCacheApi cache = null;
    PlaceKey[] keys = null;
    public TileRequest()
    {
        cache = TileCache.getInstance();
        super.cacheable = false;
    }

    public final boolean writeTo(DataOutputStream writer) throws IOException
    {
        return cache.writeBatch(writer);
    }

    public final byte getType()
    {
        return 18;
    }

    public final byte getReplyType()
    {
        return 30;
    }
}
