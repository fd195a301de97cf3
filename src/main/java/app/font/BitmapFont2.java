/*
 * Builds a bitmap font from glyph ranges named in the shared fontRanges list, then measures and
 * draws text with those ranges. configure turns the size and style indices into a resource prefix
 * and finds or loads one FontRange per list entry. It folds the loaded ranges' metrics into cell,
 * line and baseline sizes, and uses fixed fallbacks when none loads. layout and drawChars walk the
 * text char by char: tabs, spaces and line breaks use pages[0] metrics, and every other char goes
 * to the first range that has its glyph, which consumes a run by advancing a shared index array.
 * Style fields written by the setters are read while drawing, and StyledFont sets and clears them
 * around each call.
 */
package app.font;

import app.core.Canvas2;

final class BitmapFont2 extends BitmapFont {
    /**
     * Resource prefix; each range name is this prefix plus one fontRanges entry.
     */
    private String fontPath;
    /**
     * One entry per fontRanges item, in list order; findPage scans in this order, so when several
     * ranges cover a char the earliest one wins.
     */
    private FontRange[] pages;
    /**
     * Range that matched last in findPage, tried before the scan.
     */
    private FontRange lastPage;
    private int pageCount;
    private int cellWidth;
    private int cellHeight;
    private int baseline;
    private int lineHeight;
    public int topOffset;
    protected int spaceWidth;
    /**
     * Draw cursor handed to FontRange.drawText; the draw loop relies on drawText moving the
     * current index and pen x forward.
     */
    private int[] cursorState;
    /**
     * Static, so every instance shares one scratch buffer of cellWidth*cellHeight ints; drawChars
     * grows it when this font's cell is larger.
     */
    private static int[] drawBuffer;
    static int[] drawOffsets;
    /**
     * One-element array so FontRange.measureText can move the char index past the run it measured.
     */
    private int[] charPos;
    private Object lock;
    /**
     * One-char buffer reused by getCharWidth and drawChar instead of allocating per call.
     */
    private char[] charBuf = new char[]{' '};
    protected int flags;
    protected int fillColor;
    protected int strokeWidth;
    protected int gradientFrom;
    protected int gradientTo;
    protected int verticalGap;
    protected int opacity;
    private int shadowColor;
    private long lastDrawTime;
    private boolean hasAlpha;
    /**
     * Per-row buffers of lineHeight entries, allocated only when a loaded range reports
     * hasSubpixel, and refilled from defaultWidths before each draw.
     */
    int[] xBuffer;
    int[] yBuffer;
    int[] widthBuffer;
    private int[] defaultWidths;

    public BitmapFont2(int sizeIndex, int styleIndex) {
        this.sizeIndex = sizeIndex;
        this.styleIndex = styleIndex;
        this.configure();
    }

