/*
 * Listener for a timeout and for commands with a byte type and string data.
 */
package app.core2;

public interface CommandListener
{
	void onTimeout();

	void onCommand(byte type, String data);
}
