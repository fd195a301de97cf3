/*
 * Receives events as a type string, integer value and parameter string, plus onBack2.
 */
package app.ui.events;

public interface ActionListener {

    public void onEvent(String eventType, int value, String param);

    public void onBack2();

}
