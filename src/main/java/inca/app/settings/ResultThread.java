/*
 * Runs on its own thread: under the owner's TileStorage lock it asks the backing store whether it
 * is ready, then passes that answer to the owner's listener, if one is set, through
 * scheduleRefresh.
 */
package inca.app.settings;

import app.map.CacheNode;

final class ResultThread extends Thread {

    private final CacheNode primaryCallback;
    private final CacheNode secondaryCallback;
    private final long startedAt;
    private final int attempt;
    private final TileStorage owner;

    ResultThread(TileStorage owner, String name, CacheNode primary, CacheNode secondary, long startedAt, int attempt) {
        super(name);
        this.owner = owner;
        this.primaryCallback = primary;
        this.secondaryCallback = secondary;
        this.startedAt = startedAt;
        this.attempt = attempt;
    }

    public final void run() {
        boolean result;
        // Locks the same object as other code using getLock(owner), so the commit does not
        // overlap their access.
        synchronized (TileStorage.getLock(owner)) {
            result = TileStorage.getBackingStore(owner).isReady();
        }
        // The readiness check runs under the lock, but the listener is called outside it.
        if (TileStorage.getListener(owner) != null) {
            TileStorage.getListener(owner).scheduleRefresh(result);
        }
    }
}
