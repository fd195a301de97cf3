package inca.app;

import app.core2.Reading;

import inca.sensor.SensorMonitor;

import java.util.Calendar;

/**
 * The phone's battery charge, network field intensity and clock, as the phone data widget shows
 * them. The first two are the SensorMonitor's readings; -1 while the device gives none.
 */
public final class PhoneStatus {
    /** Null when the device has no sensor API. */
    private final SensorMonitor monitor;

    public PhoneStatus(SensorMonitor monitor) {
        this.monitor = monitor;
    }

    /** Battery charge 0-100, -1 unknown. */
    public final int getBatteryLevel() {
        return level(1);
    }

    /** Network field intensity 0-100, -1 unknown. */
    public final int getSignalLevel() {
        return level(2);
    }

    /** Local time of day in seconds (0-86399). */
    public final int getTimeSeconds() {
        Calendar now = Calendar.getInstance();
        return now.get(Calendar.HOUR_OF_DAY) * 3600 + now.get(Calendar.MINUTE) * 60 + now.get(Calendar.SECOND);
    }

    private int level(int type) {
        Reading reading = monitor != null ? monitor.getReading(type) : null;
        return reading != null ? reading.getValue() : -1;
    }
}
