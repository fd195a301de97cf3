package app.core;

import app.core.geom.Size;

/**
 * Check box: a button with a box before its text; each click toggles the check mark before the
 * listeners hear of it.
 */
public class CheckBox extends WrapperPanel {
    private static final int BOX = 10;

    private boolean checked;
    private int gap = 2;

    public CheckBox(String text) {
        super(text);
    }

    public boolean isChecked() {
        return checked;
    }

    public boolean isSelected() {
        return checked;
    }

    public void setChecked(boolean checked) {
        this.checked = checked;
        repaint();
    }

    /** Space between the box and the text. */
    public void setGap(int gap) {
        this.gap = gap;
        updateLayout(true);
    }

    protected void fireClick(int keyCode) {
        checked = !checked;
        super.fireClick(keyCode);
    }

    protected Size computeLayoutSize() {
        Size s = super.computeLayoutSize();
        return new Size(s.getWidth() + BOX + gap, Math.max(s.getHeight(), BOX));
    }

    /** Draws the box at the left, then the label after it. */
    public void paint(Canvas2 g) {
        int bx = getX() + getStyle().getPadding(LEFT);
        int by = getY() + (getHeight() - BOX) / 2;
        g.setColor(getStyle().getFgColor());
        g.drawRect(bx, by, BOX - 1, BOX - 1);
        if (checked) {
            g.fillRect(bx + 2, by + 2, BOX - 4, BOX - 4);
        }
        g.translate(BOX + gap, 0);
        super.paint(g);
        g.translate(-BOX - gap, 0);
    }

    protected String componentName() {
        return "CheckBox";
    }
}
