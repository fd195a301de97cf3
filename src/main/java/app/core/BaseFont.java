package app.core;

/**
 * A font the toolkit measures and draws text with. A subclass gives the height, the advance of a
 * char and the drawing of chars onto a Canvas2 (in the Canvas2's colour, top left at x, y); the
 * rest is built on those. The measuring calls go by two sets of names (charWidth or getCharWidth,
 * charsWidth or getTextWidth ...): both are here and give the same result.
 */
public abstract class BaseFont {
    private static BaseFont defaultFont;

    public abstract int getHeight();

    /** The advance of the char: how far the next char starts to its right. */
    public abstract int getCharWidth(char ch);

    public abstract void drawChar(Canvas2 g, char ch, int x, int y);

    public abstract void drawChars(Canvas2 g, char[] chars, int offset, int length, int x, int y);

    /** The width of length chars from offset: the sum of their advances. */
    public int getTextWidth(char[] chars, int offset, int length) {
        int width = 0;
        for (int i = offset; i < offset + length; i++) {
            width += getCharWidth(chars[i]);
        }
        return width;
    }

    /** Distance from the top of a line to the baseline; the whole height unless a font knows better. */
    public int getBaseline() {
        return getHeight();
    }

    public int charWidth(char ch) {
        return getCharWidth(ch);
    }

    public int charsWidth(char[] chars, int offset, int length) {
        return getTextWidth(chars, offset, length);
    }

    /** Same as charsWidth. */
    public int measure(char[] chars, int offset, int length) {
        return getTextWidth(chars, offset, length);
    }

    public int stringWidth(String s) {
        char[] chars = s.toCharArray();
        return getTextWidth(chars, 0, chars.length);
    }

    /** Same as stringWidth. */
    public int getStringWidth(String s) {
        return stringWidth(s);
    }

    /** The width of length chars of s from offset. */
    public int substringWidth(String s, int offset, int length) {
        char[] chars = s.toCharArray();
        return getTextWidth(chars, offset, length);
    }

    /** Same as getHeight. */
    public int height() {
        return getHeight();
    }

    /** Same as getHeight. */
    public int getLineHeight() {
        return getHeight();
    }

    /** Same as getBaseline. */
    public int getAscent() {
        return getBaseline();
    }

    /** Same as drawChar. */
    public void paintChar(Canvas2 g, char ch, int x, int y) {
        drawChar(g, ch, x, y);
    }

    /** Same as drawChars. */
    public void paintChars(Canvas2 g, char[] chars, int offset, int length, int x, int y) {
        drawChars(g, chars, offset, length, x, y);
    }

    /** A device font from the lcdui face, style and size constants (see FontRasterizer). */
    public static BaseFont createSystemFont(byte face, byte style, byte size) {
        return new FontRasterizer(face, style, size);
    }

    /** The device's default font (lcdui system face, plain, medium). */
    public static BaseFont getDefault() {
        if (defaultFont == null) {
            defaultFont = new FontRasterizer(javax.microedition.lcdui.Font.FACE_SYSTEM,
                    javax.microedition.lcdui.Font.STYLE_PLAIN, javax.microedition.lcdui.Font.SIZE_MEDIUM);
        }
        return defaultFont;
    }
}
