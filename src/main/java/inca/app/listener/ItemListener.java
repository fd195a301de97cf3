/*
 * Callback pair told of each Place item that is added or removed.
 */
package inca.app.listener;

import app.place.Place;

public interface ItemListener {
	void onAdd(Place item);
	void onRemove(Place item);
}
