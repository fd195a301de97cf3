/*
 * Callbacks for sensor attach, detach and reads, fixes and fix updates, demo start, pause, resume,
 * reset, ticks, stream closing and typed messages.
 */
package inca.positioning;

public interface PositionListener {
    void onSensorRead(RouteState sensor, int durationMs);

    void onDemoStart();

    void onReset();

    void onFix(TrafficAlternatives alternatives);

    void onResume();

    void onTick(int tick);

    void onSensorDetached(RouteState sensor);

    void onStreamClosed();

    void onSensorAttached(RouteState sensor);

    void onFixUpdate(boolean hadFix, TrafficAlternatives alternatives, boolean firstFix);

    void onPause();

    void onMessage(byte type, String message);
}
