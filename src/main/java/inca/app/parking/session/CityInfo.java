package inca.app.parking.session;

import java.util.Vector;

/**
 * Class CityInfo
 * Holds a city name and the parking zones of the city.
 */
public final class CityInfo {
	public CityInfo() {
		this("", new Vector());
	}
	/**
	 * Starts with an empty vector, so getZone works before setZones.
	 */
	public CityInfo(String cityName) {
		this(cityName, new Vector());
	}
	private CityInfo(String cityName, Vector zones) {
		this.cityName = cityName;
		this.zones = zones;
	}
	/** return cityName which is the name of the city with this method 
	 */
	public String getCityName() {
		return cityName;
	}
	/** return PARKING ZONES of the city with this method 
	 */
	public Vector getZones() {
		return zones;
	}

	/**
	 * An out-of-range index returns null, and selectZone then keeps the earlier selection.
	 */
	public ZoneInfo getZone(int index) {
		if (index >= 0 && index < zones.size()) {
			return (ZoneInfo) zones.elementAt(index);
		}
		return null;
	}
	/**
	 * replaces the zones Vector of the city
	 */
	public void setZones(Vector zones) {
		// Keeps the given vector itself, so the caller's later changes show here.
		this.zones = zones;
	}
	/**
	 * Shows city name and zones in format.
	 */
	public String toString() {
		StringBuffer sb = new StringBuffer();

		sb.append("[cityName=").append(cityName).append(", ");

		if (zones != null) {
			for (int i = 0, n = zones.size(); i < n; i++) {
				sb.append(zones.elementAt(i).toString());
				// The separator goes only between zones, never after the last one.
				if ((i + 1) < zones.size()) {
					sb.append(", ");
				}
			}
		}
		sb.append("]");

		return sb.toString();
	}

	private String cityName;
	private Vector zones;
}
