/*
 * Stand-in: MicroEmulator has no "sms:" scheme; Connector.open("sms://...") comes here. It stands
 * for the phone's SMS service behind the JSR-120 stand-in in javax.wireless.messaging:
 * - sent: each message sent is appended to the file that the system property "sms.outbox" names
 *   (default sms-outbox.txt in the working folder) as a line "to <address>" then its text and a
 *   line ".";
 * - received: a connection opened on a port ("sms://:5000") receives the files put in the folder
 *   "sms.inbox"/<port> (default sms-inbox/<port>), oldest first: line 1 is the sender's address,
 *   the rest is the text; each file is deleted once received.
 */
package org.microemu.cldc.sms;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Comparator;

import javax.wireless.messaging.Message;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

import org.microemu.cldc.ClosedConnection;

public class Connection implements ClosedConnection, MessageConnection {
    private String address;
    private String port;
    private volatile boolean closed;

    public javax.microedition.io.Connection open(String name) throws IOException {
        String rest = name.substring(name.indexOf("//") + 2);
        int colon = rest.lastIndexOf(':');
        address = colon < 0 ? rest : rest.substring(0, colon);
        port = colon < 0 ? "" : rest.substring(colon + 1);
        return this;
    }

    public Message newMessage(String type) {
        Text m = new Text();
        m.setAddress(address.length() > 0 ? "sms://" + address : null);
        return m;
    }

    public void send(Message message) throws IOException {
        String to = message.getAddress();
        String text = message instanceof TextMessage ? ((TextMessage) message).getPayloadText() : "";
        File out = new File(System.getProperty("sms.outbox", "sms-outbox.txt"));
        synchronized (Connection.class) {
            Writer w = new OutputStreamWriter(new FileOutputStream(out, true), StandardCharsets.UTF_8);
            try {
                w.write("to " + to + "\n" + text + "\n.\n");
            } finally {
                w.close();
            }
        }
    }

    /** Blocks until a message file is in this port's inbox folder, or the connection is closed. */
    public Message receive() throws IOException {
        File dir = new File(System.getProperty("sms.inbox", "sms-inbox"), port);
        while (!closed) {
            File[] files = dir.listFiles();
            if (files != null && files.length > 0) {
                Arrays.sort(files, Comparator.comparingLong(File::lastModified));
                String content = new String(Files.readAllBytes(files[0].toPath()), StandardCharsets.UTF_8);
                files[0].delete();
                int nl = content.indexOf('\n');
                Text m = new Text();
                m.setAddress(nl < 0 ? content.trim() : content.substring(0, nl).trim());
                m.setPayloadText(nl < 0 ? "" : content.substring(nl + 1));
                return m;
            }
            try {
                Thread.sleep(500);
            } catch (InterruptedException e) {
                throw new InterruptedIOException();
            }
        }
        throw new IOException("connection closed");
    }

    public void close() {
        closed = true;
    }

    static final class Text implements TextMessage {
        private String address;
        private String text;

        public String getAddress() {
            return address;
        }

        public void setAddress(String address) {
            this.address = address;
        }

        public String getPayloadText() {
            return text;
        }

        public void setPayloadText(String text) {
            this.text = text;
        }
    }
}
