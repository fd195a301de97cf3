package app.core;

import app.core.event.ActionEvent;
import app.core.event.CommandListener2;

/**
 * A command: a label, an optional icon and an id. fire() runs the command's own onAction and
 * then, unless that consumed the event, its listener.
 */
public class Command2 {
    private final String label;
    private final BaseImage icon;
    private final int id;
    private CommandListener2 listener;

    public Command2(String label) {
        this(label, null, 0);
    }

    public Command2(String label, int id) {
        this(label, null, id);
    }

    public Command2(String label, BaseImage icon, int id) {
        this.label = label;
        this.icon = icon;
        this.id = id;
    }

    public int getId() {
        return id;
    }

    /** The id; some callers know it as the command type. */
    public int getType() {
        return id;
    }

    public String getLabel() {
        return label;
    }

    public BaseImage getIcon() {
        return icon;
    }

    /** Name of the action this command runs; the label unless a subclass names it. */
    public String getActionName() {
        return getLabel();
    }

    public void setListener(CommandListener2 listener) {
        this.listener = listener;
    }

    /**
     * Fires the command: its own onAction first, then its listener if the event is still
     * unconsumed.
     */
    public void fire(ActionEvent event) {
        onAction(event);
        if (!event.isConsumed() && listener != null) {
            listener.onAction(event);
        }
    }

    /** What the command itself does when fired; subclasses override it. */
    public void onAction(ActionEvent event) {
    }

    public String toString() {
        return getLabel();
    }
}
