/*
 * Callbacks for a loaded resource and for places loaded per group.
 */
package inca.track;

import app.place.Place;

public interface ResourceListener
{
    void onLoad(String resource);

    void onLoadLayers(String group, Place[] places);
}
