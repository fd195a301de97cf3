/*
 * Single argument-free callback, tick, with no return value.
 */
package inca.app.listener;

public interface TickListener {
	void tick();
}
