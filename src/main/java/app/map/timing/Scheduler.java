package app.map.timing;

import app.connection.CellSource;

/**
 * The platform as the route controller sees it: besides the cell report it gives the alert
 * vibration a pedestrian gets at an instruction (PEDESTRIAN_VIBRATION_ALERT_DURATION ms).
 */
public interface Scheduler extends CellSource {

    /** Vibrates the device for the given time in milliseconds. */
    void delay(int ms);
}
