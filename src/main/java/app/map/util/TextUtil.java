/*
 * Splits text into lines that fit a width: wrapText stores run lengths with flag bits and the
 * widest line in a cursor, and passes runs of untagged text to BidiReorderer. splitToWidth and
 * parseDecimal work on single strings. decodeUtf8 and entrySize read the length-prefixed UTF-8
 * entries that StringPool serves. The rest is static input-mode state: process builds a keypad
 * table for each mode plus a sentence-case set, which getKeyChars and isSentenceCase read, and
 * checkChar records the direction of the latest charset code letter.
 */
package app.map.util;

import app.core.BaseFont;
import app.core.config.ResourceConfig;
import app.core.text.BidiReorderer;

/**
 * 文字列ユーティリティ関連のクラスです。
 */
public final class TextUtil
{
    /**
     * Fetched lazily on the first wrapText call. While it is null, the reorder calls on the break
     * paths and after the loop are skipped.
     */
    private static BidiReorderer reorderer = null;

    private static final char[] ELLIPSIS =
    { '.', '.', '.' };

    /**
     * テキストを指定の幅と行数に収まるように行へ分割し、各行の長さを cursor に格納します。
     */
    public static final void wrapText(TextRunCursor cursor, BaseFont font, char[] breakAfter, char[] forcedBreaks, int lines, int width, boolean ellipsise)
    {
        cursor.runCount = 0;
        cursor.lineStart = 0;

        if (!cursor.hasText() || font == null || lines <= 0 || width <= 0)
        {
            return;
        }

        if (reorderer == null)
        {
            reorderer = ResourceConfig.getInstance().getBidiReorderer();
        }

        // 先頭が '\ue000' の場合はタグ付きテキストとして扱う
        boolean bidi = (cursor.text[0] == '\ue000');
        if (bidi)
        {
            font.charWidth('\ue001');
        }

        boolean insideTag = false;
        int ellipsisWidth = font.charsWidth(ELLIPSIS, 0, ELLIPSIS.length);
        int hyphenWidth = font.charWidth('-');
        int soFar = 0;
        int lastBreak = 0;
        int line = 0;
        int lineStart = 0;
        boolean breakHere = false;
        boolean forcedBreak = false;
        boolean afterBreakChar = false;

        // The loop stops once lines runs exist. Each run holds a line length plus flags: 0x2000
        // when a space or forced break char was dropped after it, 0x1000 when a word was cut.
        // cursor.lineStart only grows with measured line widths, but it is set to width when a
        // word is cut or the last line is ellipsised.
        for (int i = 0, total = cursor.text.length; i < total && line < lines; i++)
        {
            if (line >= cursor.runs.length)
            {
                cursor.ensureRunCapacity(lines);
            }

            if (cursor.text[i] == '\t')
            {
                cursor.text[i] = ' ';
            }

            // Between '<' and '>' of tagged text, no space, forced or break-after char can become
            // a break point.
            if (bidi && cursor.text[i] == '<')
            {
                insideTag = true;
            }

            if (bidi && cursor.text[i] == '>')
            {
                insideTag = false;
            }

            // lastBreak points at the char before the space, so the space is dropped when the line
            // is cut there.
            if (cursor.text[i] == ' ' && !insideTag)
            {
                lastBreak = i - 1;
                breakHere = true;
                afterBreakChar = false;
            }

            for (int c = 0, len = forcedBreaks.length; c < len && !insideTag; c++)
            {
                if (cursor.text[i] == forcedBreaks[c])
                {
                    lastBreak = i - 1;
                    breakHere = true;
                    forcedBreak = true;
                    afterBreakChar = false;

                    break;
                }
            }

            // Char 26 becomes a space only after the break checks, so it shows as a space but
            // never offers a break.
            if (cursor.text[i] == (char) 26)
            {
                cursor.text[i] = ' ';
            }

            if (!forcedBreak)
            {
                // Tagged text is remeasured from the line start on every step instead of summed
                // char by char. A forced break char adds no width.
                if (bidi)
                {
                    soFar = font.charsWidth(cursor.text, lineStart, (i - lineStart) + 1);
                }
                else
                {
                    soFar = soFar + font.charsWidth(cursor.text, i, 1);
                }
            }

            if (soFar > width || forcedBreak)
            {
                if (line == lines - 1)
                {
                    int runLength;

                    if (ellipsise)
                    {
                        // Back off until the prefix through i fits in width minus the ellipsis
                        // width.
                        while ((i - lineStart) >= -1 && font.charsWidth(cursor.text, lineStart, (i - lineStart) + 1) > width - ellipsisWidth)
                        {
                            i--;
                        }

                        runLength = (i - lineStart) + 1;

                        if (soFar > width)
                        {
                            // The dots overwrite text from i on, pulled back to end at the text's
                            // end when too close to it. For example, with lineStart 0, i 10 and 20
                            // chars, they fill 10-12 and the run is 13.
                            int offset = i + ELLIPSIS.length;

                            while (offset > cursor.text.length)
                            {
                                offset--;
                            }

                            int run = 0;

                            offset -= ELLIPSIS.length;

                            while (run < ELLIPSIS.length && offset < cursor.text.length)
                            {
                                cursor.text[offset] = ELLIPSIS[run];
                                run++;
                                offset++;
                            }

                            runLength = offset - lineStart;
                        }

                        cursor.lineStart = (short) width;
                    }
                    else
                    {
                        // Without ellipsis, the last line takes all the remaining text even when
                        // it overflows.
                        runLength = cursor.text.length - lineStart;
                    }

                    if (!bidi)
                    {
                        BidiReorderer.reorder(cursor.text, lineStart, runLength, -1);
                    }

                    cursor.runs[line] = (short) runLength;
                    cursor.runCount++;
                    line++;

                    break;
                }

                if (breakHere)
                {
                    // Example with 1-wide chars, width 4 and text "ab cd": the space sets
                    // lastBreak 1, and 'd' overflows at i 4. The run is 2 with 0x2000, the next
                    // line starts at 3, and soFar becomes the width of "cd".
                    int runLength = (lastBreak - lineStart) + 1;

                    if (afterBreakChar)
                    {
                        cursor.runs[line] = (short) runLength;
                    }
                    else
                    {
                        cursor.runs[line] = (short) (runLength | 0x2000);
                    }

                    int size = font.charsWidth(cursor.text, lineStart, runLength);

                    if (size > cursor.lineStart)
                    {
                        cursor.lineStart = (short) size;
                    }

                    if (reorderer != null && !bidi)
                    {
                        BidiReorderer.reorder(cursor.text, lineStart, runLength, -1);
                    }

                    cursor.runCount++;

                    // A break-after char stays at the end of its line. A space or forced break
                    // char is skipped by starting one further on.
                    if (afterBreakChar)
                    {
                        lineStart = lastBreak + 1;
                    }
                    else
                    {
                        lineStart = lastBreak + 2;
                    }

                    soFar = font.charsWidth(cursor.text, lineStart, (i - lineStart) + 1);
                }
                else
                {
                    // With no break point on this line, i backs off until the chars before it plus
                    // a hyphen fit, the line is cut there, and the next line starts at i.
                    while ((i - lineStart) >= 0 && font.charsWidth(cursor.text, lineStart, i - lineStart) > width - hyphenWidth)
                    {
                        i--;
                    }

                    cursor.lineStart = (short) width;

                    int runLength = i - lineStart;

                    if (reorderer != null && !bidi)
                    {
                        BidiReorderer.reorder(cursor.text, lineStart, runLength, -1);
                    }

                    cursor.runs[line] = (short) runLength;
                    cursor.runs[line] |= 0x1000;
                    cursor.runCount++;
                    lineStart = i;
                    soFar = font.charsWidth(cursor.text, i, 1);
                }

                line++;

                // On entering the last line, the ellipsis is added to soFar when the rest of the
                // text won't fit, so the widest-line value allows for it.
                if (line == lines - 1)
                {
                    if (font.charsWidth(cursor.text, lineStart, cursor.text.length - lineStart) > width)
                    {
                        soFar = soFar + ellipsisWidth;
                    }

                    if (soFar > cursor.lineStart)
                    {
                        cursor.lineStart = (short) soFar;
                    }
                }

                breakHere = false;
                forcedBreak = false;
                afterBreakChar = false;
            }

            // Break-after chars are checked after the overflow handling, so they only mark a break
            // for a later overflow, with lastBreak on the char itself.
            for (int e = 0, len = breakAfter.length; e < len && !insideTag; e++)
            {
                if (cursor.text[i] == breakAfter[e])
                {
                    lastBreak = i;
                    breakHere = true;
                    afterBreakChar = true;

                    break;
                }
            }
        }

        // Whatever is left after the loop becomes the final run, and runs grows to line + 1 slots
        // if needed.
        if (line < lines)
        {
            cursor.ensureRunCapacity(line + 1);

            int runLength = cursor.text.length - lineStart;
            int size = font.charsWidth(cursor.text, lineStart, runLength);

            if (size > cursor.lineStart)
            {
                cursor.lineStart = (short) size;
            }

            if (reorderer != null && !bidi)
            {
                BidiReorderer.reorder(cursor.text, lineStart, runLength, -1);
            }

            cursor.runs[line] = (short) runLength;
            cursor.runCount++;
        }

        if (bidi)
        {
            font.charWidth('\ue002');
        }
    }

