/*
 * Receiver for reset calls, objects posted with an int, and single bytes.
 */
package app.ui.callback;

public interface EventSink
{

    public abstract void reset();

    public abstract void post(Object obj, int i);

    public abstract void write(byte byte0);
}
