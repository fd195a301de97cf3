/*
 * Loads one contiguous character range of a bitmap font from a ".dat" header through
 * BitmapFont.resourceLoader, then measures and draws text with it, reading the glyph alpha data
 * from a ".alpha" file only on the first draw. Each range whose header loads appends itself to a
 * static singly linked list headed by firstRange. The draw path walks that list to drop the alpha
 * data of least recently used ranges when the static cacheBytes total would pass maxCacheBytes.
 * measureText and drawText advance caller-owned index arrays in place, so a caller can resume with
 * another range at the first char this one cannot handle. renderGlyph decodes a glyph's alpha runs
 * into an ARGB buffer, using per-row buffers held in the shared BitmapFont2 settings.
 */
package app.font;

import app.core.Canvas2;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

public final class FontRange
{
    /**
     * loaded ends true only when the header is fully read. With no resource loader, a missing
     * stream or an IOException it stays false, so measureText returns 0 and drawText draws
     * nothing. The name is lowercased before it is used for both the ".dat" and ".alpha" lookups.
     */
    public FontRange(String s, BitmapFont2 settings)
    {
        nextRange = null;
        loaded = false;
        ready = true;
        this.settings = settings;
        name = s.toLowerCase();
        if (BitmapFont.resourceLoader == null)
        {
            loaded = false;
            return;
        }
        try
        {
            InputStream inputstream = BitmapFont.resourceLoader.openStream(name + ".dat");
            if (inputstream == null)
            {
                BitmapFont.logEvent(false, "Font " + name + ".dat not found in " + "/fonts/");
                loaded = false;
                return;
            }
            DataInputStream datainputstream = new DataInputStream(inputstream);
            try
            {
                // The stream is closed in the finally block even when the header is truncated and
                // readHeader throws.
                readHeader(datainputstream);
            } finally
            {
                datainputstream.close();
            }
            // Appending at the tail keeps ranges in creation order. Only ranges whose header
            // loaded join the list, so eviction never sees a range without tables.
            FontRange last = firstRange;
            if (firstRange == null)
            {
                firstRange = this;
            } else
            {
                for (; last.nextRange != null; last = last.nextRange) { }
                last.nextRange = this;
            }
            BitmapFont.logEvent(false, "Range " + s + " loaded " + " 0x" + Integer.toHexString(rangeStart) + "-0x" + Integer.toHexString(rangeEnd));
            loaded = true;
            return;
        }
        catch (IOException ioexception)
        {
            IOException ioexception1 = ioexception;
            // An empty exception message is logged as a missing file. Any other message is logged
            // as a format failure, with whatever version readHeader stored before it failed, which
            // is 0 if it failed before the fourth int.
            if (ioexception.getMessage() != null && ioexception1.getMessage().length() == 0)
            {
                BitmapFont.logEvent(false, "Font " + s + "-.dat not found in " + "/fonts/");
            } else
            {
                BitmapFont.logEvent(false, "Range Format failed: version " + version + " " + ioexception1.getMessage());
            }
            loaded = false;
            return;
        }
    }

