package inca.app;

import app.place.Place;

/**
 * Told by MainApp when the server's further details of a place (the more-info request, reply 46)
 * have been read into it.
 */
public interface LocationInfoListener {
    void onInfoReceived(Place place);
}
