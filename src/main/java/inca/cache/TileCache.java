/*
 * Keeps an in-memory cache of map tiles keyed by tile position, fills misses from a persistent
 * Renderer store when one is enabled, and batches the tiles that still need data into TileRequest
 * messages for the dispatcher. fetch is the entry point: it finds or creates the tile, stamps it
 * with a rising access counter, queues it on pendingTiles and arms a short flush timer; when the
 * timer fires, one request is submitted and writeBatch drains up to 50 queued tiles into it.
 * Replies arrive through handleData, which updates tiles, notifies the TileListener and writes
 * complete tiles back to the store, while onDone trims the cache using the access stamps and
 * retentionWindow. Route overlays added with addOverlay are drawn into layer slot 2 of tiles as
 * they are fetched.
 */
package inca.cache;

import app.network.RequestDispatcher;
import app.ui.Renderer;
import app.place.Place;
import app.map.util.GeoMath;
import app.core2.HttpConnection2;
import app.core2.ItemListener;
import app.core2.Message;
import app.core2.KeyFilter;
import app.core2.TimerThread;
import app.core2.TimerToken;
import app.data.PositionFix;
import app.map.TileLayers;
import app.map.TileMask;
import app.map.MapObject;
import app.map.MapTile;
import app.map.PendingState;
import app.map.PlaceKey;
import app.map.Tile;
import app.render.ShadowLayer;
import map.tilecache.BoundingBox;
import map.tilecache.Segment;
import app.core.BaseImage;
import app.core.config.ResourceConfig;
import inca.positioning.RouteState;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Single shared instance built by create. It is passed as the listener both to the dispatcher when
 * submitting requests and to TimerThread when scheduling, so replies and timer ticks arrive on its
 * own methods.
 */
public final class TileCache implements ItemListener, KeyFilter, TileCacheApi
{
    private Renderer m_store = null;
    private HttpConnection2 m_platform = null;
    /**
     * Global access counter shared by all tiles; it starts at -1 so the first fetch stamps 0, and
     * higher stamps mean more recent use.
     */
    private static int stampCounter = -1;
    /**
     * Stamp of the latest fetch. A tile is stale when its stamp is below lastStamp -
     * retentionWindow; for example, with lastStamp 500 and a window of 40, stamps under 460 are
     * stale. touch raises stampCounter without moving this.
     */
    private static int lastStamp = -1;
    public static TileCache instance = null;

    /**
     * The request most recently built by queueRequest; writeBatch records the keys it writes on
     * this object so the reply callbacks know which tiles the request carried.
     */
    private static TileRequest pendingRequest = null;

    private boolean isEnabled = true;
    /**
     * Guards structural changes to tiles (put, removeEntry and the snapshot in evictOldest); most
     * lookups do not take it.
     */
    private Object m_bufferLock = new Object();

    private TileListener m_render = null;
    /**
     * Count of the most recent stamps that still count as live; set through setListener and shared
     * statically.
     */
    private static int retentionWindow = 0;
    /**
     * Each Tile is stored as both its own key and value, so lookups with a PlaceKey depend on
     * equals and hashCode matching across the two types.
     */
    private Hashtable tiles = null;
    /**
     * Tiles waiting to be written into a request, in first-in first-out order; every access to it
     * is synchronized on the Vector itself.
     */
    private Vector pendingTiles = null;

    private RequestDispatcher m_scheduler = null;
    /**
     * True from queueRequest until a batch is written or the request ends; it stops a second
     * request from being submitted while one is already waiting.
     */
    private boolean requestQueued = false;

    /**
     * Type 0 timer that turns queued tiles into a request; it is cancelled and rescheduled so a
     * burst of fetches collapses into one batch.
     */
    private TimerToken flushTimer = null;

    private static long startTime = 0;
    private boolean started = false;
    /**
     * Milliseconds since start, refreshed only when the type 1 timer fires; fetch compares each
     * tile's fetchTime against it.
     */
    private int elapsedTime = 0;
    private int bytesReceived = 0;
    private int tilesReceived = 0;

    private static int storeLoadCount = 0;
    private static int warmCount = 0;

    /**
     * Set by every bulk change; callers read it through isDirty and reset it with clearDirty.
     */
    private boolean isDirty;
    /**
     * Shared drawing surface for route overlays, and also the lock that orders overlay drawing in
     * fetch against invalidate.
     */
    private ShadowLayer m_sprite;
    /**
     * Reused bounds of the tile being drawn; only meaningful inside the m_sprite lock.
     */
    private BoundingBox m_viewArea;
    /**
     * RouteState overlays that fetch draws into layer slot 2.
     */
    private Vector m_forward;

