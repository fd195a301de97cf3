/*
 * Loops forever while holding the storage lock: it waits up to waitMillis unless a wake request is
 * set, trims the LRU index when it is too large, then drains pending bundles one at a time through
 * drainPending and writeNext. Every piece of state it uses is reached through TileStorage's static
 * accessors. putTile, stop and close take the same lock, so they block while a drain is running.
 */
package inca.app.settings;

// Background thread of TileStorage: evicts old entries when the cache grows too
// large and writes pending tile bundles to the backing store.
final class TileWriterThread extends Thread {
    private final TileStorage tileStorage;

    TileWriterThread(TileStorage tileStorage, String name) {
        super(name);
        this.tileStorage = tileStorage;
    }

    public final void run() {
        int batchCount = 0;
        boolean flushMore = true;
        boolean flushNeeded = false;

        while (true) {
            synchronized (TileStorage.getLock(tileStorage)) {
                try {
                    if (!TileStorage.isWakeRequested(tileStorage)) {
                        flushNeeded = false;
                        // The wait releases the lock so other threads can queue tiles; close sets
                        // wakeRequested and notifies, which skips the timed-out branch below.
                        TileStorage.getLock(tileStorage).wait(TileStorage.waitMillis);

                        // woke up by timeout rather than by a wake request
                        if (!TileStorage.isWakeRequested(tileStorage)) {
                            flushNeeded = true;

                            try {
                                int cacheSize = TileStorage.getEntries(tileStorage).size();

                                if (cacheSize > TileStorage.trimTarget) {
                                    // With a capacity of 1000, trimTarget is 950, so 960 entries
                                    // give evictTo(960, 950), which removes 10 entries from the
                                    // least recently used head.
                                    tileStorage.evictTo(cacheSize, TileStorage.trimTarget);
                                    tileStorage.writeNext();
                                }
                            } catch (Exception e1) {
                                e1.printStackTrace();
                            }

                            TileStorage.clearWakeRequest(tileStorage, false);
                        }
                    }

                    int cacheSize = TileStorage.getEntries(tileStorage).size();
                    int pendingSize = TileStorage.getPending(tileStorage).size();
                    int totalEntries = cacheSize + pendingSize;

                    // Cached plus pending entries are counted against maxEntries, which equals
                    // capacity.
                    if (totalEntries > TileStorage.maxEntries) {
                        tileStorage.evictTo(cacheSize, TileStorage.trimTarget);
                        tileStorage.writeNext();
                    }

                    TileStorage.clearWakeRequest(tileStorage, false);

                    // A flush happens after a timed-out wait, once the pending count reaches
                    // flushThreshold, or once the pending tile count exceeds byteLimit.
                    if (TileStorage.getPending(tileStorage) != null && !TileStorage.getPending(tileStorage).isEmpty()
                            && (flushNeeded || pendingSize >= TileStorage.flushThreshold ||
                            TileStorage.getPendingBytes(tileStorage) > TileStorage.byteLimit)) {
                        while (flushMore) {
                            flushMore = tileStorage.drainPending();
                            ++batchCount;

                            // write out every 15 bundles and after the last one
                            if (batchCount % 15 == 0 || !flushMore) {
                                TileStorage.setDirty(tileStorage, true);
                                tileStorage.writeNext();
                            }
                        }
                    }

                    // Resets the drain loop so the next cycle runs it again.
                    flushMore = true;
                    batchCount = 0;
                } catch (Exception ex) {
                    // Errors are printed and the loop keeps running, so the thread never exits.
                    ex.printStackTrace();
                }
            }
        }
    }
}
