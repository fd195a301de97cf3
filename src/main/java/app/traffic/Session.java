package app.traffic;

import app.core.list.RouteList;

/**
 * Interface for traffic tracking.
 * 
 * 
 */
public interface Session {

	/**
	 * Sets the flag.
	 * 
	 * @param id
	 *            The id.
	 * @param flag
	 *            The flag.
	 */
	void setFlag(int id, boolean flag);

	/***
	 * Read data into buffer.
	 * 
	 * @param offset
	 *            The offset.
	 * @param buffer
	 *            The buffer.
	 * @return The size.
	 */
	int readInto(int offset, byte[] buffer);

	/**
	 * Attaches route.
	 * 
	 * @param index
	 *            The index.
	 * @param route
	 *            The route.
	 * @return The route index.
	 */
	int attachRoute(int index, Route route);

	/**
	 * Finds route index.
	 * 
	 * @param id
	 *            The id.
	 * @param route
	 *            The route.
	 * @return The index.
	 */
	int findRouteIndex(int id, Route route);

	/**
	 * Loads route.
	 * 
	 * @param route
	 *            The route.
	 */
	void loadRoute(Route route);

	/**
	 * Reads characters.
	 * 
	 * @param offset
	 *            The offset.
	 * @return The characters.
	 */
	char[] readChars(int offset);

	/**
	 * Saves state.
	 * 
	 * @param selectedId
	 *            The selected id.
	 * @param timing
	 *            The timing.
	 * @return The result.
	 */
	int saveState(int selectedId, TimingState timing);

	/**
	 * Saves cursor.
	 * 
	 * @param result
	 *            The result.
	 * @param cursor
	 *            The cursor.
	 * @return The result.
	 */
	int saveCursor(int result, TrackState cursor);

	/**
	 * Sets the enabled state.
	 * 
	 * @param enabled
	 *            The enabled flag.
	 */
	void setEnabled(boolean enabled);

	/**
	 * Gets the input position.
	 * 
	 * @return The position.
	 */
	int getPosition();

	/**
	 * Gets the length.
	 * 
	 * @return The length.
	 */
	int getLength();

	/**
	 * Gets the current capacity.
	 * 
	 * @return The capacity.
	 */
	int getCapacity();

	/**
	 * Returns the count.
	 * 
	 * @return The count.
	 */
	int getCount();

	/**
	 * Gets the index.
	 * 
	 * @return The current index.
	 */
	int getIndex();

	/**
	 * Gets the offset.
	 * 
	 * @return The offset.
	 */
	int getOffset();

	/**
	 * Returns {@code true} if the track has entry.
	 * 
	 * @param offset
	 *            The offset.
	 * @return {@code true} if the track has entry, and {@code false} otherwise.
	 */
	boolean hasEntry(int offset);

	/**
	 * Looks up style index.
	 * 
	 * @param kind
	 *            The style kind.
	 * @return The style index.
	 */
	int lookupKind(int kind);

	/**
	 * Gets the total entries.
	 * 
	 * @return The total.
	 */
	int getTotal();

	/**
	 * Gets the size.
	 * 
	 * @return The size.
	 */
	int getSize();

	/**
	 * Gets the stride.
	 * 
	 * @return The stride.
	 */
	int getStride();

	/**
	 * Gets the flags.
	 * 
	 * @return The flags.
	 */
	int getFlags();

	/**
	 * Tests if the track is ready.
	 * 
	 * @return {@code true} if the track is ready, and {@code false} otherwise.
	 */
	boolean isReady();

	/**
	 * Tests if the track is open.
	 * 
	 * @return {@code true} if the track is open, and {@code false} otherwise.
	 */
	boolean isOpen();

	/**
	 * Sets active state.
	 * 
	 * @param active
	 *            The traffic active flag.
	 */
	void setActive(boolean active);

	/**
	 * Gets the closed state.
	 * 
	 * @return The closed value.
	 */
	boolean isClosed();

	/**
	 * Gets the limit.
	 * 
	 * @return The traffic limit.
	 */
	int getLimit();

	/**
	 * Gets the status.
	 * 
	 * @param id
	 *            The id.
	 * @return The status.
	 */
	int getStatus(int id);

	/**
	 * Sets the data source.
	 * 
	 * @param source
	 *            The source.
	 */
	void setSource(Session source);

	/**
	 * Gets the internal table.
	 * 
	 * @return The table.
	 */
	RouteList getTable();

	/**
	 * Sets the input position.
	 * 
	 * @param position
	 *            The position.
	 */
	void setPosition(int position);

	/**
	 * Sets the depth.
	 * 
	 * @param depth
	 *            The depth.
	 */
	void setDepth(int depth);

	/**
	 * Sets the mode.
	 * 
	 * @param mode
	 *            The mode.
	 */
	void setMode(int mode);

