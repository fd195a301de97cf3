/*
 * Implements the BitmapFont operations with a FontRasterizer built from a size index and a style
 * index, and passes the width, height and drawing calls straight to it.
 */
package app.font;

import app.core.BaseFont;
import app.core.Canvas2;
import app.core.FontRasterizer;

public final class FontWrapper extends BitmapFont
{
    private BaseFont renderer;

    public FontWrapper(int sizeIndex, int styleIndex)
    {
        this.sizeIndex = sizeIndex;
        this.styleIndex = styleIndex;
        // Size indexes 0 and 1 map to 8, 3 and 4 to 16, and 2 to 0; any other index is passed
        // through unchanged. Style indexes 1 and 10 map to 1 and 0 to 0; other styles are passed
        // through.
        int size = sizeIndex;
        switch (sizeIndex)
        {
            case 4:
                size = 16;
                break;

            case 3:
                size = 16;
                break;

            case 1:
                size = 8;
                break;

            case 0:
                size = 8;
                break;

            case 2:
                size = 0;
                break;
        }
        int style = styleIndex;
        switch (styleIndex)
        {
            case 10:
            case 1:
                style = 1;
                break;

            case 0:
                style = 0;
                break;
        }
        renderer = new FontRasterizer(32, style, size);
    }

    public final int getCharWidth(char c)
    {
        return renderer.charWidth(c);
    }

    public final int getTextWidth(char chars[], int i, int j)
    {
        return renderer.charsWidth(chars, i, j);
    }

    public final void drawChar(Canvas2 canvas2, char c, int i, int j)
    {
        renderer.paintChar(canvas2, c, i, j);
    }

    public final void drawChars(Canvas2 canvas2, char chars[], int i, int j, int k, int l)
    {
        renderer.paintChars(canvas2, chars, i, j, k, l);
    }

    public final int getBaseline()
    {
        FontWrapper self = this;
        // The baseline is four fifths of the height; a height of 15 gives 60 / 5 = 12.
        return (self.renderer.height() << 2) / 5;
    }

    public final int getHeight()
    {
        return renderer.height();
    }

    public final String getDescriptor()
    {
        return BitmapFont.buildKey(sizeIndex, styleIndex);
    }

    public final int getFontType()
    {
        return 1;
    }

    // Returns the index of the last char from start that fits in maxWidth, as BitmapFont2 does
    public final int measureChars(char chars[], int start, int length, int maxWidth)
    {
        // Each step measures the whole prefix again. If the first char alone is wider than
        // maxWidth, the result is start - 1.
        for (int j = start; j < start + length; j++)
        {
            if (renderer.charsWidth(chars, start, j - start + 1) > maxWidth)
            {
                return j - 1;
            }
        }

        return start + length - 1;
    }


}