    /**
     * Reads big-endian fields in a fixed order while i counts the bytes consumed, so the header
     * padding can be skipped. It then reads glyphCount records of recordSize bytes each.
     */
    private void readHeader(DataInputStream datainputstream)
            throws IOException
    {
        int i = 0;
        // Before any kerning pairs, i reaches 95: 16 ints (64), two chars (4), a boolean (1), an
        // int (4), two booleans (2) and five ints (20). With headerSize 128 and two kerning pairs,
        // i is 101 and 27 bytes are skipped.
        int headerSize = datainputstream.readInt();
        i += 4;
        int recordSize = datainputstream.readInt();
        i += 4;
        datainputstream.readInt();
        i += 4;
        version = datainputstream.readInt();
        i += 4;
        alphaSize = datainputstream.readInt();
        i += 4;
        glyphCount = datainputstream.readInt();
        i += 4;
        spacing = datainputstream.readInt();
        i += 4;
        spaceWidth = datainputstream.readInt();
        i += 4;
        tabWidth = datainputstream.readInt();
        i += 4;
        datainputstream.readInt();
        i += 4;
        ascent = datainputstream.readInt();
        i += 4;
        lineHeight = datainputstream.readInt();
        i += 4;
        ascender = datainputstream.readInt();
        i += 4;
        leading = datainputstream.readInt();
        i += 4;
        capHeight = datainputstream.readInt();
        i += 4;
        descender = datainputstream.readInt();
        i += 4;
        rangeStart = datainputstream.readChar();
        i += 2;
        rangeEnd = datainputstream.readChar();
        i += 2;
        datainputstream.readBoolean();
        i += 1;
        datainputstream.readInt();
        i += 4;
        hasSubpixel = (boolean) datainputstream.readBoolean();
        i += 1;
        hasKerning = (boolean) datainputstream.readBoolean();
        i += 1;
        datainputstream.readInt();
        i += 4;
        datainputstream.readInt();
        i += 4;
        datainputstream.readInt();
        i += 4;
        datainputstream.readInt();
        i += 4;
        int kerningCount = datainputstream.readInt();
        i += 4;
        if (hasKerning)
        {
            // The table is allocated only when pairs follow. Pair indexes are read as unsigned
            // bytes (0 to 255) and address the glyph-number table, not char codes.
            if (kerningCount > 0)
            {
                // The table holds glyphCount squared bytes; for example, 200 glyphs need 40,000
                // bytes.
                kerning = new byte[glyphCount][glyphCount];
            }
            for (int pair = 0; pair < kerningCount; pair++)
            {
                int first = datainputstream.readByte() & 0xff;
                int second = datainputstream.readByte() & 0xff;
                byte amount = datainputstream.readByte();
                kerning[first][second] = amount;
                i += 3;
            }

        }
        datainputstream.skipBytes(headerSize - i);
        offsets = new int[glyphCount];
        advances = new byte[glyphCount];
        advanceWidths = new byte[glyphCount];
        glyphHeights = new byte[glyphCount];
        // glyphIndex maps (char code minus rangeStart) to a glyph number, with -1 for codes the
        // file gives no glyph. A range from 0x20 to 0x7E gives 95 slots.
        glyphIndex = new short[rangeEnd - rangeStart + 1];
        for (int slot = 0; slot < glyphIndex.length; slot++)
        {
            glyphIndex[slot] = -1;
        }

        for (short glyph = 0; glyph < glyphCount; glyph++)
        {
            char code = datainputstream.readChar();
            int offset = datainputstream.readInt();
            byte width = datainputstream.readByte();
            byte bearing = datainputstream.readByte();
            byte height = datainputstream.readByte();
            // Only the first 9 bytes of a record are used (2 for the code, 4 for the offset and 3
            // one-byte metrics), and the rest is padding.
            datainputstream.skipBytes(recordSize - 9);
            glyphIndex[code - rangeStart] = glyph;
            offsets[glyph] = offset;
            advanceWidths[glyph] = width;
            // The byte read as bearing goes into advances. Draw code uses it as a vertical offset
            // (settings.topOffset minus it) and the gradient code uses it as a start row, not as a
            // horizontal advance.
            advances[glyph] = bearing;
            glyphHeights[glyph] = height;
        }

    }

    /**
     * Adds up widths from offset[0] towards end and moves offset[0] forward. A glyph costs its
     * width plus spacing, minus kerning with the next char. Line breaks cost nothing. The scan
     * stops at the first char outside the range or without a glyph and leaves offset[0] on it.
     * With boundaryScan, it returns the width before the char that crossed constraintWidth.
     */
    public final int measureText(char charmap[], int offset[], int end, boolean boundaryScan, int constraintWidth)
    {
        if (!loaded)
        {
            return 0;
        }
        int currentWidth = 0;
        int previousGrap = 0;
        for (; offset[0] < end; offset[0]++)
        {
            switch (charmap[offset[0]])
            {
                case 10: // '\n'
                case 13: // '\r'
                    break;

                case 32: // ' '
                    previousGrap = currentWidth;
                    currentWidth += spaceWidth;
                    break;

                case 9: // '\t'
                    previousGrap = currentWidth;
                    currentWidth += tabWidth;
                    break;

                default:
                    // Returning here leaves offset[0] on the unhandled char and does not count it,
                    // so another range can continue from there.
                    if (charmap[offset[0]] < rangeStart || rangeEnd < charmap[offset[0]])
                    {
                        return currentWidth;
                    }
                    int glyphIndexA = glyphIndex[charmap[offset[0]] - rangeStart];
                    if (glyphIndexA == -1)
                    {
                        return currentWidth;
                    }
                    previousGrap = currentWidth;
                    currentWidth += advanceWidths[glyphIndexA];
                    currentWidth += spacing;
                    // Kerning is taken off only when the next char is within end, in this range
                    // and mapped to a glyph.
                    if (kerning != null && offset[0] + 1 < end && rangeStart <= charmap[offset[0] + 1] && charmap[offset[0] + 1] <= rangeEnd)
                    {
                        int nextGlyph = glyphIndex[charmap[offset[0] + 1] - rangeStart];
                        if (-1 != nextGlyph)
                        {
                            currentWidth -= kerning[glyphIndexA][nextGlyph];
                        }
                    }
                    break;
            }
            // Returning before the loop increment leaves offset[0] on the char that overflowed.
            // Example: width 6, spacing 1, spaceWidth 4, constraint 10, text "A A": 'A' gives 7,
            // then the space gives 11 with previousGrap 7, so the method returns 7 with offset[0]
            // at 1.
            if (boundaryScan && currentWidth > constraintWidth)
            {
                return previousGrap;
            }
        }

        if (boundaryScan && currentWidth > constraintWidth)
        {
            offset[0]--;
            return previousGrap;
        }
        return currentWidth;
    }