    private inca.track.TrackRecorder m_atlas;

    public static int maneuverAlphaId, maneuverWidthId, maneuverColorId;

    private static int accessesWithPrefetch = 0, accessesWithoutPrefetch = 0;;

    /**
     * Builds the empty cache and reads the maneuver style settings into the static ids; no store
     * is opened on this path.
     */
    private TileCache(HttpConnection2 platform)
    {
        m_platform = platform;
        m_scheduler = RequestDispatcher.getInstance();
        tiles = new Hashtable(213);
        pendingTiles = new Vector(20);
        m_atlas = new inca.track.TrackRecorder();
        m_sprite = new ShadowLayer();
        m_forward = new Vector();
        m_viewArea = new BoundingBox();
        isDirty = true;

        maneuverAlphaId=ResourceConfig.getInstance().getInt("ManeuverAlpha");
        maneuverWidthId=ResourceConfig.getInstance().getInt("ManeuverWidth");
        maneuverColorId=ResourceConfig.getInstance().getColor("ManeuverColor");
    }

    /**
     * Also starts the store when persistence is enabled. A failure to start is only printed, and
     * m_store stays set.
     */
    private TileCache(Renderer store, HttpConnection2 platform)
    {
    this(platform);
        m_store = store;
        if (isEnabled && m_store != null)
        {
            try
            {
                m_store.start();
            }
            catch (Exception error)
            {
                error.printStackTrace();
            }
        }
    }

    /**
     * Records the time base for elapsedTime and schedules the type 1 timer with delay 300000,
     * after which onTimer updates elapsedTime.
     */
    public final void start()
    {
        this.started = true;
        startTime = System.currentTimeMillis();
        TimerThread.schedule(1, this, 300000);
    }

    /**
     * Submits a fresh TileRequest unless one is already waiting; the dispatcher later calls its
     * write, which drains pendingTiles through writeBatch.
     */
    private void queueRequest()
    {
        if (requestQueued) return;
        pendingRequest = new TileRequest();
        m_scheduler.submit(pendingRequest, this);
        requestQueued = true;
    }

    /**
     * Callers must make sure the queue is not empty, because elementAt(0) on an empty Vector
     * throws; writeBatch polls no more times than the size it read under the same lock.
     */
    private Tile pollFirst()
    {
        Tile entry = null;
        synchronized (pendingTiles)
        {
            if ((entry = ((Tile) pendingTiles.elementAt(0))) != null)
            {
                pendingTiles.removeElementAt(0);
            }
        }
        return entry;
    }

    /**
     * Drops a tile from the send queue. If that leaves the queue empty, the waiting request is
     * cancelled, and a tile that was actually removed has mask op 6 applied.
     */
    private boolean removePending(Tile entry)
    {
        boolean found = false;
        synchronized (pendingTiles)
        {
            found = pendingTiles.removeElement(entry);
            if (pendingTiles.isEmpty() && requestQueued)
            {
                m_scheduler.cancel(pendingRequest, true);
            }
            if (found)
            {
                entry.mask.applyOp(6,0);
            }
        }
        return found;
    }

    /**
     * Writes a count followed by up to 50 tiles, oldest queued first, and remembers them in
     * pendingRequest.keys. For example, with 120 queued it writes 50 and queues a new request for
     * the remaining 70. Returns false when nothing is queued.
     */
    public final boolean writeBatch(DataOutputStream stream) throws IOException
    {
        synchronized (pendingTiles)
        {
            // Cleared first so the queueRequest call below is free to submit the follow-up batch.
            requestQueued = false;
            int cnt = pendingTiles.size();
            if (cnt <= 0) return false;
            if (cnt > 50)
            {
                cnt = 50;
            }
            stream.writeInt(cnt);
            pendingRequest.keys= new PlaceKey[cnt];
            for (int i = 0; i < cnt; i++)
            {
                Tile entry = pollFirst();
                if (entry == null) return false;
                if ((entry.mask.getPending() & 1) != 0)
                {
                    entry.countStat();
                }
                entry.write(stream, false);
                // Tile is assignable to PlaceKey, so the same object serves as the key the reply
                // callbacks look up.
                pendingRequest.keys[i]=entry;
            }

            if (pendingTiles.isEmpty() == false)
            {
                queueRequest();
            }
            return true;
        }
    }

