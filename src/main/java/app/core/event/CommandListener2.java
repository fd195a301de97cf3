package app.core.event;

/**
 * Receives the action events of commands, buttons and lists.
 */
public interface CommandListener2 {
    void onAction(ActionEvent event);
}
