package app.core;

import app.core.geom.Size;
import app.core.resource.Resource;

/**
 * Label: an optional image (icon) and an optional line of text, drawn with the style's font and
 * foreground colour. The alignment (LEFT, CENTER, RIGHT) places the pair inside the bounds; the
 * icon comes before the text, with a gap between them.
 */
public class ImageComponent extends Component {
    public static final int CENTER = 4;

    /** Pixels between the icon and the text (2 unless setGap changes it). */
    private int GAP = 2;

    public void setGap(int gap) {
        this.GAP = gap;
        updateLayout(true);
        repaint();
    }

    /** Same as setGap (the search row cell's name for it). */
    public void setIndex(int gap) {
        setGap(gap);
    }

    private String text;
    private BaseImage image;
    private int alignment = LEFT;
    /** Pixels the text is shifted by (a ticker; negative moves it left); 0 draws it in place. */
    private int offset;
    /** While shifted, the text's start follows its end again. */
    private boolean loop;

    public ImageComponent() {
        this((String) null);
    }

    public ImageComponent(String text) {
        this.text = text;
        setFocusable(false);
    }

    public ImageComponent(BaseImage image) {
        this((String) null);
        this.image = image;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
        updateLayout(true);
        repaint();
    }

    public BaseImage getImage() {
        return image;
    }

    public void setImage(BaseImage image) {
        this.image = image;
        updateLayout(true);
        repaint();
    }

    public void setIcon(BaseImage icon) {
        setImage(icon);
    }

    public int getAlignment() {
        return alignment;
    }

    /** LEFT (1), CENTER (4) or RIGHT (3). */
    public void setAlignment(int alignment) {
        this.alignment = alignment;
        repaint();
    }

    /** Same as setAlignment (the search row cell's name for it). */
    public void setIndent(int alignment) {
        setAlignment(alignment);
    }

    /** Same as isFocusable: a label a built template marks as a menu item. */
    public boolean isSelectable() {
        return isFocusable();
    }

    public void setOffset(int offset) {
        this.offset = offset;
        repaint();
    }

    public void setLoop(boolean loop) {
        this.loop = loop;
    }

    /** Vertical place of the image and text in the height: TOP (0), CENTER (4, the default) or BOTTOM (2). */
    private int anchor = CENTER;

    public void setAnchor(int anchor) {
        this.anchor = anchor;
        repaint();
    }

    private int place(int top, int innerH, int h) {
        return anchor == TOP ? top : anchor == BOTTOM ? top + innerH - h : top + (innerH - h) / 2;
    }

    /** The font the text is drawn in: the style's, else the default font. */
    public BaseFont getFont() {
        return font();
    }

    private BaseFont font() {
        BaseFont f = getStyle().getFont();
        return f != null ? f : BaseFont.getDefault();
    }

    private int textWidth() {
        return text == null || text.length() == 0 ? 0 : font().stringWidth(text);
    }

    /** Width of icon, gap and text. */
    private int contentWidth() {
        int w = textWidth();
        if (image != null) {
            w += image.getWidth() + (w > 0 ? GAP : 0);
        }
        return w;
    }

    protected Size computeLayoutSize() {
        Resource s = getStyle();
        int h = text == null || text.length() == 0 ? 0 : font().getHeight();
        if (image != null) {
            h = Math.max(h, image.getHeight());
        }
        return new Size(contentWidth() + s.getPadding(LEFT) + s.getPadding(RIGHT),
                h + s.getPadding(TOP) + s.getPadding(BOTTOM));
    }

    public void paint(Canvas2 g) {
        Resource s = getStyle();
        int left = getX() + s.getPadding(LEFT);
        int inner = getWidth() - s.getPadding(LEFT) - s.getPadding(RIGHT);
        int top = getY() + s.getPadding(TOP);
        int innerH = getHeight() - s.getPadding(TOP) - s.getPadding(BOTTOM);
        int cw = contentWidth();
        int x = left;
        if (alignment == CENTER) {
            x = left + (inner - cw) / 2;
        } else if (alignment == RIGHT) {
            x = left + inner - cw;
        }
        if (image != null) {
            g.drawImage(image, x, place(top, innerH, image.getHeight()));
            x += image.getWidth() + GAP;
        }
        if (text != null && text.length() > 0) {
            BaseFont f = font();
            g.setFont(f);
            g.setColor(s.getFgColor());
            int ty = place(top, innerH, f.getHeight());
            if (offset == 0) {
                g.drawString(text, x, ty);
                return;
            }
            int cx = g.getClipX(), cy = g.getClipY(), cw2 = g.getClipWidth(), ch = g.getClipHeight();
            g.clipRect(left, getY(), inner, getHeight());
            g.drawString(text, x + offset, ty);
            if (loop) {
                g.drawString(text, x + offset + textWidth() + f.stringWidth("   "), ty);
            }
            g.setClip(cx, cy, cw2, ch);
        }
    }

    protected String componentName() {
        return "Label";
    }
}
