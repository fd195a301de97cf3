package app.core2;

import java.io.IOException;

/**
 * One SMS connection (app.sms.SmsConnection over JSR-120): open a "sms://" URL, send a text to a
 * number, receive the next message (blocking), close.
 */
public interface SmsChannel
{
	void close() throws IOException;

	SmsMessage receive() throws IOException;

	void open(String url) throws IOException;

	void send(String number, String text) throws IOException;
}
