package app.textfield;

import app.core.Command2;
import app.core.event.ActionEvent;

/**
 * Represents the clear command of the combo box.
 */
final class ClearAction extends Command2 {

    // the combo box
    private final AutoCompleteTextField combo;


    /**
     * Constructs a new clear command.
     * @param combo the combo box
     * @param label the command caption
     */
    ClearAction(AutoCompleteTextField combo, String label) {
        super(label);
        this.combo = combo;
    }

    /**
     * The callback function which is triggered when the execution of
     * the command has been done.
     * @param event the associated event data
     */
    public final void onAction(ActionEvent event) {
        // The event is not read; clearing is left entirely to the combo box's onClear.
        this.combo.onClear();
    }
}
