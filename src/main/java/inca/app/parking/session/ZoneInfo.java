package inca.app.parking.session;

/**
 * Class ZoneInfo
 * Takes the information of zone.
 */
public final class ZoneInfo {
	/**
	 * Defaults to empty strings rather than null.
	 */
	public ZoneInfo() {
		this("", "");
	}
	/**
	 * ParkingController passes the name and code from consecutive cities items. Selecting a zone
	 * keeps only its code.
	 */
	public ZoneInfo(String zoneName, String zoneCode) {
		this.zoneName = zoneName;
		this.zoneCode = zoneCode;
	}
	/** return zoneName which is the name of the zone with this method 
	 */
	public String getZoneName() {
		return zoneName;
	}
	/** return zoneCode which is the code of the zone with this method 
	 */
	public String getZoneCode() {
		return zoneCode;
	}
	/**
	 * Shows zone name and zone code in format.
	 */
	public String toString() {
		StringBuffer sb = new StringBuffer();
		sb.append("zoneName=").append(zoneName).append(", ");
		sb.append("zoneCode=").append(zoneCode);
		return sb.toString();
	}
	
	private String zoneName;
	private String zoneCode;
}
