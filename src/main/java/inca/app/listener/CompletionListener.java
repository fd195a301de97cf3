/*
 * Single-method callback that is handed a Place through onComplete.
 */
package inca.app.listener;

import app.place.Place;

public interface CompletionListener {
	void onComplete(Place place);
}
