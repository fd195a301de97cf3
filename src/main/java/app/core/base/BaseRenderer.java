package app.core.base;

import app.core.BaseFont;
import app.core.BaseImage;
import app.core.Canvas2;
import app.core.CheckBox;
import app.core.Component;
import app.core.ImageComponent;
import app.core.RadioButton;
import app.core.TextComponent;
import app.core.resource.Resource;

/**
 * The look and feel's base painter: backgrounds, check boxes and radio buttons drawn from image
 * pairs, a component's text, the masked text of password fields, and the direction and modes
 * that the theme painter (SkinRenderer) builds on.
 */
public class BaseRenderer {
    /** Gap in pixels between a check or radio image and its text. */
    private static final int GAP = 2;

    /**
     * Images of a check box (unfocused, focused) for its state; the subclass sets them before
     * calling drawCheckBox.
     */
    protected BaseImage[] paintChecked;
    /** Images of a radio button (unfocused, focused), set like paintChecked before drawRadioButton. */
    protected BaseImage[] paintUnchecked;
    /** Plain painting: no gradients or shadows. */
    protected boolean simpleMode;
    /** Set when the modes changed and the styles must be fetched again. */
    protected boolean stylesDirty;

    private boolean rtl;
    private int defaultColor;

    // ---- direction and modes ----

    /** True when the user interface runs right to left. */
    public boolean isRTL() {
        return rtl;
    }

    /** Same as isRTL. */
    public boolean isRightToLeft() {
        return rtl;
    }

    public void setRTL(boolean rtl) {
        this.rtl = rtl;
    }

    /** Colour of the text of disabled components. */
    public void setDefaultColor(int rgb) {
        defaultColor = rgb;
    }

    public int getDefaultColor() {
        return defaultColor;
    }

    /** Turns plain painting on or off; the styles are fetched again. */
    public void setMode(boolean simple) {
        simpleMode = simple;
        stylesDirty = true;
    }

    /** True unless plain painting is on: the painter's animations run. */
    public boolean isAnimated() {
        return !simpleMode;
    }

    /** Height of the frame a dialog draws round its content; the plain painter draws none. */
    public int getBorderHeight() {
        return 0;
    }

    // ---- text ----

    /** The text as shown: one '*' per character for a password field. */
    public static String getMaskedText(TextComponent tf) {
        String text = tf.getText();
        if ((tf.getConstraints() & TextComponent.PASSWORD) == 0) {
            return text;
        }
        StringBuffer b = new StringBuffer(text.length());
        for (int i = 0; i < text.length(); i++) {
            b.append('*');
        }
        return b.toString();
    }

    /**
     * Draws text in the component's font and colour (the default colour when disabled) with its
     * top left at x, y; answers the width drawn. The layout argument is the caller's anchor.
     */
    protected int drawComponentText(Canvas2 g, ImageComponent c, String text, int x, int y, int layout) {
        if (text == null || text.length() == 0) {
            return 0;
        }
        Resource s = c.getStyle();
        BaseFont f = s.getFont() != null ? s.getFont() : BaseFont.getDefault();
        g.setFont(f);
        g.setColor(c.isEnabled() ? s.getFgColor() : defaultColor);
        g.drawString(text, x, y);
        return f.stringWidth(text);
    }

    // ---- painting ----

    /**
     * Fills the component's bounds with its style's background colour and image, then leaves the
     * style's foreground colour set for the text its painter draws next.
     */
    public void paintBackground(Canvas2 g, Component c) {
        Resource s = c.getStyle();
        if (c.isOpaque() && s.getTransparency() != 0) {
            g.setColor(s.getBgColor());
            g.fillRect(c.getX(), c.getY(), c.getWidth(), c.getHeight());
        }
        if (s.getBgImage() != null) {
            g.drawImage(s.getBgImage(), c.getX(), c.getY());
        }
        g.setColor(s.getFgColor());
    }

    public void drawCheckBox(Canvas2 g, CheckBox cb) {
        drawToggle(g, cb, paintChecked);
    }

    public void drawRadioButton(Canvas2 g, RadioButton rb) {
        drawToggle(g, rb, paintUnchecked);
    }

    /** The image for the focus state at the left, centred in height, then the text after it. */
    private void drawToggle(Canvas2 g, ImageComponent c, BaseImage[] images) {
        paintBackground(g, c);
        Resource s = c.getStyle();
        int x = c.getX() + s.getPadding(Component.LEFT);
        int top = c.getY() + s.getPadding(Component.TOP);
        int inner = c.getHeight() - s.getPadding(Component.TOP) - s.getPadding(Component.BOTTOM);
        if (images != null) {
            BaseImage image = images[c.hasFocus() && images.length > 1 ? 1 : 0];
            if (image != null) {
                g.drawImage(image, x, top + (inner - image.getHeight()) / 2);
                x += image.getWidth() + GAP;
            }
        }
        BaseFont f = s.getFont() != null ? s.getFont() : BaseFont.getDefault();
        drawComponentText(g, c, c.getText(), x, top + (inner - f.getHeight()) / 2, 0);
    }
}
