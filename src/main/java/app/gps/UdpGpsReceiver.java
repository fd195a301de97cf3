package app.gps;

import app.map.util.ServerParams;

import javax.microedition.io.Connector;
import javax.microedition.io.Datagram;
import javax.microedition.io.DatagramConnection;

/**
 * Receives datagrams on a UDP port and decodes each one with parseSentence.
 */
public final class UdpGpsReceiver
        extends GpsReceiverBase
        implements Runnable {

    private int port;
    private DatagramConnection connection;
    private Thread thread = null;
    private boolean stopped = true;

    private UdpGpsReceiver(int port) {
        this.port = port;
    }

    public UdpGpsReceiver() {
        this(ServerParams.port);
    }

    /**
     * Starts polling on a new receiver thread; a priority between
     * 1 and 10 is applied to that thread.
     */
    public final void setMode(int priority) {
        // A call while already running is ignored. A priority outside 1..10 leaves the thread's
        // default.
        if (!this.stopped) {
            return;
        }
        this.stopped = false;
        this.thread = new Thread(this);
        if (priority > 0 && priority <= 10) {
            this.thread.setPriority(priority);
        }
        this.thread.start();
    }

    public final void reset() {
        // Cleared before closing so the loop ends instead of waiting for another packet.
        this.stopped = true;
        this.closeConnection();
        this.thread = null;
    }

    /**
     * Receiver loop: opens a datagram endpoint on the configured
     * port and parses each received packet.
     */
    public final void run() {
        try {
            this.connection = (DatagramConnection) Connector.open(
                    "datagram://:" + this.port);
        } catch (Exception ex) {
            this.closeConnection();
            return;
        }

        // One buffer and one datagram are reused. The length is restored before each receive so
        // every packet gets the full 1024 bytes.
        byte[] buffer = new byte[1024];
        Datagram datagram;
        try {
            datagram = this.connection.newDatagram(buffer, buffer.length);
        } catch (Exception ex) {
            this.closeConnection();
            return;
        }

        while (!this.stopped) {
            try {
                datagram.reset();
                datagram.setLength(buffer.length);
                // Set before every blocking receive, so status reads 1 while waiting.
                super.status = 1;
                try {
                    this.connection.receive(datagram);
                } catch (Throwable receiveFailure) {
                    // the endpoint is closed or unusable; leave the loop and close it
                    break;
                }
                this.parseSentence(datagram.getData(), datagram.getLength());
            } catch (Throwable ignore) {
                // swallow per-packet failures so one bad datagram
                // does not stop future ones
            }
        }

        this.closeConnection();
    }

    private void closeConnection() {
        if (this.connection != null) {
            try {
                this.connection.close();
            } catch (Exception ignore) {
            }
            this.connection = null;
        }
        // Status returns to 0 whenever the endpoint closes, including when opening fails.
        super.status = 0;
    }

    /**
     * Stops the receiver by delegating to {@link #reset()}.
     */
    public final void start() {
        // Stops the receiver; polling starts only through setMode.
        this.reset();
    }
}