    /**
     * Collects str in pieces that end at a char from after or when the budget runs out, and keeps
     * a piece only if width is still positive after it. Example: "ab cd" with after " ", width 4
     * and 1-wide chars gives "ab ", because 'c' uses up the budget.
     */
    public static final String splitToWidth(String str, BaseFont font, int width, String after)
    {
        int w = width;
        int p = 0;
        StringBuffer content = new StringBuffer();
        StringBuffer piece = new StringBuffer();
        char ch;
        int length = str.length();

        while (w > 0 && p < length)
        {
            boolean looping = true;

            while (looping && p < length)
            {
                ch = str.charAt(p);
                w -= font.charWidth(ch);
                piece.append(ch);
                p++;

                if (w <= 0 || after.indexOf(ch) >= 0)
                {
                    looping = false;
                }
            }

            if (w > 0)
            {
                content.append(piece.toString());
                piece.delete(0, piece.length());
            }
        }

        return content.toString();
    }

    /**
     * Reads a number from i up to len, stopping at a ',' or once places fraction digits are read.
     * The integer part is multiplied by Trig.pow(10, places), then the first places fraction
     * digits are added, padded with zeros. Example: "12.5" with places 2 gives 12 times
     * Trig.pow(10, 2) plus 50. Extra fraction digits are ignored, and the sign is applied last.
     */
    public static int parseDecimal(char[] chars, short len, int i, int places)
    {
        int pos = i;
        int result = 0;
        boolean negative = (chars[pos] == '-');

        if (negative)
        {
            pos++;
        }

        while (pos < len && chars[pos] != '.' && chars[pos] != ',')
        {
            result = (result * 10) + (chars[pos++] - '0');
        }

        if (result > 0 && places > 0)
        {
            result *= Trig.pow(10, places);
        }

        if (pos < len && chars[pos++] == '.')
        {
            int extra = 0;

            for (int j = 0; j < places; j++)
            {
                extra *= 10;

                if (pos < len && chars[pos] != ',')
                {
                    extra += chars[pos++] - '0';
                }
            }

            result += extra;
        }

        if (negative)
        {
            result = -result;
        }

        return result;
    }

