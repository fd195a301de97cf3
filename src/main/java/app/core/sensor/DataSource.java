package app.core.sensor;

import app.connection.CellSource;
import app.data.FixSource;

/**
 * The platform's positioning inputs as PositionEngine uses them: the cell identity, and the fix
 * stream chosen by the settings (NMEA stream reader, JSR-179 sampler, UDP feed or demo drive).
 */
public interface DataSource extends CellSource {

    /** True when the platform can tell its cell, so a cell position can be asked of the server. */
    boolean isAvailable();

    /** Opens the fix stream the settings choose; null when none can be opened. */
    FixSource openRouteTracker();
}