    /**
     * An unknown size index, or a size key missing from fontSize, only logs and returns, so pages
     * and metrics keep their previous values, which are still null on the first call.
     */
    private void configure() {
        String style;
        // Style 1 selects "b"; 0 and any other value select "p".
        switch (this.styleIndex) {
            case 0:
                style = "p";
                break;
            case 1:
                style = "b";
                break;
            default:
                style = "p";
        }

        String size;
        // Reads the size token for the index from the fontSize CSV; for example, index 2 takes the
        // value after " m:".
        switch (this.sizeIndex) {
            case 0:
                size = BitmapFont.getCsvValue(fontSize, " xs:");
                break;
            case 1:
                size = BitmapFont.getCsvValue(fontSize, " s:");
                break;
            case 2:
                size = BitmapFont.getCsvValue(fontSize, " m:");
                break;
            case 3:
                size = BitmapFont.getCsvValue(fontSize, " l:");
                break;
            case 4:
                size = BitmapFont.getCsvValue(fontSize, " xl:");
                break;
            default:
                logEvent(false, new StringBuffer().append("'Font-Size'=").append(this.sizeIndex).append(" param is unfamiliar!").toString());
                return;
        }

        if (size == null) {
            logEvent(false, new StringBuffer().append("'Font-Size'=").append(this.sizeIndex).append(" param not found in: ").append(fontSize).toString());
        } else {
            this.fontPath = new StringBuffer().append("/fonts/").append(fontName).append("_").append(size).append("_").append(style).append("_").toString();
            // one range per comma-separated entry
            int count = 0;

            // Counts entries as commas plus one: pos starts at 0 and each search begins at pos+1,
            // so "a,b" finds the comma at 1, then -1, giving count 2; the count is at least 1 even
            // for an empty list.
            int pos;
            for(pos = 0; pos >= 0; ++count) {
                pos = fontRanges.indexOf(44, pos + 1);
            }

            this.pageCount = count;
            this.pages = new FontRange[this.pageCount];
            this.charPos = new int[1];
            this.topOffset = 0;
            this.cellWidth = 0;
            this.cellHeight = 0;
            this.spaceWidth = 0;
            int maxLeading = 0;
            int maxCapHeight = 0;
            this.hasAlpha = false;
            boolean anyLoaded = false;

            String rangeName;
            FontRange range;
            for(int index = 0; index < this.pageCount; ++index) {
                rangeName = new StringBuffer().append(this.fontPath).append(BitmapFont.getCsvItem(fontRanges, index)).toString();

                // reuse an already loaded range of the same name
                for(range = FontRange.firstRange; range != null && !range.name.equals(rangeName); range = range.nextRange) {
                }

                // A range found in FontRange's global list is the same object, so fonts that use
                // one range name share its loaded data.
                if (range != null) {
                    this.pages[index] = range;
                } else {
                    this.pages[index] = new FontRange(rangeName, this);
                }

                anyLoaded |= this.pages[index].loaded;
                // Unloaded ranges add no metrics, and their spacing is forced to 1.
                if (!this.pages[index].loaded) {
                    this.pages[index].spacing = 1;
                } else {
                    if (this.cellWidth < this.pages[index].ascent) {
                        this.cellWidth = this.pages[index].ascent;
                    }

                    if (this.cellHeight < this.pages[index].lineHeight) {
                        this.cellHeight = this.pages[index].lineHeight;
                    }

                    if (maxLeading < this.pages[index].leading) {
                        maxLeading = this.pages[index].leading;
                    }

                    if (maxCapHeight < this.pages[index].capHeight) {
                        maxCapHeight = this.pages[index].capHeight;
                    }

                    if (this.topOffset < this.pages[index].ascender) {
                        this.topOffset = this.pages[index].ascender;
                    }

                    if (this.spaceWidth < this.pages[index].descender) {
                        this.spaceWidth = this.pages[index].descender;
                    }

                    this.hasAlpha |= this.pages[index].hasSubpixel;
                }
            }

            // For example, a max leading of 3 and a max capHeight of 12 give lineHeight 15 and
            // baseline 3; ascent 10 and a range lineHeight of 16 give a 12 by 18 cell after the 2
            // px padding.
            this.lineHeight = maxLeading + maxCapHeight;
            this.cellWidth += 2;
            this.cellHeight += 2;
            this.baseline = maxLeading;
            // fallback metrics when no range could be loaded
            if (!anyLoaded) {
                this.cellHeight = 17;
                this.cellWidth = 8;
                this.lineHeight = 17;
                this.baseline = 13;
                this.topOffset = 15;
                this.spaceWidth = 13;
            }

            this.cursorState = new int[6];
            // Clearing the static buffers makes the next drawChars allocate them at this font's
            // cell size.
            drawBuffer = null;
            drawOffsets = null;
            this.lock = new Object();
            if (this.hasAlpha) {
                this.xBuffer = new int[this.lineHeight];
                // Each row holds 999, so a single array copy per draw can restore the three
                // per-row buffers.
                this.defaultWidths = new int[this.lineHeight];
                this.yBuffer = new int[this.lineHeight];
                this.widthBuffer = new int[this.lineHeight];

                for(int row = 0; row < this.lineHeight; ++row) {
                    this.defaultWidths[row] = 999;
                }
            }

            // Style state is reset here as well, so reset() also discards anything set through the
            // style setters.
            this.flags = 0;
            this.fillColor = 16777215;
            this.strokeWidth = 60;
            this.gradientFrom = 0;
            this.gradientTo = 255;
            this.opacity = 100;
            this.shadowColor = 16711680;
            this.lastDrawTime = 0L;
            this.verticalGap = 1;
        }
    }

    /**
     * Runs configure again, which finds or loads every range and recomputes metrics from the
     * current fontSize, fontName and fontRanges.
     */
    public final void reset() {
        this.configure();
    }

    public final void setGradientColors(int from, int to) {
        this.gradientFrom = from;
        this.gradientTo = to;
    }

    public final void setOpacity(int opacity) {
        this.opacity = opacity;
    }

    public final void setStrokeStyle(int color, int width) {
        this.fillColor = color;
        this.strokeWidth = width;
    }

    public final void setHighlightColor(int color) {
        this.shadowColor = color;
    }

    /**
     * Replaces the whole flag word: bit 1 underlines spaces and bit 16 paints the highlight box in
     * drawChars. StyledFont passes 0 here after each call.
     */
    final void setColor(int flags) {
        this.flags = flags;
    }