    /**
     * At 160 or more cached tiles, evicts until the count drops below 160 or no more tiles can be
     * evicted. Below that, stale tiles only lose their layer data and stay cached.
     */
    public final void onDone(Message request)
    {
        // The listener is told to clear before any eviction happens.
        notifyListener();
        // Nothing is trimmed while the cache holds no more than retentionWindow tiles.
        if (tiles.size() > retentionWindow)
        {
            if (tiles.size() >= 160)
            {
                while (tiles.size() >= 160)
                {
                    int before = tiles.size();
                    evictOldest();
                    // Stops when a pass frees nothing, so a cache that cannot shrink further does
                    // not loop forever.
                    if (tiles.size() >= before) break;
                }
            }
            else
            {
                Enumeration en = tiles.keys();
                Tile entry;
                while (en.hasMoreElements())
                {
                    if ((entry = (Tile) en.nextElement()) != null)
                    {
                        if ((entry.stamp < (lastStamp - retentionWindow)))
                        {
                            entry.clearAllLayers(false);
                        }
                    }
                }
            }
        }
        if (isEnabled && m_store != null)
        {
            // The store is closed when each request completes.
            m_store.close();
        }
    }

    /**
     * Handles a request that ended with an error. Tiles it carried that still have changes get
     * their sent marks reset, but unlike onFlagChanged they are not put back in the queue here.
     */
    public final void onMessage(Message request, byte error, String message)
    {
        Tile entry;
        TileRequest tileRequest = (TileRequest) request;

        PlaceKey[] keys = tileRequest.keys;
        // Keys are taken and cleared, so a second callback for the same request finds null and
        // does nothing.
        tileRequest.keys = null;
        if (keys != null)
        {
            for (int i = 0; i < keys.length; i++)
            {
                if ((entry = (Tile) tiles.get(keys[i])) != null && entry.mask.hasChanges())
                {
                    entry.mask.resetSent();
                }
            }
        }
        requestQueued = false;
    }

    /**
     * Puts every carried tile that still has changes back on the queue. Unless the request failed,
     * it also clears requestQueued and rearms the flush timer so those tiles go out in a new
     * request.
     */
    public final void onFlagChanged(Message request, boolean failed)
    {
        TileRequest tileRequest = (TileRequest) request;
        PlaceKey[] keys = tileRequest.keys;
        tileRequest.keys = null;
        synchronized (pendingTiles)
        {
            if (keys != null)
            {
                Tile entry;
                for (int i = 0; i < keys.length; i++)
                {
                    if ((entry = (Tile) tiles.get(keys[i])) != null && entry.mask.hasChanges())
                    {
                        entry.mask.resetSent();
                        pendingTiles.addElement(keys[i]);
                    }
                }
            }

            if (failed == false)
            {
                requestQueued = false;
                TimerThread.cancel(flushTimer);
                flushTimer = TimerThread.schedule(0, this, 200);
            }
        }
    }

    /**
     * Decodes one reply chunk by its type: 7 and 17 carry object lists for one tile (applied as
     * 110 and 111), and 30 carries layer data for several tiles. Other types are ignored but still
     * counted. Any exception is printed, and the method always returns true.
     */
    public final boolean handleData(Message request, byte type, byte[] data)
    {
        int length = data.length;
        DataInputStream stream = new DataInputStream(new ByteArrayInputStream(data));

        try
        {
            switch (type)
            {
                case 7:
                    applyResponse(stream, (byte) 110, length);
                    break;
                case 17:
                    applyResponse(stream, (byte) 111, length);
                    break;
                case 30:
                    {
                        PlaceKey key = null;
                        Tile entry = null;
                        int count = 0;
                        try
                        {
                            count = stream.readInt();
                        }
                        catch (IOException error)
                        {
                            error.printStackTrace();
                            return true;
                        }

                        for (int i = 0; i < count; i++)
                        {
                            // Each record starts with an unused int, followed by the tile key.
                            stream.readInt();
                            int origin = stream.readInt();
                            int zoom = stream.readInt();
                            short level = stream.readShort();

                            key = new PlaceKey(origin, zoom, level);

                            // Looked up under the same lock that put and removeEntry use.
                            synchronized (m_bufferLock)
                            {
                                key.setPosition(origin, zoom, level);

                                if ((entry = (Tile) tiles.get(key)) == null)
                                {
                                    // An unknown tile ends processing of the whole reply, dropping
                                    // any records after it.
                                    return true;
                                }
                            }

                            entry.read(stream, false);
                            if (m_render != null)
                            {
                                m_render.onTileReady(entry);
                            }

                            tilesReceived++;
                            // Only tiles that have base layer data and no outstanding changes are
                            // written to the store.
                            if (isEnabled && m_store != null && entry.layerData[0] != null && !entry.mask.hasChanges())
                            {
                                storeEntry(entry);
                            }
                        }
                    }
                    break;
            }
            // Counted only when the chunk is processed without an exception or an early return.
            bytesReceived += data.length;
        }
        catch (Throwable e)
        {
            e.printStackTrace();
        }
        return true;
    }