    /**
     * metrics[1] and metrics[2] bound the char indexes, metrics[3] is the pen x and metrics[4] the
     * line's top y. The pen advances in metrics[3], and metrics[1] is set to the first char not
     * drawn. Glyphs use the canvas's current color.
     */
    public final void drawText(char charmap[], Canvas2 canvas2, int metrics[], int rowBuffer[])
    {
        if (!loaded || !ready)
        {
            return;
        }
        // A line wholly above or below the clip consumes all its chars without moving the pen. The
        // line height is taken from settings.getHeight().
        if (metrics[4] + settings.getHeight() < canvas2.getClipY() || metrics[4] > canvas2.getClipY() + canvas2.getClipHeight())
        {
            metrics[1] = metrics[2];
            return;
        }
        int renderX = 0;
        int color = canvas2.getColor();
        if (loaded)
        {
            // evict least recently used alpha maps until this range fits into the cache
            if (cacheBytes + alphaSize >= maxCacheBytes && alphaData == null)
            {
                FontRange cacheSummary = firstRange;
                FontRange unused = null;
                long now = System.currentTimeMillis();
                while (true)
                {
                    int found = 0;
                    for (; cacheSummary != null; cacheSummary = cacheSummary.nextRange)
                    {
                        if (cacheSummary.alphaData != null && now >= cacheSummary.lastUsed)
                        {
                            now = cacheSummary.lastUsed;
                            unused = cacheSummary;
                            found = 1;
                        }
                    }

                    if (unused != null && unused.alphaData != null)
                    {
                        BitmapFont.logEvent(false, "Dropping font range " + unused.name + ".alpha");
                        cacheBytes -= unused.alphaData.length;
                        unused.alphaData = null;
                    }
                    if (found == 0 || cacheBytes + alphaSize <= maxCacheBytes)
                    {
                        break;
                    }
                    unused = null;
                    cacheSummary = firstRange;
                    now = System.currentTimeMillis();
                }
            }
        }
        byte[] alpha;
        // The null check is repeated under the per-instance lock so that only one thread calls
        // loadAlpha. A failed load stores null and clears ready, which the next check catches.
        if ((alpha = alphaData) == null)
        {
            synchronized (lock)
            {
                byte[] alpha2;
                if ((alpha2 = alphaData) == null)
                {
                    alpha2 = loadAlpha();
                }
                alphaData = alpha2;
            }
        }
        if (!ready)
        {
            return;
        }
        // This timestamp is the value that eviction compares across ranges.
        lastUsed = System.currentTimeMillis();
        // renderX keeps the starting x for the underline drawn after the loop.
        renderX = metrics[3];
        int cursor;
        glyphLoop:
        for (cursor = metrics[1]; cursor < metrics[2]; cursor++)
        {
            switch(charmap[cursor]) {
                case '\n': // '\n'
                case '\r': // '\r'
                    break;

                case '\t': // '\t'
                    metrics[3] += tabWidth;
                    break;

                case ' ': // ' '
                    // Flag bit 1 means underline; each space draws its own segment one baseline
                    // plus verticalGap below the line top.
                    if ((settings.flags & 1) == 1)
                    {
                        canvas2.drawLine(metrics[3], metrics[4] + settings.getBaseline() + settings.verticalGap, metrics[3] + spaceWidth, metrics[4] + settings.getBaseline() + settings.verticalGap);
                    }
                    metrics[3] += spaceWidth;
                    break;

                default:
                {
                    int glyph = 0;
                    // A char outside the range or without a glyph ends the loop through glyphLoop.
                    // cursor stays on it and is stored in metrics[1].
                    if (charmap[cursor] >= rangeStart && rangeEnd >= charmap[cursor] && -1 != (glyph = glyphIndex[charmap[cursor] - rangeStart]))
                    {
                        int glyphWidth = advanceWidths[glyph];
                        int glyphTop = settings.topOffset - advances[glyph];
                        boolean isVisible = true;
                        // A glyph outside the horizontal clip is not rendered, but the pen still
                        // advances by its width.
                        if (metrics[3] + glyphWidth < canvas2.getClipX() || metrics[3] > canvas2.getClipX() + canvas2.getClipWidth())
                        {
                            isVisible = false;
                        }
                        // Flag bit 2 means outline. The outline is rendered into a buffer two
                        // pixels wider and taller and drawn one pixel up and left of the glyph.
                        // The used part of rowBuffer is then overwritten from
                        // BitmapFont2.drawOffsets, so the next render starts from that content.
                        if (isVisible && (settings.flags & 2) == 2)
                        {
                            int width = renderGlyph(rowBuffer, glyphWidth + 2, glyph, settings.fillColor, true);
                            canvas2.drawRGB(rowBuffer, 0, metrics[3] - 1 - width, metrics[4] - 1 + glyphTop, glyphWidth + 2, glyphHeights[glyph] + 2, true);
                            System.arraycopy(BitmapFont2.drawOffsets, 0, rowBuffer, 0, (glyphWidth + 2) * (glyphHeights[glyph] + 2));
                        }
                        if (isVisible)
                        {
                            int width = renderGlyph(rowBuffer, glyphWidth, glyph, color, false);
                            // The shift that renderGlyph returns (nonzero only when hasSubpixel)
                            // moves the pen left before drawing. It also stays applied to every
                            // later glyph in the run.
                            metrics[3] -= width;
                            canvas2.drawRGB(rowBuffer, 0, metrics[3], metrics[4] + glyphTop, glyphWidth, glyphHeights[glyph], true);
                            System.arraycopy(BitmapFont2.drawOffsets, 0, rowBuffer, 0, glyphWidth * glyphHeights[glyph]);
                        }
                        // Kerning shortens only the advance to the next glyph, not the drawn
                        // bitmap.
                        if (hasKerning && cursor + 1 < metrics[2] && kerning != null && rangeStart <= charmap[cursor + 1] && charmap[cursor + 1] <= rangeEnd)
                        {
                            int nextGlyph = glyphIndex[charmap[cursor + 1] - rangeStart];
                            if (-1 != nextGlyph)
                            {
                                glyphWidth -= kerning[glyph][nextGlyph];
                            }
                        }
                        metrics[3] += glyphWidth;
                        metrics[3] += metrics[1] < metrics[2] ? spacing: 0;
                        break;
                    }
                    break glyphLoop;
                }
            }

        }

        if ((settings.flags & 1) == 1)
        {
            int underlineOffset = settings.getBaseline() + settings.verticalGap;
            // The underline runs from the starting x to the pen, minus the trailing spacing.
            canvas2.drawLine(renderX, metrics[4] + underlineOffset, metrics[3] - spacing, metrics[4] + underlineOffset);
        }
        metrics[1] = cursor;
    }

