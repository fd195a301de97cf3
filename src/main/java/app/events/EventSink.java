/*
 * Contract with a membership query, a readiness check, enable and level setters, and start.
 */
package app.events;

public interface EventSink {
	boolean contains(int[] set, int key);
	boolean isReady();
	void setEnabled(boolean flag);
	void setLevel(int level);
	void start();
}
