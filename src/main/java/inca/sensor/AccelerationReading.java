package inca.sensor;

import app.ui.core.Reading;

/**
 * A class to hold an acceleration reading.
 */

public final class AccelerationReading extends Reading
{
}
