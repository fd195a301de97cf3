package inca.app.settings;

import app.ui.Renderer;
import app.ui.Tracker;
import app.map.CacheNode;
import app.map.PlaceKey;
import app.map.Tile;
import app.map.TileBundle;
import app.map.net.ProgressListener;
import inca.app.MainApp;

import java.util.Enumeration;
import java.util.Hashtable;

// Persistent tile cache with LRU eviction; a background thread writes queued tiles
public final class TileStorage implements Renderer {
    /**
     * Static, so start() runs its setup once per process even if addListener calls it again.
     */
    private static boolean initialized = false;

    /** Maximum cache size; set from the settings on start. */
    public static int maxSize = 10000000;
    /** Flush pending entries when they reach this count. */
    public static int flushThreshold = AppSettings.trafficRefreshSec;
    /** Flush pending entries when the number of tiles they hold exceeds this. */
    public static int byteLimit = AppSettings.detourThreshold;
    /** Background-thread wait between flush cycles (milliseconds). */
    public static int waitMillis = AppSettings.gpsIntervalSec * 1000;
    /** Configured capacity in entries. */
    public static int capacity;
    /** Maximum number of stored plus pending entries before eviction triggers. */
    public static int maxEntries;
    /** Target size after an eviction (95% of capacity). */
    public static int trimTarget;

    static {
        // maxEntries and trimTarget both derive from capacity
        TileStorage.capacity = AppSettings.minDistanceMeters;
        TileStorage.maxEntries = TileStorage.capacity;
        // For example, a capacity of 1000 gives a trim target of 950.
        TileStorage.trimTarget = (TileStorage.capacity * 95) / 100;
    }

    /**
     * Reloads the limits from the current settings.
     */
    public static final void resetConfig() {
        TileStorage.flushThreshold = AppSettings.trafficRefreshSec;
        TileStorage.byteLimit = AppSettings.detourThreshold;
        // The setting is in seconds; wait() takes milliseconds.
        TileStorage.waitMillis = AppSettings.gpsIntervalSec * 1000;
        TileStorage.capacity = AppSettings.minDistanceMeters;
        TileStorage.maxEntries = TileStorage.capacity;
        TileStorage.trimTarget = (TileStorage.capacity * 95) / 100;
    }

    /** In-memory key→CacheNode index used for fast lookup. */
    private Hashtable tiles = null;
    /** True once any mutation requires {@code writeNext} to persist changes. */
    private boolean dirty = false;
    /** Staging area for newly added tile bundles awaiting persistence. */
    private Hashtable pending = null;
    /** Running total of the stored entries' sizes. */
    private long totalBytes = -1;

    /** Shared singleton enforced by {@code getInstance}. */
    private static TileStorage instance = null;
    /** Back-reference to the app context for platform services. */
    private static MainApp context = null;
    /** Monitor guarding {@code tiles} and {@code pending}. */
    private Object lock = null;
    /** Persistent backing Tracker for tile bytes. */
    private Tracker backingStore = null;
    /** Head of the LRU chain — least recently used entry. */
    private CacheNode head = null;
    /** Tail of the LRU chain — most recently used entry. */
    private CacheNode tail = null;
    /** Background thread that drains {@code pending} to stable storage. */
    private Thread worker = null;
    /** Listener passed to {@code addListener}. */
    private ProgressListener listener = null;
    /** Set to wake the worker thread before its wait runs out. */
    private boolean wakeRequested = false;
    /** Number of pending bundles merged with their stored copy. */
    private static int mergeCount = 0;

    private TileStorage() {
        if (lock == null)
            lock = new Object();
    }

    /**
     * The context is replaced on every call, even when the instance already exists.
     */
    public static TileStorage getInstance(MainApp ctx) {
        context = ctx;

        if (instance == null) {
            instance = new TileStorage();
            instance.start();
        }

        return instance;
    }

