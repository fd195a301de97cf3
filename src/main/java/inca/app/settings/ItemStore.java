package inca.app.settings;

import app.place.Place;

/**
 * The revision of the items the map draws on its tiles (pins, places, the render mode's layers).
 * A tile whose objects were loaded at an older revision is loaded again; the revision also goes
 * to the server with the session's lane list.
 */
public final class ItemStore {

    /** Map style a place is shown in when it names none (the destination screen's own). */
    private static final int DEFAULT_STYLE = 12;

    /** Raised each time the drawn items change; tiles compare their version with it. */
    public static int revision = 0;

    private ItemStore() {
    }

    /** The drawn items changed (e.g. the map's render mode): every tile's objects are stale. */
    public static void bumpModCount() {
        revision++;
    }

    public static int getModCount() {
        return revision;
    }

    /**
     * The map style (zoom/style id) the destination screen shows a place in: the one the place
     * carries ("ZL"), else the destination screen's default.
     */
    public static int iconIndexFor(Place place) {
        int style = place.getZoomLevel();
        return style >= 0 ? style : DEFAULT_STYLE;
    }
}
