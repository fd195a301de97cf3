/*
 * Callback that is passed a single boolean enabled flag through onStateChanged.
 */
package inca.app.listener;

public interface StateListener {
	void onStateChanged(boolean enabled);
}
