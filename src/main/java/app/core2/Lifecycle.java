/*
 * Listener for start, stop, pause, resume, quit and destroy events, and for map item clicks.
 */
package app.core2;

import app.map.MapObject;

public interface Lifecycle
{
	void onStart();

	void onStop();

	void onPause();

	void onResume();

	void onQuit();

	void onDestroy();

	void onItemClicked(MapObject item);
}
