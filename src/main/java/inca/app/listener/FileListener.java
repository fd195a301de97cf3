/*
 * Callback pair notified by name when a file is added or removed.
 */
package inca.app.listener;

public interface FileListener {
	void onFileAdded(String name);
	void onFileRemoved(String name);
}
