/* Stand-in for JSR-256's Data (see SensorManager): the values of one channel. */
package javax.microedition.sensor;

public final class Data {
    private final ChannelInfo channel;
    private final double[] values;

    public Data(ChannelInfo channel, double[] values) {
        this.channel = channel;
        this.values = values;
    }

    public ChannelInfo getChannelInfo() {
        return channel;
    }

    public double[] getDoubleValues() {
        return values;
    }

    public int[] getIntValues() {
        int[] ints = new int[values.length];
        for (int i = 0; i < values.length; i++) {
            ints[i] = (int) Math.round(values[i]);
        }
        return ints;
    }
}