    /**
     * Also sets the static retentionWindow used by eviction and by the staleness checks.
     */
    public final void setListener(TileListener listener, int window)
    {
        m_render = listener;
        retentionWindow = window;
    }

    public final void clearListener()
    {
        m_render = null;
    }

    private void notifyListener()
    {
        if (m_render != null)
        {
            m_render.onClear();
        }
    }

    public final Tile getEntry(PlaceKey key)
    {
        Tile entry = null;
        entry = (Tile) tiles.get(key);
        return entry;
    }

    /**
     * Returns the cached tile for key, loading it from the store or creating it on a miss, and
     * makes it the most recently used. changeMask is merged into the tile's mask, and any data the
     * mask still needs is queued for the next request; storeMode sets the load stage of tiles that
     * come from the store or are newly created.
     */
    public final Tile fetch(PlaceKey key, int changeMask, boolean keepData, int storeMode)
    {
        Tile entry = (Tile) tiles.get(key);

        // On a miss the store may return several tiles. Each non-null one is cached, with stamp 0
        // if it is new so it goes first on eviction, but only element 0 is returned, and a null
        // there falls through to creating a new tile.
        if (entry == null && isEnabled && m_store != null)
        {
            Tile[] storeEntries = null;

            try
            {
                storeEntries = m_store.findLayers(key);
            }
            catch (Exception error)
            {
            }

            if (storeEntries != null)
            {
                for (int i = 0; i < storeEntries.length; i++)
                {
                    if (storeEntries[i] != null)
                    {
                        entry = storeEntries[i];
                        // Marks the tile as loaded from the store; this selects
                        // accessesWithPrefetch below.
                        entry.hasExtra = true;
                        storeLoadCount++;

                        entry.mask.applyOp(0,changeMask);
                        entry.setLoadStage(storeMode);

                        if (!tiles.containsKey(entry))
                        {
                            put(entry);
                            entry.stamp = 0;
                        }

                        entry.countStat();
                    }
                }
                entry = storeEntries[0];
            }
        }

        if (entry == null)
        {
            entry = new Tile(key, changeMask);
            entry.setLoadStage(storeMode);
            put(entry);
        }
        else
        {
            entry.mask.applyOp(0,changeMask);

            // warmCount counts each tile once, the first time updateLayers returns true for it.
            if (entry.updateLayers() && !entry.flagged)
            {
                warmCount++;
                entry.flagged = true;
            }

            // Object data is refreshed at most once per elapsedTime value. Bit 0x20000 (131072,
            // the bit applyResponse sets for type 111 replies) drops and resets the objects, while
            // bit 2 only resets them.
            if (started && entry.fetchTime < elapsedTime)
            {
                if ((changeMask & 0x20000) == 0x20000)
                {
                    entry.fetchTime = elapsedTime;
                    entry.clearObjects();
                    entry.resetObjects();
                    entry.mask.applyOp(0,changeMask);
                }
                else if ((changeMask & 2) == 2)
                {
                    entry.fetchTime = elapsedTime;
                    entry.resetObjects();
                    entry.mask.applyOp(0,changeMask);
                }
            }
        }

        entry.mask.updateNeeded();

        // After updateNeeded, a non-zero getToRequest means data must be requested for this tile.
        if (entry.mask.getToRequest() != 0)
        {
            synchronized (pendingTiles)
            {
                // Op 2 is applied with the bits being requested before the tile joins the queue.
                entry.mask.applyOp(2, entry.mask.getToRequest());

                pendingTiles.addElement(entry);

                // While a request is waiting, its write picks this tile up anyway, so the timer is
                // rearmed only when none is queued; each rearm moves the flush 200 later, which
                // batches bursts of fetches.
                if (requestQueued == false)
                {
                    TimerThread.cancel(flushTimer);
                    flushTimer = TimerThread.schedule(0, this, 200);
                }
            }
        }

        // Render the overlays into slot 2 of tiles that have nothing there yet.
        if (m_forward.size() > 0 && entry.layerKinds[2] == 0)
        {
            // Checked again under the lock because another thread may have filled slot 2 or
            // cleared the overlays between the two tests.
            synchronized (m_sprite)
            {
                if (m_forward.size() > 0 && entry.layerKinds[2] == 0)
                {
                    // KIND_READY is set before drawing; it changes to KIND_LOADED only if a bitmap
                    // results.
                    entry.layerKinds[2] = Tile.KIND_READY;
                    entry.layerImages[2] = null;

                    // The box is the tile's span, 64 << zoom units per side, padded by radius on
                    // every side. For example, zoom 2 and minX 1000 give 988..1268, with centre
                    // (988 + 1268) >> 1 = 1128.
                    m_viewArea.minX = GeoMath.unpackX(entry.origin);
                    m_viewArea.minY = GeoMath.unpackY(entry.origin);
                    m_viewArea.maxX = m_viewArea.minX + (64 << entry.zoom);
                    m_viewArea.maxY= m_viewArea.minY + (64 << entry.zoom);
                    int radius = 12;
                    m_viewArea.minX = m_viewArea.minX - radius;
                    m_viewArea.minY = m_viewArea.minY - radius;
                    m_viewArea.maxX = m_viewArea.maxX + radius;
                    m_viewArea.maxY = m_viewArea.maxY + radius;

                    RouteState narrative;
                    Segment segment;

                    for (int i = 0; i < m_forward.size(); i++)
                    {
                        narrative = (RouteState) m_forward.elementAt(i);

                        Hashtable map = narrative.renderer.collectTiles(m_viewArea, entry.zoom);

                        // Routes with no segments inside the box are skipped and leave the sprite
                        // untouched.
                        if (map == null || map.size() == 0)
                        {
                            continue;
                        }

                        // The sprite is set up once, by the first route that has segments, centred
                        // on the padded box.
                        if (m_sprite.hasPixels() == false)
                        {
                            m_sprite.setup(64, 64, entry.zoom, ((m_viewArea.minX + m_viewArea.maxX) >> 1), ((m_viewArea.minY + m_viewArea.maxY) >> 1), radius);
                        }

                        m_sprite.draw(narrative.routeMode, narrative.remainingLength, narrative.travelTime);

                        Enumeration en = map.elements();
                        while (en.hasMoreElements())
                        {
                            segment = (Segment) en.nextElement();
                            m_sprite.drawPoints(segment, false);
                        }
                    }

                    BaseImage image = null;
                    if (m_sprite.hasPixels())
                    {
                        image = m_sprite.toBitmap();
                    }
                    // Null when no route drew anything.
                    entry.layerImages[2] = image;
                    if (image != null)
                    {
                        entry.layerKinds[2] = Tile.KIND_LOADED;
                    }
                }
            }
            entry.mask.availableChanged = true;
        }

        // Objects are reloaded when the platform's count differs from the tile's version.
        if (entry.version != m_platform.count())
            entry.loadObjects(m_platform);
        // Stamps the tile as the most recent, and lastStamp follows so that staleness is measured
        // from the latest fetch.
        entry.stamp = ++stampCounter;
        lastStamp = stampCounter;

        if (entry.hasExtra)
            accessesWithPrefetch++;
        else
            accessesWithoutPrefetch++;

        return entry;
    }

