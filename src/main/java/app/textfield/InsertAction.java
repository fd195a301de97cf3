package app.textfield;

import app.core.Command2;
import app.map.util.StringPool;
import app.core.event.ActionEvent;

/**
 * Represents the insert command of the combo box.
 */
final class InsertAction extends Command2 {

    // the combo box
    private final AutoCompleteTextField combo;


    /**
     * Constructs a new insert command.
     * @param combo the combo box
     * @param label the command caption
     */
    InsertAction(AutoCompleteTextField combo, String label) {
        super(label);
        this.combo = combo;
    }

    /**
     * Returns the caption of this command.
     * @return the caption of this command
     */
    public final String getLabel() {
        // The caption always comes from the string pool, whatever label was passed to the
        // constructor.
        return (StringPool.getString(609));
    }

    /**
     * The callback function which is triggered when the execution of
     * the command has been done.
     * @param event the associated event data
     */
    public final void onAction(ActionEvent event) {

        // Nothing is inserted while the combo box has no selected label.
        String data;

        // checks the selected item
        if (AutoCompleteTextField.getLabel(this.combo) != null) {

            data = this.combo.getText();

            // are there unused characters in the text field?
            if ((data.length() +
                AutoCompleteTextField.getLabel(this.combo).length()) <
                AutoCompleteTextField.maxLengthOf(this.combo)) {

                // The length check is strict: with 5 characters of text, a 3-character label and a
                // maximum of 8, the total 8 is not below 8, so nothing is inserted.
                int pos = this.combo.getCaretPosition();
                StringBuffer buffer = new StringBuffer();

                // creates the resulting string
                if (pos > 0) {
                    // Text before the caret is copied only when the caret is past the start.
                    buffer.append(data.toCharArray(), 0, pos);
                }

                buffer.append(AutoCompleteTextField.getLabel(this.combo));

                if (data.length() > 0) {
                    // The caret is taken to lie between 0 and the text length. The caret then ends
                    // behind the inserted label, for example at 2 + 3 = 5.
                    buffer.append(data.toCharArray(), pos, data.length() - pos);
                }

                // inserts the resulting text at the current caret position
                this.combo.setText(buffer.toString());

                // moves the caret behind the inserted text
                this.combo.setCaretPosition(pos +
                    AutoCompleteTextField.getLabel(this.combo).length());
            }
        }
    }
}
