/*
 * Holds cell and Wi-Fi readings as strings with a validity flag. toString renders them as a
 * labelled multi-line block, and isUsable tells whether one of these strings carries a value.
 */
package app.report;

public final class LocationReport {
	
	
	public String lac; // Location Area Code
	public String cellId; // Cell ID
	public String mcc; // Current Mobile Country Code
	public String mnc; // Current Mobile Network Code
	public String homeMcc; // Home Mobile Country Code
	public String homeMnc; // Home Mobile Network Code
	public String uniqueCellId; // Unique Cell ID
	public String cellSignal;
	public String wifiMac;
	public String wifiSsid;
	public String wifiSignal;
	public boolean valid = false;
	
	public LocationReport() {
		
	}
	
	/**
	 * A null field appends as the text "null". The latitude and longitude lines always print
	 * "null" because a null String is appended.
	 */
	public String toString(){
		StringBuffer sb = new StringBuffer();
		sb.append( "  GPS / Cell / WiFi data:: \n" );
		sb.append( "  Location Area Code: " ).append( lac );
		sb.append( "\n  Cell ID: " ).append( cellId );
		sb.append( "\n  Current Mobile Country Code: " ).append( mcc );
		sb.append( "\n  Current Mobile Network Code: " ).append( mnc );
		sb.append( "\n  Home Mobile Country Code: " ).append( homeMcc );
		sb.append( "\n  Home Mobile Network Code: " ).append( homeMnc );
		sb.append( "\n  Unique Cell ID: " ).append( uniqueCellId );
		sb.append( "\n  Cell Signal Stregth: " ).append( cellSignal );
		sb.append( "\n  WiFi MAC: " ).append( wifiMac );
		sb.append( "\n  WiFi SSID: " ).append( wifiSsid );
		sb.append( "\n  WiFi Signal Strength: " ).append( wifiSignal );
		sb.append( "\n  Latitude: " ).append( (String) null );
		sb.append( "\n  Longitude: " ).append( (String) null );
		
		return sb.toString();
	}
	
	/**
	 * Whitespace is trimmed before both checks. Null, blank and any case of "null" are rejected,
	 * which matches how toString prints missing fields: " NULL " gives false and "12" gives true.
	 */
	public static boolean isUsable( String val ){
		return (val != null && val.trim().length() > 0 && !val.trim().equalsIgnoreCase("null"));
	}

}