    /**
     * Raises the tile's stamp so eviction treats it as newer. lastStamp is not moved, so the
     * staleness threshold for other tiles stays where it was.
     */
    public final void touch(Tile entry){
        entry.stamp = ++stampCounter;
    }

    public final void clearOverlays()
    {
        m_forward.removeAllElements();
        invalidate();
    }

    /**
     * fetch draws the new set into tiles whose slot 2 is empty; invalidate clears the sprite and
     * the layers selected by types 4 and 8.
     */
    public final void addOverlay(RouteState narrative)
    {
        m_forward.addElement(narrative);
        invalidate();
    }

    public final void invalidate()
    {
        // Under the lock fetch draws with: a route added on the network thread cleared the
        // sprite's painter between two of fetch's draws.
        synchronized (m_sprite)
        {
            m_sprite.clear();
        }
        // Each type is mapped to a layer mask by applyMask; every tile drops those layers and has
        // mask op 5 applied.
        applyMask(4);
        applyMask(8);
        isDirty = true;
        notifyListener();
    }

    /**
     * Drops object data from every tile and flags their availability as changed.
     */
    public final void refreshAll()
    {
        Tile entry = null;
        Enumeration en = tiles.keys();
        while (en.hasMoreElements())
        {
            entry = (Tile) en.nextElement();
            entry.clearObjects();
            entry.mask.availableChanged = true;
        }
        isDirty = true;
    }

