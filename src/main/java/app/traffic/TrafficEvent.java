package app.traffic;

import app.map.util.StringPool;

/**
 * Represents the traffic events.
 * 
 */
public final class TrafficEvent {

	public int kind; /** Kind of the event. */
	public int delay; /** Delay. */
	public int startX; /** Start X position */
	public int endX; /** End X position. */
	public int startY; /** Start Y position. */
	public int endY; /** End Y position. */
	public String text; /** Text description. */
	public short code; /** Event code. */
	/**
	 * reset leaves speed alone, so a reused event keeps the last speed until it is set again.
	 */
	public int speed; /** Speed of traffic. */
	public int level; /** Level of traffic. */
	public int lanes; /** Number of lanes event affects. */

	/**
	 * Constructor.
	 */
	public TrafficEvent() {
		this.reset();
	}

	/**
	 * Clears data.
	 */
	public final void reset() {

		// Reset all fields except the speed.
		this.kind = 0;
		this.delay = 0;
		// Unset positions are -1, so a position of 0 counts as set.
		this.startX = -1;
		this.endX = -1;
		this.startY = -1;
		this.endY = -1;
		this.text = null;
		this.code = 0;
		this.level = 0;
		this.lanes = 0;

	}

	/**
	 * Determine the name of the events image.
	 * 
	 * @param eventTypeId
	 *            The event type.
	 * @return The name of the image for that event.
	 */
	public static String getIconPath(int eventTypeId) {
		String imageName;
		// Codes 1 to 6 have their own icon except 3, which shares general.png with every unknown
		// code.
		switch (eventTypeId) {
		case 1: {
			imageName = "/i/traffic/accident.png";
			break;
		}
		case 2: {
			imageName = "/i/traffic/road_block.png";
			break;
		}
		case 3: {
			imageName = "/i/traffic/general.png";
			break;
		}
		case 4: {
			imageName = "/i/traffic/construction.png";
			break;
		}
		case 5: {
			imageName = "/i/traffic/traffic_high.png";
			break;
		}
		case 6: {
			imageName = "/i/traffic/traffic_low.png";
			break;
		}
		default: {
			imageName = "/i/traffic/general.png";
			break;
		}
		}
		return imageName;
	}

	/**
	 * Determine the meaning of the events image.
	 * 
	 * @param eventTypeId
	 *            The event type.
	 * @return The meaning of the image for that event.
	 */
	public static String getLabel(int eventTypeId) {
		// Keep in step with getIconPath: 5 and 6 share one label, and unknown codes get the label
		// of code 3.
		switch (eventTypeId) {
		case 1: {
			return StringPool.getString(193);
		}
		case 2: {
			return StringPool.getString(194);
		}
		case 3: {
			return StringPool.getString(196);
		}
		case 4: {
			return StringPool.getString(195);
		}
		case 5: {
			return StringPool.getString(646);
		}
		case 6: {
			return StringPool.getString(646);
		}
		default: {
			return StringPool.getString(196);
		}
		}
	}
}
