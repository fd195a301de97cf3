/*
 * Receives Place completion and close events, plus an argument-free flush call.
 */
package inca.app.listener;

import app.place.Place;

public interface LifecycleListener {
	void onComplete(Place place);
	void onClose(Place place);
	void flush();
}
