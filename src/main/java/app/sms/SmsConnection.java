/*
 * Wraps a wireless-messaging MessageConnection for text SMS. open must run before send or receive,
 * because both use the connection it stores. close releases that connection and clears the field,
 * so a second close does nothing.
 */
package app.sms;

import app.core2.SmsChannel;

import java.io.IOException;

import javax.microedition.io.Connector;
import javax.wireless.messaging.Message;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

public final class SmsConnection implements SmsChannel
{
    private MessageConnection connection;

    public final void open(String url) throws IOException
    {
        connection = (MessageConnection) Connector.open(url);
    }

    public final void close() throws IOException
    {
        if (connection != null)
        {
            connection.close();
            connection = null;
        }
    }

    public final void send(String senderNumber, String smsText) throws IOException
    {
        // The message is built from the open connection, and the address passed in becomes its
        // destination.
        TextMessage m = (TextMessage) connection.newMessage(MessageConnection.TEXT_MESSAGE);
        m.setAddress(senderNumber);
        m.setPayloadText(smsText);
        connection.send(m);
    }

    public final TextMessage receive() throws IOException
    {
        // receive blocks until a message arrives; any message that is not text, binary for
        // example, is returned as null.
        Message msg = connection.receive();
        if (msg instanceof TextMessage)
        {
            return (TextMessage) msg;
        }
        return null;
    }
}
