/*
 * Two-call contract for starting and stopping an implementing object.
 */
package app.ui.callback;

public interface Lifecycle
{
    void start4();
    void stop();
}
