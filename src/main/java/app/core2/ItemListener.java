/*
 * Callbacks about a Message: flag changes, typed text, typed byte data and completion.
 */
package app.core2;

public interface ItemListener
{
	void onFlagChanged(Message msg, boolean flag);

	void onMessage(Message msg, byte type, String text);

	boolean handleData(Message msg, byte type, byte[] data);

	void onDone(Message msg);
}
