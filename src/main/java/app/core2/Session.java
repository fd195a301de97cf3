/*
 * Session with a close call and a notification when a tile opens.
 */
package app.core2;

import app.map.Tile;

public interface Session
{
	void close();

	void onOpen(Tile tile);
}
