/*
 * Declares the operations the rest of the program uses on the tile cache: fetching and evicting
 * tiles, batching their requests, route overlays, track recording, persistence and dirty flags.
 * TileCache implements it and hands it out through create and getInstance.
 */
package inca.cache;

import app.data.PositionFix;
import app.map.PlaceKey;
import app.map.Tile;
import inca.track.TileCursor;
import inca.positioning.RouteState;

import java.io.DataOutputStream;
import java.io.IOException;

public interface TileCacheApi {

  void setListener(TileListener listener, int retentionWindow);

  void clearListener();

  Tile fetch(PlaceKey key, int changeMask, boolean keepData, int storeMode);

  Tile getEntry(PlaceKey key);

  void evict(PlaceKey key);

  /**
   * Called from TileRequest.write to fill a request body.
   */
  boolean writeBatch(DataOutputStream stream) throws IOException;

  void clearOverlays();

  void addOverlay(RouteState narrative);

  void invalidate();

  void addIndexEntry(PositionFix fix, boolean force);

  TileCursor findIndexEntry(int time, int flags);

  void clearIndex();

  boolean hasTrack();

  void touch(Tile entry);

  void setPersistent(boolean value);

  boolean getPersistent();

  boolean isDirty();

  void markDirty();

  void clearDirty();

  void refreshAll();

  void markLayerUpdate();

  void applyFlags(int changeMask);

  void start();
}
