package app.core;

import javax.microedition.lcdui.Graphics;

/**
 * The drawing surface handed to every paint call: an lcdui Graphics with the current BaseFont,
 * with which strings and chars are drawn. Coordinates, clip and colour are those of the Graphics;
 * save and restore keep a stack of translate, clip, colour and font.
 */
public class Canvas2 {
    private Graphics graphics;
    private BaseFont font;
    /** Saved states, six ints each: translate x, y, clip x, y, width, height (absolute). */
    private int[] states = new int[6 * 4];
    private int[] colors = new int[4];
    private BaseFont[] fonts = new BaseFont[4];
    private int depth;
    /** Row buffer of fillRectAlpha. */
    private int[] alphaRow;

    public Canvas2(Graphics graphics) {
        this.graphics = graphics;
    }

    /** The lcdui Graphics drawn on. */
    public Graphics getGraphics() {
        return this.graphics;
    }

    public void setColor(int rgb) {
        this.graphics.setColor(rgb & 0xffffff);
    }

    public int getColor() {
        return this.graphics.getColor();
    }

    public void setFont(BaseFont font) {
        this.font = font;
    }

    /** The font strings are drawn with; the default font until one is set. */
    public BaseFont getFont() {
        if (this.font == null) {
            this.font = BaseFont.getDefault();
        }
        return this.font;
    }

    public void setClip(int x, int y, int width, int height) {
        this.graphics.setClip(x, y, width, height);
    }

    /** Narrows the clip to its intersection with the rectangle. */
    public void clipRect(int x, int y, int width, int height) {
        this.graphics.clipRect(x, y, width, height);
    }

    public int getClipX() {
        return this.graphics.getClipX();
    }

    public int getClipY() {
        return this.graphics.getClipY();
    }

    public int getClipWidth() {
        return this.graphics.getClipWidth();
    }

    public int getClipHeight() {
        return this.graphics.getClipHeight();
    }

    /** Moves the origin by x, y; it adds up with earlier calls. */
    public void translate(int x, int y) {
        this.graphics.translate(x, y);
    }

    public int getTranslateX() {
        return this.graphics.getTranslateX();
    }

    public int getTranslateY() {
        return this.graphics.getTranslateY();
    }

    /** Draws the string with its top left corner at x, y in the current font and colour. */
    public void drawString(String s, int x, int y) {
        char[] chars = s.toCharArray();
        getFont().drawChars(this, chars, 0, chars.length, x, y);
    }

    /** Same as drawString. */
    public void drawText(String s, int x, int y) {
        drawString(s, x, y);
    }

    /** Draws length chars from offset with their top left corner at x, y in the current font. */
    public void drawChars(char[] chars, int offset, int length, int x, int y) {
        getFont().drawChars(this, chars, offset, length, x, y);
    }

    /** Same as drawChars. */
    public void drawString(char[] chars, int offset, int length, int x, int y) {
        drawChars(chars, offset, length, x, y);
    }

    public void fillRect(int x, int y, int width, int height) {
        this.graphics.fillRect(x, y, width, height);
    }

    /** The outline covers width + 1 by height + 1 pixels, as in lcdui. */
    public void drawRect(int x, int y, int width, int height) {
        this.graphics.drawRect(x, y, width, height);
    }

    public void drawLine(int x1, int y1, int x2, int y2) {
        this.graphics.drawLine(x1, y1, x2, y2);
    }

    /** Draws the image with its top left corner at x, y. */
    public void drawImage(BaseImage image, int x, int y) {
        image.paintRows(this, image.getImage(), x, y);
    }

    /**
     * Draws width by height ARGB pixels read from offset, one row after another (the scan length is
     * the width). With processAlpha false the pixels are drawn opaque.
     */
    public void drawRGB(int[] rgb, int offset, int x, int y, int width, int height, boolean processAlpha) {
        // Only the part inside the clip is drawn, as a phone does (MicroEmulator's Graphics throws
        // for pixels outside its image: the map's accuracy circle near the edge).
        int left = Math.max(x, this.graphics.getClipX());
        int top = Math.max(y, this.graphics.getClipY());
        int right = Math.min(x + width, this.graphics.getClipX() + this.graphics.getClipWidth());
        int bottom = Math.min(y + height, this.graphics.getClipY() + this.graphics.getClipHeight());
        if (right <= left || bottom <= top) {
            return;
        }
        this.graphics.drawRGB(rgb, offset + (top - y) * width + left - x, width, left, top, right - left, bottom - top, processAlpha);
    }

    /** Same as drawRGB. */
    public void drawPixels(int[] rgb, int offset, int x, int y, int width, int height, boolean processAlpha) {
        drawRGB(rgb, offset, x, y, width, height, processAlpha);
    }

    /**
     * Fills the rectangle with the current colour at the given opacity, read unsigned: 0 is
     * transparent, (byte) 255 opaque.
     */
    public void fillRectAlpha(int x, int y, int width, int height, byte alpha) {
        if (width <= 0 || height <= 0) {
            return;
        }
        int argb = ((alpha & 0xff) << 24) | (getColor() & 0xffffff);
        if (this.alphaRow == null || this.alphaRow.length < width) {
            this.alphaRow = new int[width];
        }
        for (int i = 0; i < width; i++) {
            this.alphaRow[i] = argb;
        }
        for (int row = 0; row < height; row++) {
            this.graphics.drawRGB(this.alphaRow, 0, width, x, y + row, width, 1, true);
        }
    }

    /**
     * Saves translate, clip, colour and font and returns the depth to hand to restore.
     */
    public int save() {
        if (this.colors.length == this.depth) {
            int[] states = new int[this.states.length * 2];
            System.arraycopy(this.states, 0, states, 0, this.states.length);
            this.states = states;
            int[] colors = new int[this.colors.length * 2];
            System.arraycopy(this.colors, 0, colors, 0, this.colors.length);
            this.colors = colors;
            BaseFont[] fonts = new BaseFont[this.fonts.length * 2];
            System.arraycopy(this.fonts, 0, fonts, 0, this.fonts.length);
            this.fonts = fonts;
        }
        int tx = getTranslateX();
        int ty = getTranslateY();
        int i = this.depth * 6;
        this.states[i] = tx;
        this.states[i + 1] = ty;
        this.states[i + 2] = getClipX() + tx;
        this.states[i + 3] = getClipY() + ty;
        this.states[i + 4] = getClipWidth();
        this.states[i + 5] = getClipHeight();
        this.colors[this.depth] = getColor();
        this.fonts[this.depth] = this.font;
        return this.depth++;
    }

    /**
     * Goes back to the state that the save call returning depth saw; later saves are dropped.
     */
    public void restore(int depth) {
        if (depth < 0 || depth >= this.depth) {
            return;
        }
        int i = depth * 6;
        translate(this.states[i] - getTranslateX(), this.states[i + 1] - getTranslateY());
        setClip(this.states[i + 2] - this.states[i], this.states[i + 3] - this.states[i + 1],
                this.states[i + 4], this.states[i + 5]);
        setColor(this.colors[depth]);
        this.font = this.fonts[depth];
        this.depth = depth;
    }
}
