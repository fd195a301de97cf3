/*
 * Contract for a component that is attached to a session and route guide, configured, started,
 * asked to score a fix against a reference, and stopped.
 */
package app.model;

import app.data.PositionFix;
import app.map.util.RouteGuide;
import app.traffic.Session;

public interface Tracker {
	void attach(Session tracker, RouteGuide guide);
	void configure(int windowMinutes, int testMs, int hopMs, int accuracyM, int hops, boolean flag, boolean active);
	void start();
	int score(PositionFix current, PositionFix reference, ScanState state);
	void stop();
}
