package app.textfield;

import app.core.Command2;
import app.map.util.StringPool;
import app.core.event.ActionEvent;

/**
 * Represents the switch command of the combo box.
 */
final class CycleAction extends Command2 {

    // the combo box
    private final AutoCompleteTextField combo;


    /**
     * Constructs a new cycle command.
     * @param combo the combo box
     * @param label the command caption
     */
    CycleAction(AutoCompleteTextField combo, String label) {
        super(label);
        this.combo = combo;
    }

    /**
     * Returns the caption of this command.
     * @return the caption of this command
     */
    public final String getLabel() {

        String label;

        // The caption depends only on whether numeric mode is currently active.
        if (this.combo.getMode().equals(AutoCompleteTextField.numericMode)) {
            label = StringPool.getString(580);
        } else {
            label = StringPool.getString(579);
        }

        return (label);
    }

    /**
     * The callback function which is triggered when the execution of
     * the command has been done.
     * @param event the associated event data
     */
    public final void onAction(ActionEvent event) {

        String modes[];

        if (this.combo.getMode().equals(AutoCompleteTextField.numericMode)) {

            modes = this.combo.getModes();

            // Leaving numeric mode picks the first mode in getModes that is not numeric. If there
            // is none, the mode stays unchanged.
            for (int i = 0; i < modes.length; i++) {
                if (!modes[i].equals(AutoCompleteTextField.numericMode)) {
                    this.combo.onSelect(modes[i]);
                    break;
                }
            }
        } else {
            // Every other mode switches to numeric, so the command toggles between numeric and one
            // other mode.
            this.combo.onSelect(AutoCompleteTextField.numericMode);
        }
    }
}
