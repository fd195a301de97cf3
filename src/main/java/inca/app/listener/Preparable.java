/*
 * Single-method contract for objects that can be told to prepare.
 */
package inca.app.listener;

public interface Preparable {
	void prepare();
}