    /**
     * ORs in only the bits of mask and leaves the rest; endUnderline clears the same bits.
     */
    final void beginUnderline(int mask) {
        this.flags |= mask;
    }

    final void endUnderline(int mask) {
        this.flags &= ~mask;
    }

    /**
     * Returns the first loaded range whose span holds ch and whose glyphIndex entry for it is not
     * -1, or null if there is none. The cached lastPage is checked first, so repeated hits in one
     * range skip the scan.
     */
    private FontRange findPage(char ch) {
        if (this.lastPage != null && this.lastPage.loaded && this.lastPage.rangeStart <= ch && ch <= this.lastPage.rangeEnd && this.lastPage.glyphIndex[ch - this.lastPage.rangeStart] != -1) {
            return this.lastPage;
        } else {
            for(int index = 0; index < this.pageCount; ++index) {
                if (this.pages[index].loaded && this.pages[index].rangeStart <= ch && ch <= this.pages[index].rangeEnd && this.pages[index].glyphIndex[ch - this.pages[index].rangeStart] != -1) {
                    this.lastPage = this.pages[index];
                    return this.pages[index];
                }
            }

            return null;
        }
    }

    /**
     * Returns baseline, which configure sets to the largest leading, or 13 in the fallback case.
     */
    public final int getSpacing() {
        return this.baseline;
    }

    /**
     * A null string has width 0.
     */
    public final int measureString(String text) {
        return text == null ? 0 : this.getTextWidth(text.toCharArray(), 0, text.length());
    }

    public final int getCharWidth(char ch) {
        this.charBuf[0] = ch;
        return this.getTextWidth(this.charBuf, 0, 1);
    }

    /**
     * Returns the index of the last char that fits in maxWidth, not a width; see layout.
     */
    public final int measureChars(char[] text, int start, int length, int maxWidth) {
        return this.layout(text, start, length, true, maxWidth);
    }

    public final int getTextWidth(char[] text, int start, int length) {
        return this.layout(text, start, length, false, 0);
    }

    // returns the width, or when fitting the index of the last char that fits into maxWidth
    private int layout(char[] text, int start, int length, boolean fitting, int maxWidth) {
        // Width mode adds up advances; a range's measureText consumes a run from charPos[0] and
        // returns its advance. A char that no range covers costs 8 px plus pages[0].spacing (1
        // when pages[0] is null). In fit mode, for "ab" with no covering range and spacing 1, each
        // char costs 9. With maxWidth 10 the second char raises width to 18 while charPos is 2, so
        // 0 (the index of 'a') is returned. With maxWidth 20 the loop ends and 1 is returned, and
        // if the first char already overflows the result is -1.
        int width = 0;
        int end = start + length;
        this.charPos[0] = start;

        while (this.charPos[0] < end) {
            FontRange range;
            switch(text[this.charPos[0]]) {
                case '\t':
                    width += this.pages[0] != null ? this.pages[0].tabWidth : 0;
                    this.charPos[0]++;
                    break;
                case '\n':
                case '\r':
                    this.charPos[0]++;
                    break;
                case ' ':
                    width += this.pages[0] != null ? this.pages[0].spaceWidth : 0;
                    this.charPos[0]++;
                    break;
                default:
                    if ((range = this.findPage(text[this.charPos[0]])) != null) {
                        int advance;
                        // In fit mode a zero advance stops the loop by moving end to the current
                        // index, so the result becomes charPos[0]-1.
                        if ((advance = range.measureText(text, this.charPos, end, fitting, maxWidth - width)) == 0 && fitting) {
                            end = this.charPos[0];
                        }

                        width += advance;
                    } else {
                        width += 8;
                        width += this.charPos[0] >= end ? 0 : (this.pages[0] == null ? 1 : this.pages[0].spacing);
                        this.charPos[0]++;
                    }
            }

            // charPos has already moved past the char that overflowed, so subtracting 2 gives the
            // last char that fit.
            if (fitting && maxWidth < width) {
                return this.charPos[0] - 2;
            }
        }

        if (fitting) {
            return this.charPos[0] - 1;
        } else {
            return width;
        }
    }

    public final int getBaseline() {
        return this.topOffset;
    }

    public final void drawChars(Canvas2 canvas, char[] text, int start, int length, int x, int y) {
        this.drawChars(text, canvas, start, length, x, y);
    }

