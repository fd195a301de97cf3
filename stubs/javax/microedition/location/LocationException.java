/* Stand-in for JSR-179's LocationException (see Criteria). */
package javax.microedition.location;

public class LocationException extends Exception {
    public LocationException() {
    }

    public LocationException(String message) {
        super(message);
    }
}
