/*
 * Callback with one no-argument notification, requestReceived, that returns nothing.
 */
package app.core2;

public interface Callback
{

	void requestReceived();
}
