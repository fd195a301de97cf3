package app.core.resource;

import app.core.BaseFont;
import app.core.BaseImage;
import app.core.Border;
import app.core.config.ResourceConfig;

/**
 * The style of a component (also called Style): colours, background image, opacity, font, text
 * alignment, image border, skin, and the padding and margin of each side. Sides are numbered
 * 0 top, 1 left, 2 bottom, 3 right; four-value setters take top, bottom, left, right. Padding is
 * the space between the border and the content (read as getPadding, getInset, getMetric,
 * getOffset or getValue); margin the space outside the border (getMargin, getInt, getSize).
 * ResourceConfig builds styles from the theme.
 */
public class Resource {
    private int[] padding = new int[4];
    private int[] margin = new int[4];
    /** The padding and margin the style was built with; setters leave them. */
    private int[] defaultPadding = new int[4];
    private int[] defaultMargin = new int[4];
    private int fgColor;
    private int bgColor = 0xffffff;
    /** 0 transparent to 255 opaque. */
    private int alpha = 255;
    private BaseImage bgImage;
    private byte backgroundType;
    private BaseFont font;
    private int alignment = 1;
    private Alignment border;
    private Border skin;
    /** The component this style belongs to (setStyleOwner). */
    private Object owner;

    public Resource() {
    }

    /** A copy of another style; the border, skin, font and images are shared. */
    public Resource(Resource other) {
        System.arraycopy(other.padding, 0, this.padding, 0, 4);
        System.arraycopy(other.margin, 0, this.margin, 0, 4);
        System.arraycopy(other.defaultPadding, 0, this.defaultPadding, 0, 4);
        System.arraycopy(other.defaultMargin, 0, this.defaultMargin, 0, 4);
        this.fgColor = other.fgColor;
        this.bgColor = other.bgColor;
        this.alpha = other.alpha;
        this.bgImage = other.bgImage;
        this.backgroundType = other.backgroundType;
        this.font = other.font;
        this.alignment = other.alignment;
        this.border = other.border;
        this.skin = other.skin;
    }

    // ---- padding -------------------------------------------------------------------------

    public int getPadding(int side) {
        return this.padding[side];
    }

    /**
     * The padding of a side as the text runs: with right-to-left text (theme constant "rtl")
     * left (1) and right (3) are swapped.
     */
    public int getSidePadding(int side) {
        if ((side == 1 || side == 3) && ResourceConfig.getInstance().isRTL()) {
            side = 4 - side;
        }
        return this.padding[side];
    }

    /** Same as getPadding. */
    public int getInset(int side) {
        return this.padding[side];
    }

    /** Same as getPadding. */
    public int getMetric(int side) {
        return this.padding[side];
    }

    /** Same as getPadding. */
    public int getOffset(int side) {
        return this.padding[side];
    }

    /** Same as getPadding. */
    public int getStoredOffset(int side) {
        return this.padding[side];
    }

    /** Same as getPadding. */
    public int getValue(int side) {
        return this.padding[side];
    }

    public void setPadding(int top, int bottom, int left, int right) {
        this.padding[0] = top;
        this.padding[2] = bottom;
        this.padding[1] = left;
        this.padding[3] = right;
    }

    /** Same as setPadding(top, bottom, left, right). */
    public void setPaddings(int top, int bottom, int left, int right) {
        setPadding(top, bottom, left, right);
    }

    /** Same as setPadding(top, bottom, left, right). */
    public void setBounds(int top, int bottom, int left, int right) {
        setPadding(top, bottom, left, right);
    }

    /** Sets the padding of one side. */
    public void setPadding(int side, int value) {
        this.padding[side] = value;
    }

    /** Same as setPadding(side, value). */
    public void setInset(int side, int value) {
        this.padding[side] = value;
    }

    /** Same as setPadding(side, value). */
    public void setOffset(int side, int value) {
        this.padding[side] = value;
    }

    /** Same as setPadding(side, value). */
    public void setValue(int side, int value) {
        this.padding[side] = value;
    }

    /** Sets the padding of all four sides. */
    public void setPadding(int value) {
        setPadding(value, value, value, value);
    }

    /** The padding of the side as the theme gave it. */
    public int getDefaultPadding(int side) {
        return this.defaultPadding[side];
    }

    // ---- margin --------------------------------------------------------------------------

    public int getMargin(int side) {
        return this.margin[side];
    }

    /** Same as getMargin. */
    public int getInt(int side) {
        return this.margin[side];
    }

    /** Same as getMargin. */
    public int getSize(int side) {
        return this.margin[side];
    }

    public void setMargin(int top, int bottom, int left, int right) {
        this.margin[0] = top;
        this.margin[2] = bottom;
        this.margin[1] = left;
        this.margin[3] = right;
    }

    /** Same as setMargin(top, bottom, left, right). */
    public void setMargins(int top, int bottom, int left, int right) {
        setMargin(top, bottom, left, right);
    }

