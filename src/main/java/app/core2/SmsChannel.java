package app.core2;

import java.io.IOException;

import javax.wireless.messaging.TextMessage;

/**
 * One SMS connection (app.sms.SmsConnection over JSR-120): open a "sms://" URL, send a text to a
 * number, receive the next text message (blocking; its address is the sender), close.
 */
public interface SmsChannel
{
	void close() throws IOException;

	TextMessage receive() throws IOException;

	void open(String url) throws IOException;

	void send(String number, String text) throws IOException;
}