    // Opens (or creates) the backing tracker and populates the in-memory index
    public final void start() {
        if (initialized)
            return;

        initialized = true;
        maxSize = AppSettings.maxCacheBytes;

        tiles = new Hashtable(10);
        pending = new Hashtable(10);
        backingStore = context.platform.getTracker();

        try {
            synchronized (lock) {
                try {
                    tiles.clear();
                    CacheNode[] bounds = new CacheNode[2];
                    // Fills the index from the backing store and returns the stored total; the two
                    // bounds become tail and head.
                    totalBytes = backingStore.totalSize(tiles, bounds);
                    tail = bounds[0];
                    head = bounds[1];
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            return;
        }

        // Starts even if loading the index threw in the inner catch; only an outer failure skips
        // the worker.
        worker = new TileWriterThread(this, "TileStorage");
        worker.start();
    }

    // Counts the tiles held by all cached entries
    private int sumEntryBytes() {
        int total = 0;

        try {
            Enumeration elements = tiles.elements();
            int count = tiles.size();

            for (int i = 0; i < count; ++i) {
                CacheNode entry = (CacheNode) elements.nextElement();
                total += TileBundle.countBits(entry.level);
            }
        } catch (Exception ignored) {
            // best-effort count
        }

        return total;
    }

    // Removes entries from the head of the LRU chain, counting down from maxEntries to minEntries
    public final void evictTo(int maxEntries, int minEntries) {
        // Walks from the oldest entry toward newer ones via prev, removing at most maxEntries
        // minus minEntries entries, e.g. evictTo(1200, 950) removes up to 250.
        CacheNode cursor = head;

        for (int evicted = maxEntries; cursor != null && evicted > minEntries;) {
            CacheNode next = cursor.prev;
            removeEntry(cursor);
            cursor = next;
            --evicted;
        }

        // Marks dirty even when nothing was removed, so the next writeNext() persists.
        dirty = true;
    }

    // Persists any dirty cache data to the backing Tracker
    public final boolean writeNext() {
        if (!dirty)
            return false;

        if (tail == null)
            return false;

        // Does not clear dirty; needs dirty set and a non-empty chain.
        return backingStore.tryAdd(tail, totalBytes, tiles.size());
    }

    // Queues a tile for writing unless it is already stored or queued
    public final void putTile(Tile tile) {
        // Stored with this tile's bit set, or already queued: nothing to do. No pending bundle:
        // queue a new one. Pending bundle without this tile: add it there.
        CacheNode stored = findEntry(tiles, tile);
        boolean isStored;

        if (stored == null)
            isStored = false;
        else
            isStored = TileBundle.isBitSet(stored.level, (byte) CacheNode.computeIndex(tile));

        int slot;

        synchronized (lock) {
            if (!isStored && (slot = findSlot(pending, tile)) < 0) {
                if (slot == -1) {
                    // no pending bundle yet for this key
                    TileBundle bundle = new TileBundle(tile);
                    // The bundle is both key and value in pending.
                    pending.put(bundle, bundle);
                    return;
                }

                if (slot == -2)
                    ((TileBundle) findEntry(pending, tile)).addTile(tile);
            }
        }
    }

    // Drops all tiles waiting to be written
    public final void stop() {
        synchronized (lock) {
            pending.clear();
        }
    }

    // Clears the in-memory state and wipes the old entries from the backing store on a background thread
    public final void addListener(ProgressListener reply) {
        listener = reply;

        if (tiles == null)
            start();

        CacheNode oldHead = head;
        CacheNode oldTail = tail;
        long bytesSnapshot = totalBytes;
        // Snapshot of the old chain and totals taken before clearing, so the deleter works on the
        // old entries while the index starts empty.
        int entryCount = tiles.size();

        synchronized (lock) {
            pending.clear();
            tiles.clear();
            pending.clear();
            head = null;
            tail = null;
            totalBytes = 0;
            dirty = false;
        }

        ResultThread deleter = new ResultThread(this, "deleteTileStorage", oldHead, oldTail, bytesSnapshot, entryCount);
        // Priority 1 is Thread.MIN_PRIORITY, to keep deletion behind the app's own work.
        deleter.setPriority(1);
        deleter.start();
    }

    // Merges a single pending tile bundle into the in-memory store and backing Tracker
    public final boolean drainPending() {
        if (pending == null || pending.isEmpty())
            return false;

        Enumeration elements = pending.elements();
        // Takes whichever bundle the Hashtable enumerates first; order is not defined.
        TileBundle next = (TileBundle) elements.nextElement();

        if (next == null)
            return true;

        CacheNode existing = (CacheNode) tiles.get(next);

        if (existing != null) {
            Tile firstTile = null;
            boolean found = false;

            // find a representative tile
            for (int layer = 0; layer < 16 && !found; ++layer) {
                if (next.tiles[layer] != null) {
                    firstTile = next.tiles[layer];
                    found = true;
                }
            }

            // An empty bundle only drops the index entry and stays in pending.
            if (firstTile == null) {
                // empty bundle — remove from cache
                tiles.remove(next);
                return true;
            }

            // load the stored bundle for merging
            TileBundle existingBundle = loadTile(firstTile);

            if (existingBundle != null) {
                for (int layer = 0; layer < 16; ++layer) {
                    // Merges only the slots the pending bundle lacks, so newer pending tiles win
                    // over stored ones.
                    if (existingBundle.tiles[layer] != null && next.tiles[layer] == null)
                        next.addTile(existingBundle.tiles[layer]);
                }
                ++mergeCount;
            }
        }

        if (existing != null)
            totalBytes -= existing.index;
        totalBytes += next.index;
        dirty = true;
        backingStore.matches(next);
        pending.remove(next);

        if (existing == null) {
            CacheNode copy = next.copy();
            tiles.put(copy, copy);
        } else {
            existing.level = next.level;
            existing.index = next.index;
            existing.timestamp = next.timestamp;
        }

        // 10: move to the most recently used end
        relink(next, (byte) 10);

        // The writer thread keeps draining while this returns true.
        return !pending.isEmpty();
    }

    // Looks up a key in a hashtable by its CacheNode.computeKey value
    private static CacheNode findEntry(Hashtable table, PlaceKey key) {
        int lookupKey = CacheNode.computeKey(key);
        CacheNode result = (CacheNode) table.get(new Integer(lookupKey));
        return result;
    }

    // Returns the tile slot index (0-15) for key if already stored; -1 if not found; -2 if hash matched but bit unset
    private int findSlot(Hashtable table, PlaceKey key) {
        CacheNode entry = findEntry(table, key);

        if (entry == null)
            return -1;

        int tileIndex = CacheNode.computeIndex(key);
        boolean isSet;

        // Slot index when the bit for this tile is set in the entry's level.
        if (isSet = TileBundle.isBitSet(entry.level, (byte) tileIndex))
            return tileIndex;

        return -2;
    }

    // Loads the bundle that holds key; returns the requested tile followed by the bundle's 16 slots,
    // with the requested slot left null
    public final Tile[] findLayers(PlaceKey key) {
        // -1 means no entry for the key; -2 means an entry that lacks this tile.
        int slot = findSlot(tiles, key);

        if (slot == -1 || slot == -2)
            return null;

        TileBundle item = loadTile(key);

        if (item == null)
            return null;

        CacheNode entry = findEntry(tiles, key);

        // Keeps the index level in step with the bundle actually loaded.
        if (item.level != entry.level)
            entry.level = item.level;

        if (item.tiles[slot] == null)
            return null;

        int expectedType = item.tiles[slot].rank;
        int expectedIndex = item.tiles[slot].extraId;

        // validation: a configured id must still map to the same kind
        int favoriteCount = AppSettings.favoriteCount;
        int[] favoriteIds = AppSettings.favoriteIds;
        int[] favoriteTypes = AppSettings.favoriteTypes;

        // If a favorite id now maps to a different kind, the stored entry is dropped and the
        // lookup fails.
        for (int i = 0; i < favoriteCount; ++i) {
            if (favoriteIds[i] == expectedIndex && favoriteTypes[i] != expectedType) {
                // mismatch — evict stale entry and return null
                removeEntry(item);
                return null;
            }
        }

        Tile selected = null;

        if (slot >= 0 && slot < 16)
            selected = item.tiles[slot];

        if (selected == null)
            return null;

        // result[0] is the requested tile and result[i + 1] is slot i; e.g. for slot 3, result[4]
        // is left null.
        Tile[] result = new Tile[17];
        result[0] = selected;

        for (int i = 0; i < 16; ++i) {
            if (i == slot)
                result[i + 1] = null;
            else
                result[i + 1] = item.tiles[i];
        }

        // promote this entry to MRU on successful lookup
        relink(item, (byte) 10);

        return result;
    }

    // operation 10 moves the entry to the tail (most recently used), 11 unlinks it
    private void relink(CacheNode entry, byte operation) {
        // Works on the instance held in tiles, not on the argument, so callers may pass a bundle
        // with the same key.
        CacheNode mapped = (CacheNode) tiles.get(entry);

        switch (operation) {
            // In the chain, next points from newer to older entries and prev from older to newer;
            // head is oldest and tail newest.
            case 10: {
                // empty list: the entry becomes both head and tail
                if (head == null) {
                    head = mapped;
                    tail = head;
                    head.prev = null;
                    head.next = null;
                    return;
                }

                // already in list — move it to the tail
                if (mapped.prev != null || mapped.next != null) {
                    if (mapped.hasSameKey(tail))
                        ; // already tail, nothing to do
                    else {
                        if (mapped.hasSameKey(head)) {
                            // A head with no newer neighbour is the only entry, so it is already
                            // the tail.
                            if (mapped.prev == null)
                                return;
                            head = mapped.prev;
                            head.next = null;
                        } else if (mapped.next != null) {
                            mapped.next.prev = mapped.prev;
                            if (mapped.prev != null)
                                mapped.prev.next = mapped.next;
                        }

                        mapped.prev = null;
                        mapped.next = tail;
                        tail.prev = mapped;
                        tail = mapped;
                    }

                    return;
                }

                if (mapped.hasSameKey(tail))
                    return;

                if (tail.equals(head))
                    head.prev = mapped;

                mapped.next = tail;
                tail.prev = mapped;
                tail = mapped;
                break;
            }

            case 11: {
                // unlink from the list
                if (mapped.hasSameKey(tail))
                    tail = mapped.next;

                if (mapped.hasSameKey(head)) {
                    // Removing the oldest entry makes its newer neighbour the new head.
                    if (mapped.prev != null)
                        mapped.prev.next = null;

                    head = mapped.prev;
                    return;
                }

                {
                    CacheNode after = mapped.next;
                    CacheNode before = mapped.prev;
                    // Joins the neighbours on either side of the removed entry.
                    if (after != null) {
                        after.prev = before;
                        if (before != null)
                            before.next = after;
                    }
                }

                break;
            }

            default:
                break;
        }
    }

    // Loads a tile bundle from the backing store; drops the index entry if the store has none
    private TileBundle loadTile(PlaceKey probe) {
        synchronized (lock) {
            CacheNode node = findEntry(tiles, probe);

            if (node == null)
                return null;

            // When the backing store has no bundle, the index entry is dropped so later lookups
            // miss.
            TileBundle result = backingStore.findItem(probe);

            if (result == null) {
                relink(node, (byte) 11);
                tiles.remove(new Integer(node.key));
            }

            return result;
        }
    }

    private void removeEntry(CacheNode target) {
        synchronized (lock) {
            backingStore.canHandle(target);
            relink(target, (byte) 11);
            tiles.remove(target);
            // Undoes the size this entry added in drainPending().
            totalBytes -= target.index;
        }
    }

    // Total size of the stored entries
    public final long getTime() {
        return totalBytes;
    }

    public final int getWidth() {
        return sumEntryBytes();
    }

    public final int getHeight() {
        if (tiles != null)
            return tiles.size();
        return 0;
    }

    public final boolean isVisible() {
        return false;
    }

    public final void close() {
        synchronized (lock) {
            wakeRequested = true;
            // Wakes the worker for an immediate cycle; its loop never ends, so this does not stop
            // it.
            lock.notify();
        }
    }

    static Object getLock(TileStorage storage) {
        return storage.lock;
    }

    static boolean isWakeRequested(TileStorage storage) {
        return storage.wakeRequested;
    }

    static Hashtable getEntries(TileStorage storage) {
        return storage.tiles;
    }

    /**
     * Always clears the flag and returns false, whatever flag is passed.
     */
    static boolean clearWakeRequest(TileStorage storage, boolean flag) {
        storage.wakeRequested = false;
        return false;
    }

    static Hashtable getPending(TileStorage storage) {
        return storage.pending;
    }

    /**
     * Counts tiles in all pending bundles; the writer compares this to byteLimit.
     */
    static int getPendingBytes(TileStorage storage) {
        TileStorage target = storage;
        int sum = 0;
        int count = target.pending.size();
        Enumeration elements = target.pending.elements();

        for (int i = 0; i < count; ++i) {
            TileBundle entry = (TileBundle) elements.nextElement();
            sum += TileBundle.countBits(entry.level);
        }

        return sum;
    }

    /**
     * Always sets dirty to true and returns true, whatever flag is passed.
     */
    static boolean setDirty(TileStorage storage, boolean flag) {
        storage.dirty = true;
        return true;
    }

    static Tracker getBackingStore(TileStorage storage) {
        return storage.backingStore;
    }

    static ProgressListener getListener(TileStorage storage) {
        return storage.listener;
    }
}
