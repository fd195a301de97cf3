package app.core;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * A BaseFont over a device font: lcdui Font.getFont(face, style, size), with the lcdui constants
 * (face 0 system, 32 monospace, 64 proportional; style 0 plain, 1 bold, 2 italic, 4 underlined;
 * size 0 medium, 8 small, 16 large).
 */
public class FontRasterizer extends BaseFont {
    private final Font font;

    public FontRasterizer(int face, int style, int size) {
        this.font = Font.getFont(face, style, size);
    }

    public int getHeight() {
        return this.font.getHeight();
    }

    public int getCharWidth(char ch) {
        return this.font.charWidth(ch);
    }

    public int getTextWidth(char[] chars, int offset, int length) {
        return this.font.charsWidth(chars, offset, length);
    }

    public int getBaseline() {
        return this.font.getBaselinePosition();
    }

    public void drawChar(Canvas2 g, char ch, int x, int y) {
        Graphics graphics = g.getGraphics();
        graphics.setFont(this.font);
        graphics.drawChar(ch, x, y, Graphics.TOP | Graphics.LEFT);
    }

    public void drawChars(Canvas2 g, char[] chars, int offset, int length, int x, int y) {
        if (length <= 0) {
            return;
        }
        Graphics graphics = g.getGraphics();
        graphics.setFont(this.font);
        graphics.drawChars(chars, offset, length, x, y, Graphics.TOP | Graphics.LEFT);
    }
}
