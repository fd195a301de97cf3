/*
 * Single callback taking a URL string, a Place response and an AppScreen.
 */
package inca.app.listener;

import app.screen.AppScreen;

import app.place.Place;

public interface RequestHandler {
	void handle(String url, Place response, AppScreen method);
}
