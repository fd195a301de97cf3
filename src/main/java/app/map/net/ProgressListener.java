package app.map.net;

/**
 * Told when the stored map tiles have been wiped (inca.app.settings.TileStorage.addListener, on
 * its background thread): true when the store committed the deletion.
 */
public interface ProgressListener {

    void scheduleRefresh(boolean done);
}