    public final void markLayerUpdate()
    {
        applyMask(2);
        isDirty = true;
    }

    /**
     * Merges changeMask into every tile's mask. With bit 2 set, loadStage becomes 7, which lets
     * the next type 111 reply set the stage from its header byte.
     */
    public final void applyFlags(int changeMask)
    {
        boolean trackInvalidate = (changeMask & 2) != 0;
        Tile entry;

        Enumeration en = tiles.keys();
        while (en.hasMoreElements())
        {
            entry = (Tile) en.nextElement();

            entry.mask.applyOp(0,changeMask);
            entry.mask.availableChanged = true;
            if (trackInvalidate)
            {
                entry.loadStage = 7;
            }
        }
        isDirty = true;
        notifyListener();
    }

    /**
     * Only the first call builds the instance; later calls return it and ignore their arguments. A
     * null store builds a cache that keeps tiles in memory only.
     */
    public static TileCacheApi create(Renderer store,
                                     HttpConnection2 platform)
    {
        if (instance == null)
        {
            if (store == null)
            {
                instance = new TileCache(platform);
            }
            else
            {
                instance = new TileCache(store, platform);
            }
        }
        return instance;
    }

    /**
     * Null until create has been called.
     */
    public static TileCacheApi getInstance()
    {
        return instance;
    }



    private void put(Tile entry)
    {
        synchronized (m_bufferLock)
        {
            tiles.put(entry, entry);
        }
    }

    /**
     * Drops tiles whose mask is empty and strips stale ones. Then it sorts all tiles by stamp and
     * removes half of the excess over retentionWindow, rounded up. For example, 170 tiles with a
     * window of 40 evict (170 - 40 + 1) >> 1 = 65 of the oldest.
     */
    private void evictOldest()
    {
        Tile entry = null;
        Enumeration en = tiles.keys();
        int oldest = Integer.MAX_VALUE;
        while (en.hasMoreElements())
        {
            if ((entry = (Tile) en.nextElement()) != null)
            {
                // Tiles with empty masks are removed outright during this first pass.
                if (entry.mask.isEmpty())
                {
                    removeEntry(entry);
                }
                else
                {
                    if (entry.stamp < (lastStamp - retentionWindow))
                    {
                        entry.clearAllLayers(false);
                    }
                    if (entry.stamp < oldest)
                    {
                        oldest = entry.stamp;
                    }
                }
            }
        }

        int evictCount = 0;
        Tile[] evictable = null;
        synchronized (m_bufferLock)
        {
            int total = tiles.size();
            // Negative when fewer tiles than retentionWindow remain. For example, 30 tiles with a
            // window of 40 give (30 - 40 + 1) >> 1 = -5, so nothing more is removed.
            evictCount = (total - retentionWindow + 1) >> 1;
            if (evictCount <= 0) return;
            // Snapshot of all keys, taken under the lock so that its length matches the count just
            // read.
            evictable = new Tile[total];

            int cnt = 0;
            en = tiles.keys();
            while (en.hasMoreElements())
            {
                evictable[cnt++] = (Tile) en.nextElement();
            }

            Tile[] heap = evictable;
            int N = evictable.length;

            /**
             * Build the heap used in heap sort.
             */
            for (int i = (N - 2) >> 1; i >= 0; i--)
            {
                /**
                 * Sift the slot at index i down the evictable heap.
                 */
                int p = i;
                int q = (p << 1) + 1;
                while (q <= N - 1)
                {
                    /**
                     * Pick the larger of the two children.
                     */
                    if (q + 1 <= N - 1 && heap[q].stamp < heap[q + 1].stamp)
                    {
                        q++;
                    }
                    if (heap[p].stamp >= heap[q].stamp)
                    {
                        break;
                    }
                    /**
                     * Out of order: swap the parent p and the larger child q.
                     */
                    Tile savedKey = heap[p];
                    heap[p] = heap[q];
                    heap[q] = savedKey;
                    /**
                     * Advance parent and left child pointers.
                     */
                    p = q;
                    q = (p << 1) + 1;
                }
            }

            /**
             * Pop largest keys from heap to sort evictable in ascending order.
             */
            for (int i = N - 1; i > 0; i--)
            {
                /**
                 * Swap top (largest) element with the element at index i.
                 */
                Tile savedKey = heap[i];
                heap[i] = heap[0];
                heap[0] = savedKey;
                /**
                 * Sift new top element at index 0 down heap[0..i-1].
                 */
                int p = 0;
                int q = (p << 1) + 1;
                while (q <= i - 1)
                {
                    /**
                     * Pick the larger of the two children.
                     */
                    if (q + 1 <= i - 1 && heap[q].stamp < heap[q + 1].stamp)
                    {
                        q++;
                    }
                    if (heap[p].stamp >= heap[q].stamp)
                    {
                        break;
                    }
                    /**
                     * Out of order: swap the parent p and the larger child q.
                     */
                    Tile savedKey2 = heap[p];
                    heap[p] = heap[q];
                    heap[q] = savedKey2;
                    /**
                     * Advance parent and left child pointers.
                     */
                    p = q;
                    q = (p << 1) + 1;
                }
            }
        }

        // After the sort, the lowest stamps come first, so the first evictCount slots hold the
        // least recently used tiles, including store-loaded tiles still at stamp 0.
        for (int i = 0; i < evictCount; i++)
        {
            if ((entry = evictable[i]) != null)
            {
                removeEntry(entry);
            }
        }
    }


