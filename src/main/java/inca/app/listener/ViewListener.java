/*
 * Receives events carrying a SessionController, plus an argument-free clear notification.
 */
package inca.app.listener;

import inca.app.handlers.SessionController;

public interface ViewListener {
	void onEvent(SessionController handler);
	void onClear();
}
