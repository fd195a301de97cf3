/*
 * Holds one mutable position reading as plain public fields, where Integer.MIN_VALUE, -1 or 0 mark
 * a field as unset. The constructor calls reset so a new object starts in that unset state, and
 * copyFrom later overwrites it from another instance.
 */
package app.data;

public final class PositionFix {
	public int latitude;

    public int longitude;

    public int accuracy;

    public int fixQuality;

    /**
     * Private, so outside this class it changes only through reset and copyFrom.
     */
    private int headingAccuracy;

    public int heading;

    public int fixAge;

    public int altitude;

    public int altitudeAccuracy;

    public int speedAccuracy;

    public long timestamp;

    public int speed;

    public int status;
    
    public byte source = 0;

    public PositionFix() {
        this.reset();
    }

    /**
     * Copies all fourteen fields one by one, including the private headingAccuracy; a null fix
     * throws NullPointerException at the first read.
     */
    public final void copyFrom(PositionFix fix) {
        this.latitude = fix.latitude;
        this.longitude = fix.longitude;
        this.accuracy = fix.accuracy;
        this.fixQuality = fix.fixQuality;
        this.headingAccuracy = fix.headingAccuracy;
        this.heading = fix.heading;
        this.fixAge = fix.fixAge;
        this.altitude = fix.altitude;
        this.altitudeAccuracy = fix.altitudeAccuracy;
        this.speedAccuracy = fix.speedAccuracy;
        this.timestamp = fix.timestamp;
        this.speed = fix.speed;
        this.status = fix.status;
        this.source = fix.source;
    }

    /**
     * Unset markers differ per field: Integer.MIN_VALUE for latitude, longitude and
     * altitudeAccuracy, -1 for the other measures and timestamp, and 0 for fixAge, status and
     * source, so any check must use the marker of that field.
     */
    public final void reset() {
        this.latitude = Integer.MIN_VALUE;
        this.longitude = Integer.MIN_VALUE;
        this.accuracy = -1;
        this.fixQuality = -1;
        this.headingAccuracy = -1;
        this.heading = -1;
        this.fixAge = 0;
        this.altitude = -1;
        this.altitudeAccuracy = Integer.MIN_VALUE;
        this.speedAccuracy = -1;
        this.timestamp = -1L;
        this.speed = -1;
        this.status = 0;
        this.source = 0;
    }

    /**
     * Reports only latitude, longitude, accuracy, heading and source, not the full state.
     */
    public final String toString() {
        return new StringBuffer().append("m_lat = ").append(this.latitude).append(" m_lon = ").append(this.longitude).append(" m_posAccuracy = ").append(this.accuracy).append(" m_heading = ").append(this.heading).append("m_source = ").append(this.source).toString();
    }
}