    /**
     * lineOffset is a pixel index in a glyphWidth-wide grid, so lineOffset / width gives the row
     * and lineOffset % width the column. Each nonzero byte is the alpha of the next pixel. Normal
     * mode writes color | alpha << 24. The return value is the subpixel shift, or 0.
     */
    private int renderGlyph(int rowBuffer[], int rowStride, int glyphIndex, int color, boolean outlineMode)
    {
        int glyphTop_impl2 = settings.topOffset - advances[glyphIndex];
        int glyphWidth_impl2 = advanceWidths[glyphIndex];
        int gradientStep = 0;
        int gradientTo_impl2 = settings.gradientTo;
        int lineOffset = 0;
        int borderWidth_impl2 = settings.strokeWidth;
        int borderColor_impl2 = settings.fillColor;
        int opacity = settings.opacity;
        boolean applyOpacity = (settings.flags & 8) == 8;
        boolean applyGradient = (settings.flags & 4) == 4;
        int pixelIndex_impl3 = 0;
        byte[] alphaMap = alphaData;
        if (applyGradient)
        {
            // The gradient starts at row (bearing minus settings.spaceWidth), clamped to 0, and
            // rises gradientStep per row. settings.spaceWidth must be nonzero when flag bit 4 is
            // set. Example: gradientFrom 0, gradientTo 255, spaceWidth 5 give a step of 51, so two
            // rows in the factor is 102.
            pixelIndex_impl3 = advances[glyphIndex] - settings.spaceWidth;
            if (pixelIndex_impl3 < 0)
            {
                pixelIndex_impl3 = 0;
            }
            gradientStep = (gradientTo_impl2 - settings.gradientFrom) / settings.spaceWidth;
        }
        boolean renderPixels = true;
        // a zero byte is followed by a skip count; a zero skip count ends the glyph
        for (int alphaPos = 0 + offsets[glyphIndex]; renderPixels; alphaPos++)
        {
            int pixelAlpha_impl2;
            if ((pixelAlpha_impl2 = alphaMap[alphaPos] & 0xff) == 0)
            {
                lineOffset += alphaMap[++alphaPos];
                if (alphaMap[alphaPos] == 0)
                {
                    renderPixels = false;
                    continue;
                }
                pixelAlpha_impl2 = alphaMap[++alphaPos] & 0xff;
            }

            if (applyGradient)
            {
                // Pixels in rows above the gradient start are skipped without being written.
                if (lineOffset < pixelIndex_impl3 * glyphWidth_impl2)
                {
                    lineOffset++;
                    continue;
                }
                int gradientAlpha = (lineOffset / glyphWidth_impl2 - pixelIndex_impl3) * gradientStep;
                // The row factor is capped at gradientTo and applied as alpha * factor >> 8; for
                // example, 200 * 102 >> 8 is 79.
                pixelAlpha_impl2 = (pixelAlpha_impl2 * (gradientAlpha > gradientTo_impl2 ? gradientTo_impl2 : gradientAlpha)) >> 8;
            }
            if (hasSubpixel)
            {
                int subpixelOffsets[] = settings.yBuffer;
                int subpixelWidths[] = settings.widthBuffer;
                // Row slots are shifted by the glyph's top offset so that all glyphs share
                // baseline-aligned rows. yBuffer keeps the smallest left column in each row and
                // widthBuffer the smallest right margin.
                int subpixelSlot = lineOffset / glyphWidth_impl2 + glyphTop_impl2;
                subpixelOffsets[subpixelSlot] = Math.min(subpixelOffsets[subpixelSlot], lineOffset % glyphWidth_impl2);
                subpixelWidths[subpixelSlot] = Math.min(subpixelWidths[subpixelSlot], (glyphWidth_impl2 - (lineOffset % glyphWidth_impl2)) - 1);
            }
            if (!outlineMode)
            {
                if (applyOpacity)
                {
                    // Opacity is a percentage; for example, alpha 200 at 50 gives 100.
                    pixelAlpha_impl2 = (pixelAlpha_impl2 * opacity) / 100;
                }
                rowBuffer[lineOffset] = color | pixelAlpha_impl2 << 24;
            } else
            {
                int strokeAlpha_impl2;
                strokeAlpha_impl2 = (pixelAlpha_impl2 * borderWidth_impl2) / 100;
                // The outline buffer has rowStride = width + 2, so adding 2 per source row maps
                // pixel (r, c) to r * stride + c. The 3x3 loop then reaches padded cells (r+dy+1,
                // c+dx+1) and skips the centre. Stroke alpha is alpha * strokeWidth / 100.
                int pixelOffset_impl2 = lineOffset + ((lineOffset / glyphWidth_impl2) << 1);
                for (int dy = -1; dy <= 1; dy++)
                {
                    int targetOffset = pixelOffset_impl2 + (dy + 1) * rowStride;
                    for (int dx = -1; dx <= 1; dx++)
                    {
                        // Offsets outside the buffer are skipped, and so is offset 0.
                        if (dy == 0 && dx == 0 || targetOffset <= 0 || targetOffset >= rowBuffer.length)
                        {
                            targetOffset++;
                            continue;
                        }
                        int existingAlpha = rowBuffer[targetOffset] >>> 24;
                        if (strokeAlpha_impl2 == 255 || existingAlpha == 0)
                        {
                            rowBuffer[targetOffset] = borderColor_impl2 | strokeAlpha_impl2 << 24;
                        } else
                        {
                            // Alphas combine as a + b - a*b/255; for example, 128 and 128 give 256
                            // - 64 = 192.
                            int blended = strokeAlpha_impl2 + existingAlpha;
                            int overlap = (strokeAlpha_impl2 * existingAlpha) / 255;
                            blended -= overlap;
                            rowBuffer[targetOffset] = borderColor_impl2 | blended << 24;
                        }
                        targetOffset++;
                    }

                }

            }
            lineOffset++;
        }

        // xBuffer holds the previous glyph's right margins per row and yBuffer this glyph's left
        // columns, so the smallest sum is the narrowest gap between them. If every row still reads
        // 999, the shift is 0. Example: a right margin of 2 and a left column of 1 give a shift of
        // 3. The buffers are then rolled forward: margins move into xBuffer and the others reset
        // to 999.
        if (hasSubpixel && !outlineMode)
        {
            int rowCount = settings.getHeight();
            int minOffset = 999;
            int minIndex = rowCount;
            for (int rowIndex = 0; rowIndex < rowCount; rowIndex++)
            {
                int rowSum = settings.xBuffer[rowIndex] + settings.yBuffer[rowIndex];
                if (rowSum < minOffset)
                {
                    minOffset = rowSum;
                    minIndex = rowIndex;
                }
            }

            if (minIndex >= rowCount)
            {
                minOffset = 0;
            }
            for (int rowIndex = 0; rowIndex < rowCount; rowIndex++)
            {
                settings.xBuffer[rowIndex] = settings.widthBuffer[rowIndex];
                settings.yBuffer[rowIndex] = 999;
                settings.widthBuffer[rowIndex] = 999;
            }

            return minOffset;
        } else
        {
            return 0;
        }
    }