    /**
     * With useLength, a 2-byte big-endian char capacity comes first, then a 2-byte byte count,
     * then the bytes. Only one- to three-byte sequences decode. A four-byte lead, a stray or
     * malformed continuation, or a sequence past the byte count returns null. The result is
     * trimmed to the decoded count, so bytes C3 A9 give the single char 0xE9.
     */
    public static char[] decodeUtf8(byte[] data, int start, int bufLen, boolean useLength)
    {
        int i = start;
        int n = 0;
        int ch1;
        int ch2;
        int ch3;

        if (useLength)
        {
            ch1 = (data[i++] & 0xff);
            ch2 = (data[i++] & 0xff);

            n = ((ch1 << 8) + ch2);
        }

        ch1 = (data[i++] & 0xFF);
        ch2 = (data[i++] & 0xFF);

        int inLen = ((ch1 << 8) + ch2);

        if (n < inLen)
        {
            n = inLen;
        }

        char[] c = new char[n];
        int count = 0;
        int oft = 0;

        while (oft < inLen)
        {
            int in = data[i + oft] & 0xFF;

            switch (in >> 4)
            {
                case 0 :
                case 1 :
                case 2 :
                case 3 :
                case 4 :
                case 5 :
                case 6 :
                case 7 :
                {
                    /* 0xxxxxxx */
                    oft++;
                    c[count++] = (char) in;

                    break;
                }

                case 12 :
                case 13 :
                {
                    /* 110x xxxx 10xx xxxx */
                    oft += 2;

                    if (oft > inLen)
                    {
                        return null;
                    }

                    ch2 = data[i + oft - 1];

                    if ((ch2 & 0xC0) != 0x80)
                    {
                        return null;
                    }

                    c[count++] = (char) (((in & 0x1F) << 6) | (ch2 & 0x3F));

                    break;
                }

                case 14 :
                {
                    /* 1110 xxxx 10xx xxxx 10xx xxxx */
                    oft += 3;

                    if (oft > inLen)
                    {
                        return null;
                    }

                    ch2 = data[i + oft - 2];
                    ch3 = data[i + oft - 1];

                    if (((ch2 & 0xC0) != 0x80) || ((ch3 & 0xC0) != 0x80))
                    {
                        return null;
                    }

                    c[count++] = (char) (((in & 0x0F) << 12) | ((ch2 & 0x3F) << 6) | (ch3 & 0x3F));

                    break;
                }

                default :
                {
                    return null;
                }
            }
        }

        if (c.length > count)
        {
            char[] temp = new char[count];

            System.arraycopy(c, 0, temp, 0, count);

            c = temp;
        }

        for (int x = count; x < c.length; x++)
        {
            c[x] = ' ';
        }

        return c;
    }