	/**
	 * Sets the speed.
	 * 
	 * @param speed
	 *            The speed.
	 */
	void setSpeed(int speed);

	/**
	 * Sets the level value.
	 * 
	 * @param level
	 *            The level.
	 */
	void setLevel(int level);

	/**
	 * Sets the count.
	 * 
	 * @param count
	 *            The count.
	 */
	void setCount(int count);

	/**
	 * Gets the width.
	 * 
	 * @return The width.
	 */
	int getWidth();

	/**
	 * Sets the current offset.
	 * 
	 * @param offset
	 *            The offset.
	 */
	void setOffset(int offset);

	/**
	 * Gets the height.
	 * 
	 * @return The height.
	 */
	int getHeight();

	/**
	 * Sets the current index.
	 * 
	 * @param index
	 *            The index.
	 */
	void setIndex(int index);

	/**
	 * Gets the base offset.
	 * 
	 * @return The base offset.
	 */
	int getBase();

	/**
	 * Writes bytes.
	 * 
	 * @param data
	 *            The data.
	 * @param offset
	 *            The offset.
	 * @param length
	 *            The length.
	 */
	void writeBytes(byte[] data, int offset, int length);

	/**
	 * Reads bytes.
	 * 
	 * @param data
	 *            The data.
	 * @param offset
	 *            The offset.
	 * @param length
	 *            The length.
	 */
	void readBytes(byte[] data, int offset, int length);

	/**
	 * Writes a block.
	 * 
	 * @param data
	 *            The data.
	 * @param offset
	 *            The offset.
	 * @param length
	 *            The length.
	 */
	void writeBlock(byte[] data, int offset, int length);

	/**
	 * Searches bytes.
	 * 
	 * @param data
	 *            The data.
	 * @param length
	 *            The length.
	 * @return The position.
	 */
	int findBytes(byte[] data, int length);

	/**
	 * Handles a traffic event.
	 * 
	 * @param event
	 *            The event.
	 * @param result
	 *            The result.
	 * @return {@code true} if the event is handled and {@code false} otherwise.
	 */
	boolean applyEvent(TrafficEvent event, int result);

	/**
	 * Handles a traffic marker.
	 * 
	 * @param marker
	 *            The marker.
	 * @param result
	 *            The result.
	 * @return {@code true} if the marker is handled and {@code false} otherwise.
	 */
	boolean applyMarker(Marker marker, int result);

	/**
	 * Gets traffic markers.
	 * 
	 * @param offset
	 *            The offset.
	 * @param index
	 *            The index.
	 * @return The markers.
	 */
	Marker[] getMarkers(int offset, int index);

	/**
	 * Gets the related table.
	 * 
	 * @return The table.
	 */
	SearchTable getSlots();

	/**
	 * Tests the result table.
	 * 
	 * @param table
	 *            The table.
	 * @return The result.
	 */
	int findTable(SearchTable table);

	/**
	 * Matches routes.
	 * 
	 * @param table
	 *            The table.
	 * @return The result.
	 */
	int matchTable(SearchTable table);

	/**
	 * Gets the kind.
	 * 
	 * @param index
	 *            The index.
	 * @return The kind.
	 */
	byte getKind(int index);

	/**
	 * Gets the tag.
	 * 
	 * @param index
	 *            The index.
	 * @return The tag.
	 */
	byte getTag(int index);

	/**
	 * Gets the delay.
	 * 
	 * @param index
	 *            The index.
	 * @return The delay.
	 */
	int getDelay(int index);

	/**
	 * Gets the priority.
	 * 
	 * @param index
	 *            The index.
	 * @return The priority.
	 */
	int getPriority(int index);

	/**
	 * Gets the frame.
	 * 
	 * @param index
	 *            The index.
	 * @return The frame.
	 */
	int getFrame(int index);

	/**
	 * Gets the lane.
	 * 
	 * @param index
	 *            The index.
	 * @return The lane.
	 */
	int getLane(int index);

	/**
	 * Loads the next entry.
	 * 
	 * @param offset
	 *            The current offset.
	 * @return The offset.
	 */
	int nextPhase(int offset);

	/**
	 * Fills the identifiers.
	 * 
	 * @param id
	 *            The id.
	 * @param result
	 *            The result.
	 * @return The id.
	 */
	int fillIds(int id, int[] result);

	/**
	 * Gets the route.
	 * 
	 * @param index
	 *            The index.
	 * @return The route.
	 */
	int getRoute(int index);

	/**
	 * Gets the entry index.
	 * 
	 * @param id
	 *            The id.
	 * @return The index.
	 */
	int getEntryIndex(int id);

	/**
	 * Get the information.
	 * 
	 * @param index
	 *            The index.
	 * @return The information.
	 */
	byte[] readData(int index);

}