    /**
     * readFully needs exactly alphaSize bytes; a shorter file throws EOFException, which is
     * caught. Success adds to the shared cacheBytes total and its peak. Any failure clears ready,
     * and once ready is false drawText returns at its first check, so the load is not tried again.
     */
    private byte[] loadAlpha()
    {
        byte[] pixels = null;
        try
        {
            InputStream s = BitmapFont.resourceLoader.openStream(name + ".alpha");
            if (s == null)
            {
                ready = false;
                BitmapFont.logEvent(false, "Font range " + name + ".alpha not found in " + "/fonts/");
                ready = false;
                return pixels;
            }
            DataInputStream datainputstream = new DataInputStream(s);
            pixels = new byte[alphaSize];
            loadMillis = System.currentTimeMillis();
            try
            {
                datainputstream.readFully(pixels, 0, alphaSize);
            } finally
            {
                datainputstream.close();
            }
            loadMillis = System.currentTimeMillis() - loadMillis;
            cacheBytes += pixels.length;
            if (peakCacheBytes < cacheBytes)
            {
                peakCacheBytes = cacheBytes;
            }
            loadCount++;
            BitmapFont.logEvent(false, "Load " + name + ".alpha" + " ms=" + loadMillis);
            ready = true;
            return pixels;
        }
        catch (IOException ioexception)
        {
            BitmapFont.logEvent(false, "Font range " + name + ".alpha not found in " + "/fonts/");
            ready = false;
            return null;
        }
    }

    public int ascent;

    public int lineHeight;

    public int spacing;

    public int spaceWidth;

    public int tabWidth;

    public char rangeStart;

    public char rangeEnd;

    public int ascender;

    public int descender;

    public int leading;

    public int capHeight;
    /**
     * This is null until the first draw and again after eviction. offsets index into it.
     */
    private byte[] alphaData;
    private int offsets[];
    public short glyphIndex[];
    private int alphaSize;
    private byte advances[];
    private byte advanceWidths[];
    private byte glyphHeights[];
    private byte kerning[][];
    public boolean hasSubpixel;
    private boolean hasKerning;

    private int glyphCount;

    private int version;
    public String name;
    public boolean loaded;
    public boolean ready;
    private long loadMillis;
    /**
     * This is the time of the last draw, used to pick ranges for eviction.
     */
    private long lastUsed;
    private BitmapFont2 settings;
    private Object lock = new Object();
    /**
     * These statics are shared by every range; maxCacheBytes is the limit for the summed alpha
     * data of all ranges.
     */
    public static int maxCacheBytes = 100000;
    private static long cacheBytes = 0L;
    private static long peakCacheBytes = 0L;
    private static int loadCount = 0;
    public static FontRange firstRange;
    public FontRange nextRange;

}
