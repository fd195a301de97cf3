/*
 * Stand-in: MicroEmulator has no "sensor:" scheme; Connector.open("sensor:<quantity>") comes here.
 * It is the JSR-256 sensor connection of the stand-in in javax.microedition.sensor (see
 * SensorManager there for where the readings come from).
 */
package org.microemu.cldc.sensor;

import java.io.IOException;
import java.util.List;

import javax.microedition.sensor.ChannelInfo;
import javax.microedition.sensor.Data;
import javax.microedition.sensor.DataListener;
import javax.microedition.sensor.SensorConnection;
import javax.microedition.sensor.SensorManager;

import org.microemu.cldc.ClosedConnection;

public class Connection implements ClosedConnection, SensorConnection, Runnable {
    private static final String[] AXES = {"axis_x", "axis_y", "axis_z"};

    private String quantity;
    private List<double[]> readings;
    private DataListener listener;
    private Thread thread;

    public javax.microedition.io.Connection open(String name) throws IOException {
        quantity = name.substring(name.indexOf(':') + 1).split(";")[0];
        readings = SensorManager.readings(quantity);
        if (readings.isEmpty()) {
            throw new IOException("no sensor " + quantity);
        }
        return this;
    }

    public synchronized void setDataListener(DataListener listener, int bufferSize) {
        this.listener = listener;
        if (thread == null) {
            thread = new Thread(this, "sensor-" + quantity);
            thread.setDaemon(true);
            thread.start();
        }
    }

    public synchronized void removeDataListener() {
        listener = null;
    }

    public synchronized void close() {
        listener = null;
        if (thread != null) {
            thread.interrupt();
            thread = null;
        }
    }

    public void run() {
        try {
            for (int i = 0; i < readings.size(); i++) {
                DataListener l;
                synchronized (this) {
                    l = listener;
                }
                if (l != null) {
                    l.dataReceived(this, toData(readings.get(i)), false);
                }
                Thread.sleep(1000);
            }
        } catch (InterruptedException e) {
            // closed
        }
    }

    /** One value is one channel named after the quantity; several are the x, y, z axes. */
    private Data[] toData(double[] values) {
        if (values.length == 1) {
            return new Data[] {new Data(new ChannelInfo(quantity), values)};
        }
        Data[] data = new Data[values.length];
        for (int i = 0; i < values.length; i++) {
            String name = i < AXES.length ? AXES[i] : "channel_" + i;
            data[i] = new Data(new ChannelInfo(name), new double[] {values[i]});
        }
        return data;
    }
}
