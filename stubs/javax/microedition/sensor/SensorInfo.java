/* Stand-in for JSR-256's SensorInfo (see SensorManager). */
package javax.microedition.sensor;

public final class SensorInfo {
    private final String quantity;

    SensorInfo(String quantity) {
        this.quantity = quantity;
    }

    public String getQuantity() {
        return quantity;
    }

    public String getUrl() {
        return "sensor:" + quantity;
    }
}
