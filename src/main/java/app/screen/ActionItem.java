/*
 * A command that runs its inherited fire handling first and then, when the event was not consumed
 * and a listener is set, passes the same event to that listener.
 */
package app.screen;

import app.core.Command2;
import app.core.event.ActionEvent;
import app.core.event.CommandListener2;

public final class ActionItem extends Command2 {

    private CommandListener2 listener;

    public ActionItem(String label) {
        super(label);
    }

    public ActionItem(String label, int type) {
        super(label, type);
    }

    public final void setListener(CommandListener2 listener) {
        this.listener = listener;
    }

    public final void fire(ActionEvent e) {
        super.fire(e);
        if (!e.isConsumed() && listener != null) {
            listener.onAction(e);
        }
    }
}