    private void removeEntry(Tile entry)
    {
        synchronized (m_bufferLock)
        {
            if (entry != null)
            {
                tiles.remove(entry);
            }
        }
    }

    /**
     * Writes the tile to the store when persistence is on; each caller decides whether the tile is
     * complete enough.
     */
    private void storeEntry(Tile entry)
    {
        if (isEnabled && m_store != null)
        {
            m_store.putTile(entry);
        }
    }

    /**
     * Reads a header of count, two origin ints and a zoom, then count records for one tile: Place
     * records for type 110 and PendingState records for 111. The records replace object slot 0 or
     * 1, the mask gets the matching available bit, and the tile is stored when complete.
     */
    private void applyResponse(DataInputStream reader, byte responseType, int size) throws IOException
    {
        int count = reader.readInt();
        // A negative count is treated as zero, which leaves null in the slot if the array exists.
        if (count <= 0)
            count = 0;
        PlaceKey key = null;
        Tile entry = null;

        int originLat = reader.readInt();
        int originLon = reader.readInt();
        short zoom = reader.readShort();

        key = new PlaceKey(originLat, originLon, zoom);

        if ((entry = (Tile) tiles.get(key)) == null)
        {
            // A reply for a tile that is no longer cached is ignored, together with the rest of
            // its stream.
            return;
        }

        if (responseType == 111)
        {
            // The type 111 header carries a stage byte and an int; the byte is applied only to
            // tiles that applyFlags left at stage 7.
            byte nextTile = reader.readByte();
            if (entry.loadStage == 7)
                entry.loadStage = nextTile;
            reader.readInt();
        }

        MapObject[] metas = null;

        switch (responseType)
        {
            case 110:
                if (count > 0)
                {
                    metas = new MapObject[count];
                }
                for (int i = 0; i < count; i++)
                {
                    Place place = new Place(reader);
                    place.synced = true;
                    metas[i] = new MapObject((byte) 110, place, entry);
                }
                break;
            case 111:
                if (count > 0)
                {
                    metas = new MapTile[count];
                    // A non-empty 111 list sets stage 6, overriding the header byte.
                    entry.loadStage = 6;
                }
                for (int i = 0; i < count; i++)
                {
                    PendingState info = new PendingState();
                    info.reset();
                    info.read(reader);
                    metas[i] = new MapTile((byte) 111, info, entry);
                }
                // Records this refresh so that fetch does not reset the objects again until
                // elapsedTime moves.
                entry.fetchTime = elapsedTime;
                break;
            default:
                break;
        }

        // The seven-slot array is created only when there is something to put in it.
        if (count > 0 && entry.objects == null)
        {
            entry.objects = new app.map.model.Sprite[7][];
        }

        // Only 110 and 111 reach this method here, so only slots 0 and 1 are written.
        if (entry.objects != null)
        entry.objects[responseType == 110 ? 0
                : responseType == 111 ? 1
                : responseType == 112 ? 2 : (responseType == 114 ? 4 : -1)] = metas;

        TileMask metadata = entry.mask;
        // 65536 and 131072 are bits 0x10000 and 0x20000; fetch tests the latter.
        metadata.applyOp(4,
                responseType == 110 ? 65536
                : (responseType == 111 ? 131072 : -1));

        // extraHead and extraTail keep the byte size of the last non-empty reply of each type.
        if (responseType == 110 && count > 0)
        {
            entry.extraHead= size;
        }

        if (count > 0 && responseType == 111 && entry.objects[1] != null)
        {
            entry.extraTail = size;
        }

        if (isEnabled && m_store != null)
        {
            // A tile with no outstanding changes is stored. Otherwise it is stored only when
            // available bits 0x10000 and 0x1 are both set.
            if (metadata.hasChanges() == false)
            {
                storeEntry(entry);
            }
            else
            {
                int typeCombo = metadata.getAvailable();
                if ((typeCombo & 0x10001) == 0x10001)
                {
                    storeEntry(entry);
                }
            }
        }
    }