    public static int entrySize(byte[] data, int start)
    {
        // Skips a 2-byte field, reads the 2-byte big-endian byte count and adds the 4 header
        // bytes, so a count of 5 gives 9.
        start += 2;

        int drc = 0;
        int ch = data[start++] & 0xFF;

        drc = (ch << 8);
        ch = data[start] & 0xFF;
        drc = drc + ch;
        drc += 4;

        return drc;
    }

    // ---- input modes of the charset data (TextAreaImageData) ----

    /** Keypad tables of the input modes: mode name -> String[10], the chars of keys 0-9 (null: the defaults). */
    private static final java.util.Hashtable keyTables = new java.util.Hashtable();

    /** Modes that type a capital first letter and lower case after. */
    private static final java.util.Hashtable sentenceModes = new java.util.Hashtable();

    /** True when the last charset read has a right-to-left code letter. */
    private static boolean rightToLeft;

    /** Notes the direction of a charset from its code letter. */
    public static void checkChar(char code)
    {
        // Overwritten on each call, so isRightToLeft reports only the latest charset.
        rightToLeft = BidiReorderer.getDirection(code) == BidiReorderer.RTL;
    }

    public static boolean isRightToLeft()
    {
        return rightToLeft;
    }

    /**
     * Makes the keypad table of the input mode named by its letters: the letters spread over keys
     * 2-9 in order as on a phone keypad (3 a key, 4 on keys 7 and 9 for 26 letters, an even share
     * otherwise), each key ending with its digit; replacements (Integer key code -> chars) take the
     * place of a key's chars. A sentence-case mode keeps its letters lower case.
     */
    public static void process(String letters, java.util.Hashtable replacements, boolean sentenceCase)
    {
        String spread = sentenceCase ? letters.toLowerCase() : letters;
        String[] keys = new String[10];
        int n = spread.length();
        int pos = 0;
        for (int k = 2; k <= 9; k++)
        {
            // With 26 letters, keys 7 and 9 take 4 and the others 3. Otherwise the first n % 8
            // keys take one extra, so 30 letters give 4 on keys 2-7 and 3 on keys 8 and 9.
            int count = n == 26 ? (k == 7 || k == 9 ? 4 : 3) : n / 8 + (k - 2 < n % 8 ? 1 : 0);
            keys[k] = spread.substring(pos, Math.min(n, pos + count)) + (char) ('0' + k);
            pos += count;
        }
        for (java.util.Enumeration e = replacements.keys(); e.hasMoreElements();)
        {
            Integer key = (Integer) e.nextElement();
            // A key of '0' or above is read as a char code, and a smaller one as the key index
            // itself. Results outside 0-9 are ignored, and keys 0 and 1 stay null unless replaced.
            int k = key.intValue() >= '0' ? key.intValue() - '0' : key.intValue();
            if (k >= 0 && k <= 9)
            {
                keys[k] = (String) replacements.get(key);
            }
        }
        // Stored under the letters as given, not lower-cased, so lookups must use the original
        // mode name.
        keyTables.put(letters, keys);
        if (sentenceCase)
        {
            sentenceModes.put(letters, letters);
        }
    }

    /** The chars the key (a key code '0'-'9') types in the mode, or null for the default ones. */
    public static String getKeyChars(String mode, int keyCode)
    {
        String[] keys = (String[]) keyTables.get(mode);
        // Also null for keys 0 and 1 when process left them unset.
        return keys == null || keyCode < '0' || keyCode > '9' ? null : keys[keyCode - '0'];
    }

    public static boolean isSentenceCase(String mode)
    {
        return sentenceModes.containsKey(mode);
    }
}
