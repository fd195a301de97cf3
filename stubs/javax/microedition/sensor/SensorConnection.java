/* Stand-in for JSR-256's SensorConnection (see SensorManager). */
package javax.microedition.sensor;

import javax.microedition.io.Connection;

public interface SensorConnection extends Connection {
    void setDataListener(DataListener listener, int bufferSize);

    void removeDataListener();
}
