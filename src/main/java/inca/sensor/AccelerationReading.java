package inca.sensor;

import app.core2.Reading;

/**
 * A class to hold an acceleration reading.
 */

public final class AccelerationReading extends Reading
{
}
