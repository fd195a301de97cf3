package app.core.resource;

import app.core.BaseImage;
import app.core.Canvas2;
import app.core.Component;

/**
 * The image border of a style: nine images drawn around and inside a component. Slots: 0 top
 * edge, 1 bottom edge, 2 left edge, 3 right edge, 4 top left, 5 top right, 6 bottom left,
 * 7 bottom right corner, 8 centre. Edges and centre are tiled, corners drawn once; a null slot is
 * skipped. A border may carry a pressed and a highlighted (selected) variant; without one the
 * border itself stands in.
 */
public class Alignment {
    /** Border type of a plain image border. ButtonSkin sets 8. */
    public static final int TYPE_IMAGE = 1;

    private static Alignment defaultAlignment;

    public BaseImage[] images;
    /** The border type; subclasses test it to know each other (8 is a ButtonSkin). */
    public int state;
    private Alignment pressed;
    private Alignment highlight;

    public Alignment() {
        this.images = new BaseImage[9];
    }

    /** An image border from the nine slot images, in slot order (any may be null). */
    public static Alignment create(BaseImage top, BaseImage bottom, BaseImage left, BaseImage right,
            BaseImage topLeft, BaseImage topRight, BaseImage bottomLeft, BaseImage bottomRight, BaseImage center) {
        Alignment a = new Alignment();
        a.state = TYPE_IMAGE;
        a.images = new BaseImage[] {top, bottom, left, right, topLeft, topRight, bottomLeft, bottomRight, center};
        return a;
    }

    /** The shared empty border, which draws nothing. */
    public static Alignment getDefault() {
        if (defaultAlignment == null) {
            defaultAlignment = new Alignment();
        }
        return defaultAlignment;
    }

    /** An empty border of the given type. */
    public static Alignment of(int type) {
        Alignment a = new Alignment();
        a.state = type;
        return a;
    }

    public Alignment getPressed() {
        return this.pressed != null ? this.pressed : this;
    }

    public void setPressed(Alignment pressed) {
        this.pressed = pressed;
    }

    public Alignment getHighlight() {
        return this.highlight != null ? this.highlight : this;
    }

    public void setHighlight(Alignment highlight) {
        this.highlight = highlight;
    }

    /** Same as setHighlight: the border of the selected style. */
    public void setSelectedVariant(Alignment highlight) {
        setHighlight(highlight);
    }

    /** True for borders that change as the component is pressed or selected. */
    public boolean isInteractive() {
        return this.pressed != null || this.highlight != null;
    }

    /** A new border with the same type and images (the array is copied, not the images). */
    public Alignment copyFrom() {
        Alignment a = new Alignment();
        a.state = this.state;
        a.images = new BaseImage[this.images.length];
        System.arraycopy(this.images, 0, a.images, 0, this.images.length);
        a.pressed = this.pressed;
        a.highlight = this.highlight;
        return a;
    }

    /** Draws the border over the component's bounds. */
    public void draw(Canvas2 g, Component c) {
        drawImages(g, c.getX(), c.getY(), c.getWidth(), c.getHeight());
    }

    /** Same as draw. */
    public void paint(Canvas2 g, Component c) {
        draw(g, c);
    }

    /** Draws the border over the rectangle x, y, width, height; the clip is left as it was. */
    public void drawImages(Canvas2 g, int x, int y, int width, int height) {
        if (this.images == null || this.images.length < 9) {
            return;
        }
        int clipX = g.getClipX();
        int clipY = g.getClipY();
        int clipW = g.getClipWidth();
        int clipH = g.getClipHeight();
        int left = Math.max(width(2), Math.max(width(4), width(6)));
        int right = Math.max(width(3), Math.max(width(5), width(7)));
        int top = Math.max(height(0), Math.max(height(4), height(5)));
        int bottom = Math.max(height(1), Math.max(height(6), height(7)));

        tile(g, this.images[8], x + left, y + top, width - left - right, height - top - bottom);
        g.setClip(clipX, clipY, clipW, clipH);
        tile(g, this.images[0], x + width(4), y, width - width(4) - width(5), height(0));
        g.setClip(clipX, clipY, clipW, clipH);
        tile(g, this.images[1], x + width(6), y + height - height(1), width - width(6) - width(7), height(1));
        g.setClip(clipX, clipY, clipW, clipH);
        tile(g, this.images[2], x, y + height(4), width(2), height - height(4) - height(6));
        g.setClip(clipX, clipY, clipW, clipH);
        tile(g, this.images[3], x + width - width(3), y + height(5), width(3), height - height(5) - height(7));
        g.setClip(clipX, clipY, clipW, clipH);
        if (this.images[4] != null) {
            g.drawImage(this.images[4], x, y);
        }
        if (this.images[5] != null) {
            g.drawImage(this.images[5], x + width - width(5), y);
        }
        if (this.images[6] != null) {
            g.drawImage(this.images[6], x, y + height - height(6));
        }
        if (this.images[7] != null) {
            g.drawImage(this.images[7], x + width - width(7), y + height - height(7));
        }
    }

    /** Tiles the image over the area, clipped to it; the caller restores the clip. */
    private static void tile(Canvas2 g, BaseImage image, int x, int y, int width, int height) {
        if (image == null || width <= 0 || height <= 0) {
            return;
        }
        g.clipRect(x, y, width, height);
        int w = image.getWidth();
        int h = image.getHeight();
        for (int ty = y; ty < y + height; ty += h) {
            for (int tx = x; tx < x + width; tx += w) {
                g.drawImage(image, tx, ty);
            }
        }
    }

    private int width(int slot) {
        return this.images[slot] != null ? this.images[slot].getWidth() : 0;
    }

    private int height(int slot) {
        return this.images[slot] != null ? this.images[slot].getHeight() : 0;
    }

    public String toString() {
        return "Alignment[" + this.state + "]";
    }
}
