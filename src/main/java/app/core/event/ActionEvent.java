package app.core.event;

import app.core.Command2;

/**
 * Event handed to command listeners when a command fires or a component is activated. A listener
 * that handles it consumes it, and later listeners then leave it alone.
 */
public class ActionEvent {
    private final Object source;
    private final int keyCode;
    private boolean consumed;

    public ActionEvent(Object source) {
        this(source, -1);
    }

    /**
     * @param source  the command or component that fired
     * @param keyCode the key that fired it, or -1 for none (pointer or code)
     */
    public ActionEvent(Object source, int keyCode) {
        this.source = source;
        this.keyCode = keyCode;
    }

    public Object getSource() {
        return source;
    }

    /**
     * The command that fired, or null when the source is not a command.
     */
    public Command2 getCommand() {
        if (source instanceof Command2) {
            return (Command2) source;
        }
        return null;
    }

    /**
     * The key code that fired the event, -1 when no key did.
     */
    public int getKeyEvent() {
        return keyCode;
    }

    public void consume() {
        consumed = true;
    }

    public boolean isConsumed() {
        return consumed;
    }
}
