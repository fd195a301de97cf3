/*
 * Decorates another BitmapFont with its own style flags and parameters. Before each styled
 * measuring or drawing call, applyStyle writes the flag word into the inner font and pushes only
 * the parameters whose flag bit is set. After the call the inner flags are set back to 0, so the
 * styling lasts for that one call only. getSpacing, getBaseline, getBaseFont and setMarkupEnabled
 * pass straight to the inner font without styling.
 */
package app.font;

import app.core.Canvas2;

final class StyledFont extends BitmapFont {
    private BitmapFont inner;
    private int flags;
    private int gradientFrom;
    private int gradientTo;
    private int opacity;
    private int strokeWidth;
    private int strokeHeight;
    private int shadowColor;

    public StyledFont(BitmapFont inner) {
        this.inner = inner;
        this.flags = 0;
        // These defaults equal BitmapFont2's fillColor and strokeWidth defaults, because this pair
        // is forwarded in order to the inner setStrokeStyle.
        this.strokeWidth = 16777215;
        this.strokeHeight = 60;
        this.gradientFrom = 0;
        this.gradientTo = 255;
        this.opacity = 100;
        this.shadowColor = 16711680;
    }

    /**
     * Flag bits are 1 underline, 2 stroke, 4 gradient, 8 opacity and 16 highlight; the underline
     * bit has no parameters, so only setColor carries it.
     */
    private void applyStyle() {
        this.inner.setColor(this.flags);
        if ((this.flags & 2) == 2) {
            this.inner.setStrokeStyle(this.strokeWidth, this.strokeHeight);
        }

        if ((this.flags & 4) == 4) {
            this.inner.setGradientColors(this.gradientFrom, this.gradientTo);
        }

        if ((this.flags & 8) == 8) {
            this.inner.setOpacity(this.opacity);
        }

        if ((this.flags & 16) == 16) {
            this.inner.setHighlightColor(this.shadowColor);
        }

    }

    public final void setGradient(boolean enabled) {
        if (enabled) {
            this.flags |= 4;
        } else {
            // -5 is ~4 and clears only the gradient bit; the other toggles use -3, -2 and -17 the
            // same way for bits 2, 1 and 16.
            this.flags &= -5;
        }

    }

    public final void setStroke(boolean enabled) {
        if (enabled) {
            this.flags |= 2;
        } else {
            this.flags &= -3;
        }

    }

    public final void setUnderline(boolean enabled) {
        if (enabled) {
            this.flags |= 1;
        } else {
            this.flags &= -2;
        }

    }

    public final void setHighlight(boolean enabled) {
        if (enabled) {
            this.flags |= 16;
        } else {
            this.flags &= -17;
        }

    }

    public final void setGradientColors(int from, int to) {
        this.gradientFrom = from;
        this.gradientTo = to;
    }

    public final void setOpacity(int opacity) {
        this.opacity = opacity;
    }

    /**
     * The first value becomes the inner font's color argument; for a BitmapFont2 inner it lands in
     * fillColor and the second value in strokeWidth.
     */
    public final void setStrokeStyle(int width, int height) {
        this.strokeWidth = width;
        this.strokeHeight = height;
    }

    public final void setHighlightColor(int color) {
        this.shadowColor = color;
    }

    public final int getSpacing() {
        return this.inner.getSpacing();
    }

    public final void setMarkupEnabled(boolean enabled) {
        this.inner.setMarkupEnabled(enabled);
    }

    public final BitmapFont getBaseFont() {
        return this.inner.getBaseFont();
    }

    /**
     * Styled calls follow apply, delegate, then clear; clearing sets the inner flags to 0 but
     * leaves the pushed parameters in place.
     */
    public final int getCharWidth(char ch) {
        this.applyStyle();
        int width = this.inner.getCharWidth(ch);
        this.inner.setColor(0);
        return width;
    }

    public final int getHeight() {
        this.applyStyle();
        int height = this.inner.getHeight();
        this.inner.setColor(0);
        return height;
    }

    public final void drawChar(Canvas2 canvas, char ch, int x, int y) {
        this.applyStyle();
        this.inner.drawChar(canvas, ch, x, y);
        this.inner.setColor(0);
    }

    public final void drawChars(Canvas2 canvas, char[] text, int start, int length, int x, int y) {
        this.applyStyle();
        this.inner.drawChars(canvas, text, start, length, x, y);
        this.inner.setColor(0);
    }

    public final int getBaseline() {
        return this.inner.getBaseline();
    }

    public final int getTextWidth(char[] text, int start, int length) {
        this.applyStyle();
        int width = this.inner.getTextWidth(text, start, length);
        this.inner.setColor(0);
        // Besides clearing flags, only this method also resets the inner opacity to 100.
        this.inner.setOpacity(100);
        return width;
    }

    /**
     * Appends only the stroke, gradient and opacity settings to the key, so underline and
     * highlight do not change it; with bits 2 and 4 set at their defaults the key ends
     * "stroke=<16777215,60>gradient=<0,255>".
     */
    public final String getDescriptor() {
        String descriptor = BitmapFont.buildKey(this.sizeIndex, this.styleIndex);
        if ((this.flags & 2) == 2) {
            descriptor = new StringBuffer().append(descriptor).append("stroke=<").append(Integer.toString(this.strokeWidth)).append(",").append(Integer.toString(this.strokeHeight)).append(">").toString();
        }

        if ((this.flags & 4) == 4) {
            descriptor = new StringBuffer().append(descriptor).append("gradient=<").append(Integer.toString(this.gradientFrom)).append(",").append(Integer.toString(this.gradientTo)).append(">").toString();
        }

        if ((this.flags & 8) == 8) {
            descriptor = new StringBuffer().append(descriptor).append("opacity=").append(Integer.toString(this.opacity)).toString();
        }

        return descriptor;
    }

    public final int getFontType() {
        return 4;
    }

    /**
     * Returns the inner font's fit index, computed while this wrapper's flags are in effect.
     */
    public final int measureChars(char[] text, int start, int length, int maxWidth) {
        this.applyStyle();
        int result = this.inner.measureChars(text, start, length, maxWidth);
        this.inner.setColor(0);
        return result;
    }
}
