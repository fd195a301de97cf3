/* Stand-in for JSR-256's ChannelInfo (see SensorManager). */
package javax.microedition.sensor;

public final class ChannelInfo {
    private final String name;

    public ChannelInfo(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
