package app.core2;

/**
 * Dispatches an id with a SensorSink and a completion Callback.
 */
public interface RequestSink
{
	void register(SensorSink sensorSink, String id, Callback callback);
}