    private void drawChars(char[] text, Canvas2 canvas, int start, int length, int x, int y) {
        this.lastDrawTime = System.currentTimeMillis();
        // The canvas translation is removed and added to x and y, so ranges draw in absolute
        // coordinates; the translation is put back at the end, inside the lock.
        int translateX = canvas.getTranslateX();
        int translateY = canvas.getTranslateY();
        canvas.translate(-translateX, -translateY);
        x += translateX;
        y += translateY;
        // Highlight flag 16 first fills a shadowColor box under the whole run, one px below y and
        // lineHeight-2 tall. The previous color is then restored, so the glyphs use the caller's
        // color.
        if ((this.flags & 16) == 16) {
            int oldColor = canvas.getColor();
            canvas.setColor(this.shadowColor);
            int textWidth = this.getTextWidth(text, start, length);
            canvas.fillRect(x, y + 1, textWidth, this.lineHeight - 2);
            canvas.setColor(oldColor);
        }

        synchronized (this.lock) {
            // start, current index, end, pen x, pen y, reserved
            this.cursorState[0] = start;
            this.cursorState[1] = start;
            this.cursorState[2] = start + length;
            this.cursorState[3] = x;
            this.cursorState[4] = y;
            this.cursorState[5] = 0;
            // The shared static buffers are only grown here, when this font's cell area is larger
            // than they are.
            if (drawBuffer == null || this.cellHeight * this.cellWidth > drawBuffer.length) {
                drawBuffer = new int[this.cellHeight * this.cellWidth];
                drawOffsets = new int[this.cellHeight * this.cellWidth];
            }

            if (this.hasAlpha) {
                // Refills the three per-row buffers with 999 in every row before the run.
                System.arraycopy(this.defaultWidths, 0, this.yBuffer, 0, this.lineHeight);
                System.arraycopy(this.defaultWidths, 0, this.widthBuffer, 0, this.lineHeight);
                System.arraycopy(this.defaultWidths, 0, this.xBuffer, 0, this.lineHeight);
            }

            while (this.cursorState[1] < this.cursorState[2]) {
                char ch = text[this.cursorState[1]];

                FontRange range;
                int advance;
                switch(ch) {
                    case '\t':
                        this.cursorState[3] += this.pages[0] != null ? this.pages[0].tabWidth : 0;
                        this.cursorState[1]++;
                        break;
                    case '\n':
                    case '\r':
                        this.cursorState[1]++;
                        break;
                    case ' ':
                        advance = this.pages[0] != null ? this.pages[0].spaceWidth : 0;
                        // With underline flag 1, each space of positive width gets a line at y +
                        // topOffset + verticalGap that spans its advance.
                        if ((this.flags & 1) == 1 && advance > 0) {
                            canvas.drawLine(this.cursorState[3], this.cursorState[4] + this.topOffset + this.verticalGap, this.cursorState[3] + advance, this.cursorState[4] + this.topOffset + this.verticalGap);
                        }

                        this.cursorState[3] += advance;
                        this.cursorState[1]++;
                        break;
                    default:
                        if ((range = this.findPage(ch)) != null) {
                            range.drawText(text, canvas, this.cursorState, drawBuffer);
                        }

                        // draw a placeholder box for chars that could not be drawn
                        if (range == null || !range.ready) {
                            // The box is 4 px wide and baseline tall, with its bottom at y +
                            // topOffset. The pen then moves 4 plus pages[0].spacing, plus the
                            // spacing once more while the index is still inside the run, and the
                            // index steps past the char.
                            canvas.drawRect(this.cursorState[3], this.cursorState[4] + this.topOffset - this.baseline, 4, this.baseline);
                            this.cursorState[3] += 4 + (this.pages[0] != null ? this.pages[0].spacing : 0);
                            this.cursorState[3] += this.cursorState[1] >= this.cursorState[2] ? 0 : (this.pages[0] == null ? 1 : this.pages[0].spacing);
                            this.cursorState[1]++;
                            logEvent(false, new StringBuffer().append("Char 0x").append(Integer.toHexString(ch)).append(" is out of any range or doesn't have alpha data! ").toString());
                        }
                }
            }

            System.currentTimeMillis();
            canvas.translate(translateX, translateY);
        }
    }

    public final int getFontType() {
        return 2;
    }

    /**
     * Reuses charBuf, as getCharWidth does.
     */
    public final void drawChar(Canvas2 canvas, char ch, int x, int y) {
        this.charBuf[0] = ch;
        this.drawChars(this.charBuf, canvas, 0, 1, x, y);
    }

    /**
     * lineHeight is max leading plus max cap height, or 17 in the fallback.
     */
    public final int getHeight() {
        return this.lineHeight;
    }

    public final String getDescriptor() {
        return BitmapFont.buildKey(this.sizeIndex, this.styleIndex);
    }
}