    /**
     * Clears the layers that TileLayers.maskOf(type) selects on every tile and applies mask op 5
     * with type.
     */
    private void applyMask(int type)
    {
        byte layerMask = TileLayers.maskOf(type);
        Enumeration en = tiles.keys();
        Tile entry;
           while (en.hasMoreElements())
        {
            entry = (Tile) en.nextElement();
            entry.clearLayer(layerMask, true);
            entry.mask.applyOp(5,type);
            entry.mask.availableChanged = true;
        }
    }

    /**
     * Type 0 is the flush timer and submits a request if tiles are still queued. Type 1 refreshes
     * elapsedTime and is the only case that returns true.
     */
    public final boolean onTimer(int type)
    {
        boolean localHandled = false;
        switch (type)
        {
            case 0:
                TimerThread.cancel(flushTimer);
                synchronized (pendingTiles)
                {
                    if (pendingTiles.isEmpty() == false)
                    {
                        queueRequest();
                    }
                }
                break;
            case 1:
                elapsedTime = (int) (System.currentTimeMillis() - startTime);
                localHandled = true;
                break;
        }
        return localHandled;
    }


    public final void addIndexEntry(PositionFix positionFix, boolean force)
    {
        m_atlas.addFix(positionFix, force);
    }

    public final inca.track.TileCursor findIndexEntry(int time, int flags)
    {
        return m_atlas.newCursor(time, 15);
    }

    public final void clearIndex()
    {
        m_atlas.reset();
    }

    public final boolean hasTrack()
    {
        return m_atlas.hasPoints();
    }

    public final void setPersistent(boolean value)
    {
        isEnabled = value;
    }

    public final boolean getPersistent()
    {
        return isEnabled;
    }

    /**
     * Stops the store, then resets every stale tile, restoring its origin after reset.
     */
    public final void refreshEntries()
    {
        if (isEnabled && m_store != null)
        {
            m_store.stop();
        }

        Enumeration en = tiles.keys();
        Tile entry = null;
        PlaceKey key = null;
        while (en.hasMoreElements())
        {
            key = (PlaceKey) en.nextElement();
            if ((entry = (Tile) tiles.get(key)) != null)
            {
                if (entry.stamp < (lastStamp - retentionWindow))
                {
                    long origin = entry.origin;
                    entry.reset();
                    entry.origin = origin;
                }
            }
        }
    }

    public final boolean isDirty()
    {
        return isDirty;
    }

    public final void markDirty()
    {
        isDirty = true;
    }

    public final void clearDirty()
    {
        isDirty = false;
    }

    /**
     * Drops the tile's layers and removes it from the send queue, but leaves it in the cache; an
     * unknown key is ignored.
     */
    public final void evict(PlaceKey key)
    {
        Tile entry = null;

        if ((entry = (Tile) tiles.get(key)) == null)
            return;

        entry.clearAllLayers(false);
        removePending(entry);
    }
}
