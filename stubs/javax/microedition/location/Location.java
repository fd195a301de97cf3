/* Stand-in for JSR-179's Location (see Criteria): one fix of the fix file. */
package javax.microedition.location;

public class Location {
    private final QualifiedCoordinates coordinates;
    private final float speed;
    private final float course;
    private final String nmea;

    /** A null coordinates object makes an invalid location. */
    public Location(QualifiedCoordinates coordinates, float speed, float course, String nmea) {
        this.coordinates = coordinates;
        this.speed = speed;
        this.course = course;
        this.nmea = nmea;
    }

    public boolean isValid() {
        return coordinates != null;
    }

    public QualifiedCoordinates getQualifiedCoordinates() {
        return coordinates;
    }

    public float getSpeed() {
        return speed;
    }

    public float getCourse() {
        return course;
    }

    /** The NMEA sentence of the fix for "application/X-jsr179-location-nmea", else null. */
    public String getExtraInfo(String mimeType) {
        return "application/X-jsr179-location-nmea".equals(mimeType) ? nmea : null;
    }
}
