/*
 * Declares what a tracker answers: bundle matching, node acceptance, lookup by PlaceKey, sizing a
 * collection, conditional adds and readiness.
 */
package app.ui;

import app.map.CacheNode;
import app.map.PlaceKey;
import app.map.TileBundle;

import java.util.Hashtable;

public interface Tracker {

    public boolean matches(TileBundle item);

    public boolean canHandle(CacheNode node);

    public TileBundle findItem(PlaceKey key);

    public long totalSize(Hashtable collection, CacheNode[] items);

    public boolean tryAdd(CacheNode node, long priority, int size);

    public boolean isReady();
}
