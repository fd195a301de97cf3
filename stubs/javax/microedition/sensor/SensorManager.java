/*
 * Stand-in for the JSR-256 Mobile Sensor API (javax.microedition.sensor), which no registry serves.
 * It holds only the members the app calls. It stands for the phone's sensors: the readings come
 * from the text file that the system property "sensor.readings" names, one a line:
 *   quantity value [value ...]
 * e.g. "battery_charge 80" or "acceleration 0.1 0.2 9.8" (channels axis_x, axis_y, axis_z).
 * A quantity with at least one line is a sensor; its connection (Connector.open of the info's URL,
 * served by org.microemu.cldc.sensor.Connection) hands its readings to the data listener in order,
 * one a second, then keeps the last. The app also checks "microedition.sensor.version" (set it, e.g.
 * -Dmicroedition.sensor.version=1.0, to have it use the sensors).
 */
package javax.microedition.sensor;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public final class SensorManager {
    private SensorManager() {
    }

    /** The one sensor of the quantity, or an empty array; contextType is not looked at. */
    public static SensorInfo[] findSensors(String quantity, String contextType) {
        if (readings(quantity).isEmpty()) {
            return new SensorInfo[0];
        }
        return new SensorInfo[] {new SensorInfo(quantity)};
    }

    /** The lines of the readings file for the quantity, each as its values. */
    public static List<double[]> readings(String quantity) {
        List<double[]> result = new ArrayList<double[]>();
        String path = System.getProperty("sensor.readings");
        if (path == null) {
            return result;
        }
        try {
            BufferedReader in = new BufferedReader(new FileReader(path));
            try {
                for (String line; (line = in.readLine()) != null;) {
                    String[] f = line.trim().split("\\s+");
                    if (f.length < 2 || !f[0].equals(quantity)) {
                        continue;
                    }
                    double[] v = new double[f.length - 1];
                    for (int i = 1; i < f.length; i++) {
                        v[i - 1] = Double.parseDouble(f[i]);
                    }
                    result.add(v);
                }
            } finally {
                in.close();
            }
        } catch (IOException e) {
            System.err.println("sensor.readings: " + e.getMessage());
        }
        return result;
    }
}