    /** Sets the margin of all four sides. */
    public void setMargin(int value) {
        setMargin(value, value, value, value);
    }

    /** The margin of the side as the theme gave it. */
    public int getDefaultMargin(int side) {
        return this.defaultMargin[side];
    }

    /** Makes the current padding and margin the defaults (done once the theme has set them). */
    public void keepDefaults() {
        System.arraycopy(this.padding, 0, this.defaultPadding, 0, 4);
        System.arraycopy(this.margin, 0, this.defaultMargin, 0, 4);
    }

    // ---- colours and background ------------------------------------------------------------

    public int getFgColor() {
        return this.fgColor;
    }

    public void setFgColor(int rgb) {
        this.fgColor = rgb;
    }

    /** Same as setFgColor. */
    public void setForeground(int rgb) {
        this.fgColor = rgb;
    }

    /** Same as setFgColor. */
    public void setColor(int rgb) {
        this.fgColor = rgb;
    }

    /** Same as getFgColor. */
    public int getColor() {
        return this.fgColor;
    }

    public int getBgColor() {
        return this.bgColor;
    }

    public void setBgColor(int rgb) {
        this.bgColor = rgb;
    }

    /** Same as setBgColor. */
    public void setBackground(int rgb) {
        this.bgColor = rgb;
    }

    public BaseImage getBgImage() {
        return this.bgImage;
    }

    public void setBgImage(BaseImage image) {
        this.bgImage = image;
    }

    /** Same as setBgImage. */
    public void setBackground(BaseImage image) {
        this.bgImage = image;
    }

    /** Same as getBgImage. */
    public BaseImage getImage() {
        return this.bgImage;
    }

    /** Same as getBgImage. */
    public BaseImage getBackgroundImage() {
        return this.bgImage;
    }

    /** How the background image is laid (the painter reads it): 0 scaled, others as the theme says. */
    public byte getBackgroundType() {
        return this.backgroundType;
    }

    public void setBackgroundType(byte type) {
        this.backgroundType = type;
    }

    /** The opacity of the background, 0 (transparent) to 255 (opaque). */
    public int getAlpha() {
        return this.alpha;
    }

    public void setAlpha(int alpha) {
        this.alpha = alpha;
    }

    /** Same as getAlpha. */
    public int getTransparency() {
        return this.alpha;
    }

    // ---- font and alignment ---------------------------------------------------------------

    /** The font of the style, the default font when none is set. */
    public BaseFont getFont() {
        return this.font != null ? this.font : BaseFont.getDefault();
    }

    public void setFont(BaseFont font) {
        this.font = font;
    }

    /** Same as setFont. */
    public void set(BaseFont font) {
        this.font = font;
    }

    /** Text alignment: 1 left, 3 right, 4 centre (the lcdui-style side numbers). */
    public int getAlignment() {
        return this.alignment;
    }

    public void setAlignment(int alignment) {
        this.alignment = alignment;
    }

    // ---- border and skin -----------------------------------------------------------------

    /** The image border, or null. */
    public Alignment getBorder() {
        return this.border;
    }

    public void setBorder(Alignment border) {
        this.border = border;
    }

    /** Same as setBorder(Alignment). */
    public void set(Alignment border) {
        this.border = border;
    }

    /** Same as setBorder(Alignment). */
    public void setAlignment(Alignment border) {
        this.border = border;
    }

    /** Same as getBorder. */
    public Alignment getContainer() {
        return this.border;
    }

    /** Same as getBorder. */
    public Alignment getImageSet() {
        return this.border;
    }

    /** The top edge image of the border, or null. */
    public BaseImage getTopImage() {
        return this.border != null ? this.border.images[0] : null;
    }

    /** The bottom edge image of the border, or null. */
    public BaseImage getBottomImage() {
        return this.border != null ? this.border.images[1] : null;
    }

    /** Sets the top edge image, on a border of its own so shared borders stay as they are. */
    public void setTopImage(BaseImage image) {
        ownBorder().images[0] = image;
    }

    /** Sets the bottom edge image, on a border of its own so shared borders stay as they are. */
    public void setBottomImage(BaseImage image) {
        ownBorder().images[1] = image;
    }

    private Alignment ownBorder() {
        this.border = this.border != null ? this.border.copyFrom() : Alignment.create(null, null, null, null, null, null, null, null, null);
        return this.border;
    }

    /** The skin painted around the bounds (a Border such as a shadow), or null. */
    public Border getSkin() {
        return this.skin;
    }

    public void setSkin(Border skin) {
        this.skin = skin;
    }

    /** Same as setSkin. */
    public void setBorder(Border skin) {
        this.skin = skin;
    }

    // ---- owner ---------------------------------------------------------------------------

    /** Records the component the style belongs to. */
    public void setStyleOwner(Object owner) {
        this.owner = owner;
    }

    /** Same as setStyleOwner. */
    public void attach(Object owner) {
        this.owner = owner;
    }
}
