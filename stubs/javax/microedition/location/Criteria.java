/*
 * Stand-in for the JSR-179 Location API (javax.microedition.location), which no registry serves.
 * It holds only the members the app calls; LocationProvider plays the fixes of a file.
 */
package javax.microedition.location;

/** The requirements a provider is chosen by; the stand-in's one provider meets them all. */
public class Criteria {
    public static final int NO_REQUIREMENT = 0;
    public static final int POWER_USAGE_LOW = 1;
    public static final int POWER_USAGE_MEDIUM = 2;
    public static final int POWER_USAGE_HIGH = 3;

    private boolean speedAndCourseRequired;
    private boolean altitudeRequired;
    private int powerConsumption = NO_REQUIREMENT;

    public void setSpeedAndCourseRequired(boolean required) {
        speedAndCourseRequired = required;
    }

    public void setAltitudeRequired(boolean required) {
        altitudeRequired = required;
    }

    public void setPreferredPowerConsumption(int level) {
        powerConsumption = level;
    }

    public boolean isSpeedAndCourseRequired() {
        return speedAndCourseRequired;
    }

    public boolean isAltitudeRequired() {
        return altitudeRequired;
    }

    public int getPreferredPowerConsumption() {
        return powerConsumption;
    }
}
