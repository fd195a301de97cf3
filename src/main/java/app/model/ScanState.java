/*
 * Mutable record of one scan sample: cell identity and signal readings, a position with accuracy
 * and altitude, validity and staleness flags, and motion values. copyFrom and clear overwrite
 * every field in place, so an instance can be refilled from another sample or emptied without
 * allocating.
 */
package app.model;

public final class ScanState {

	public byte kind;

	public int count;
	public int cellId;
	public int mcc;
	public int mnc;
	public int homeMcc;
	public int homeMnc;
	public int flags;
	public int signal;
	public int rssi;

	public int lat;
	public int lon;
	public int accuracy;
	public int altitude;
	public boolean valid;
	public boolean stale;

	public int speed;
	public int bearing;
	public int heading;
	public int fixLatitude;
	public int fixLongitude;
	public int speedAccuracy;

	/**
	 * Copies every field, so this becomes field-for-field equal to
	 * other. other must not be null.
	 */
	public void copyFrom(ScanState other) {
		kind        = other.kind;
		count       = other.count;
		cellId      = other.cellId;
		mcc         = other.mcc;
		mnc         = other.mnc;
		homeMcc     = other.homeMcc;
		homeMnc     = other.homeMnc;
		flags       = other.flags;
		signal      = other.signal;
		rssi        = other.rssi;
		lat         = other.lat;
		lon         = other.lon;
		accuracy    = other.accuracy;
		altitude    = other.altitude;
		valid       = other.valid;
		stale       = other.stale;
		speed       = other.speed;
		bearing     = other.bearing;
		heading     = other.heading;
		fixLatitude = other.fixLatitude;
		fixLongitude = other.fixLongitude;
		speedAccuracy = other.speedAccuracy;
	}

	/**
	 * Resets all 22 fields to the same values a newly constructed instance has. A field added to
	 * the class must be added here and in copyFrom to keep the two in step.
	 */
	public void clear() {
		kind     = 0;
		count    = 0;
		cellId   = 0;
		mcc      = 0;
		mnc      = 0;
		homeMcc  = 0;
		homeMnc  = 0;
		flags    = 0;
		signal   = 0;
		rssi     = 0;
		lat      = 0;
		lon      = 0;
		accuracy = 0;
		altitude = 0;
		valid    = false;
		stale    = false;
		speed    = 0;
		bearing  = 0;
		heading  = 0;
		fixLatitude = 0;
		fixLongitude = 0;
		speedAccuracy = 0;
	}

}
