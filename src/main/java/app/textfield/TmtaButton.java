package app.textfield;

import app.core.Canvas2;
import app.core.ComponentContainer;
import app.core.WrapperPanel;
import app.core.layout.GridLayout;
import app.core.geom.Size;

/**
 * tmta button GUI
 */

public final class TmtaButton extends WrapperPanel {

    // label
    private TextArea label;

    // caption
    private TextArea caption;

    // container
    private ComponentContainer container;

    // selected state
    private boolean selected = false;


    /**
     * Constructs a new instance of tmta button.
     * @param  labelText the label text
     * @param  captionText the caption text
     */
    private TmtaButton(String labelText, String captionText) {
        // The constructor is private, so the no-argument constructor below is the only way to
        // create a button, and both texts start empty.
        super();

        label = new TextArea(labelText);
        label.setAutoMargin(false);

        caption = new TextArea();
        caption.setWrap(true);
        // Wrapping and the maximum width are applied before the caption text is set, so the text
        // arrives with both settings already in place.
        caption.setMaxWidth(2);

        caption.setText(captionText);

        container = new ComponentContainer();
        // The adding order fixes the grid order: the caption takes the first cell and the label
        // the second.
        container.setLayout(new GridLayout(2));

        container.addComponent(caption);
        container.addComponent(label);
    }

    /**
     * Constructs a new instance of tmta button.
     */
    public TmtaButton() {
        this("", "");
    }

    /**
     * Returns the string representation of this component.
     * @return  the string representation
     * @see     Object#toString
     */
    public final String toString() {
        return "TMTAButton";
    }

    /**
     * Returns the name of this UI component.
     * @return  the name
     */
    protected final String getTypeName() {
        return "TMTAButton";
    }

    /**
     * Checks if the TMTAButton is selected.
     * @return  true if it is selected, otherwise false
     */
    public final boolean isSelected() {
        return this.selected;
    }

    /**
     * Sets the text to be displayed in the label of the button.
     * @param  value the text to be displayed
     */
    public final void setLabelText(String value) {
        label.setText(value);
        // computeLayoutSize reports the container's preferred size, so a changed text must ask the
        // container to lay itself out again.
        container.requestLayout();
    }

    /**
     * Sets the caption for this button.
     * @param  value the caption string
     */
    public final void setCaption(String value) {
        caption.setText(value);
        // Same reason as for the label: a new caption can change the container's preferred size.
        container.requestLayout();
    }

    /**
     * Specifies the character offset of label text in the text area.
     * @param  value the offset of the text
     */
    public final void setLabelOffset(int value) {
        // Unlike the text setters, this does not request a new layout.
        label.setOffset(value);
    }

    /**
     * Turns off the wrapping of the label text; the argument is ignored.
     * @param  value ignored
     */
    public final void setLabelEnabled(boolean value) {
        // The argument is never read; every call only switches label wrapping off.
        label.setWrap(false);
    }

    /**
     * Paints the content of the button.
     * @param  canvas the canvas to paint on
     */
    public final void paint(Canvas2 canvas) {
        // All drawing is delegated to the container that holds the caption and the label.
        container.paint(canvas);
    }

    /**
     * Returns the content size for this button, taken from the preferred
     * size of its container (the toolkit's computeLayoutSize, which the layouts ask).
     * @return  the content size for this button
     */
     protected final Size computeLayoutSize() {
         return this.container.getPreferredSize();
     }

    /**
     * Returns the label text area for this button.
     * @return  the label text area for this button
     */
     public final TextArea getLabel() {
         return this.label;
     }

    /**
     * Returns the caption text area for this button.
     * @return  the caption text area for this button
     */
     public final TextArea getCaption() {
         return this.caption;
     }

    /**
     * Sets this button's width to a specified value.
     * @param  value an integer giving the width in pixels
     */
    public final void setWidth(int value) {
        // Every geometry setter updates both the wrapper and the container, so the container
        // always covers the button's own bounds.
        super.setWidth(value);
        this.container.setWidth(value);
    }

    /**
     * Sets this button's height to a specified value.
     * @param  value an integer giving the height in pixels
     */
    public final void setHeight(int value) {
        super.setHeight(value);
        this.container.setHeight(value);
    }

    /**
     * Sets this button's size to a specified value.
     * @param  value the new size
     */
    public final void setSize(Size value) {
        super.setSize(value);
        // The container takes the new size as separate width and height calls.
        this.container.setWidth(value.getWidth());
        this.container.setHeight(value.getHeight());
    }

    /**
     * Sets this button's x-coordinate to a given position.
     * @param  value an integer giving the x-coordinate in pixels
     * @see    TmtaButton#setY
     */
    public final void setX(int value) {
        super.setX(value);
        this.container.setX(value);
    }

    /**
     * Sets this button's y-coordinate to a given position.
     * @param  value an integer giving the y-coordinate in pixels
     * @see    TmtaButton#setX
     */
    public final void setY(int value) {
        super.setY(value);
        this.container.setY(value);
    }

    /**
     * Controls the visibility of this button on the screen.
     * @param  value a boolean parameter for controling TMTAButton's
     *         visible state
     */
    public final void setVisible(boolean value) {
        // Only the wrapper's visibility changes here; the container is not touched.
        super.setVisible(value);
    }

    /**
     * Marks this button and its text areas as focused.
     */
    protected final void focusGained() {
        super.focusGained();
        // The selected state follows focus: it is true only between onFocus and onBlur, which is
        // what isSelected reports.
        this.selected = true;
        this.caption.setFocused(true);
        this.label.setFocused(true);
    }

    /**
     * Marks this button and its text areas as not focused.
     */
    protected final void focusLost() {
        super.focusLost();
        // onBlur undoes exactly what onFocus set, for the button and for both text areas.
        this.selected = false;
        this.caption.setFocused(false);
        this.label.setFocused(false);
    }
}
