package app.core;

/**
 * Radio button: a button that becomes selected when clicked.
 */
public class RadioButton extends WrapperPanel {
    private boolean selected;

    public RadioButton(String text) {
        super(text);
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
        repaint();
    }

    protected void fireClick(int keyCode) {
        selected = true;
        super.fireClick(keyCode);
    }

    protected String componentName() {
        return "RadioButton";
    }
}
