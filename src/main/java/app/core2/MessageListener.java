/*
 * Listener told when a Message is sent and when a string reply arrives.
 */
package app.core2;

public interface MessageListener
{
	void onReply(Message message, String data);

	void onSent(Message message);
}
