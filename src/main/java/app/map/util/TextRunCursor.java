/*
 * Walks text that is already split into runs, drawing each one with drawNextRun or passing over it
 * with skipRun. Both advance charOffset by the run length, plus one for a soft-hyphen skip.
 * measureFrom, getRunText, findRunStart and findRunEnd search by rewinding and replaying skipRun,
 * so the cursor is left moved and drawing must start again with rewind. runs and runCount are
 * public, and no method here writes run entries.
 */
package app.map.util;

import app.core.BaseFont;
import app.core.Canvas2;

/**
 * Cursor over text split into runs for drawing on a Canvas2.
 *
 * <p>Each entry of {@link #runs} holds a run length in its low 12 bits
 * ({@link #RUN_MASK}); {@link #RUN_HYPHEN} draws a '-' in place of the
 * character that follows the run, and {@link #RUN_SOFT_HYPHEN_SKIP} skips one
 * character after the run. {@link #runCount} is the number of runs in use.
 * {@link #charOffset} and {@link #runIndex} walk through the runs and are
 * reset by {@link #setText} or {@link #rewind}.</p>
 */
public final class TextRunCursor {

    static final int RUN_MASK = 0x0FFF;
    static final int RUN_HYPHEN = 0x1000;
    static final int RUN_SOFT_HYPHEN_SKIP = 0x2000;

    /**
     * A new cursor shares this zero-length array; ensureRunCapacity replaces it on first growth,
     * so it is never written.
     */
    private static final short[] EMPTY_RUNS = new short[0];

    char[] text;
    public short[] runs;
    private short runIndex;
    public short lineStart;
    public short charOffset;
    public short runCount;
    private boolean prefixPending = false;

    public TextRunCursor() {
        runs = EMPTY_RUNS;
    }

    /**
     * Only the count and position are reset; the runs array keeps its old entries and length.
     */
    public final void setText(final String str) {
        runCount = 0;
        charOffset = 0;
        runIndex = 0;
        prefixPending = false;
        if (str != null) {
            this.text = str.toCharArray();
        } else {
            this.text = null;
        }
    }

    public final boolean rewind() {
        charOffset = 0;
        runIndex = 0;
        prefixPending = false;
        return runCount > 0;
    }

    public final boolean hasText() {
        return text != null && text.length > 0;
    }

    public final boolean hasMore() {
        return runIndex < runCount;
    }

    public final int drawNextRun(final Canvas2 canvas, final BaseFont font, int drawX, final int drawY, final int alignment) {
        if (runIndex >= runCount) {
            return -1;
        }

        // Flags sit above bit 11, so masking leaves just the length. A length of 0 draws nothing
        // but can still carry a soft-hyphen skip.
        int len = runs[runIndex] & RUN_MASK;
        if (len > 0) {
            canvas.setFont(font);
            char saved = 0;
            if ((runs[runIndex] & RUN_HYPHEN) != 0) {
                // The character after the run is swapped for '-' only while drawing and restored
                // below. text is therefore modified in place for a moment and must hold a
                // character at charOffset + len.
                saved = text[charOffset + len];
                text[charOffset + len] = '-';
                len++;
            }
            // bit 2: right-aligned, bit 1: centered
            if ((alignment & 2) != 0) {
                // len already counts the hyphen here, so right and centre alignment include its
                // width.
                drawX -= font.measure(text, charOffset, len);
            } else if ((alignment & 1) != 0) {
                drawX -= font.measure(text, charOffset, len) / 2;
            }
            // a leading '\ue000' of skipped runs is carried over to the first drawn run
            if (prefixPending && text[charOffset] != '\ue000') {
                // The prefixed copy is drawn at the x worked out from the unprefixed width, and
                // clearing the flag adds the prefix at most once per rewind.
                final char[] prefixed = new char[len + 1];
                System.arraycopy(text, charOffset, prefixed, 1, len);
                prefixed[0] = '\ue000';
                canvas.drawChars(prefixed, 0, len + 1, drawX, drawY);
                prefixPending = false;
            } else {
                canvas.drawChars(text, charOffset, len, drawX, drawY);
            }
            if (saved != 0) {
                len--;
                text[charOffset + len] = saved;
            }
            // len is back to the run length here, so the hyphen does not advance charOffset.
            charOffset += len;
        }

        if ((runs[runIndex] & RUN_SOFT_HYPHEN_SKIP) != 0) {
            charOffset++;
        }

        runIndex++;
        // The count returned excludes both the drawn hyphen and the skipped soft-hyphen character;
        // -1 above means no run was left.
        return len;
    }

    public final int skipRun() {
        if (runIndex >= runCount) {
            return -1;
        }

        final int len = runs[runIndex] & RUN_MASK;
        if (len > 0) {
            charOffset += len;
        }

        if ((runs[runIndex] & RUN_SOFT_HYPHEN_SKIP) != 0) {
            charOffset++;
        }

        // Reads text[0], so text must be non-empty. The prefix is marked only when the first run
        // is skipped.
        if (text[0] == '\ue000' && runIndex == 0) {
            prefixPending = true;
        }

        runIndex++;
        return len;
    }

    public final int ensureRunCapacity(int needed) {
        int current = runs.length;
        if (needed <= current) {
            return runs.length;
        }
        // Growth is capped at 8 slots per call: with 4 slots and needed 20 the array becomes 12,
        // so callers must check the returned length.
        if (needed - current > 8) {
            needed = current + 8;
        }
        final short[] newRuns = new short[needed];
        for (int i = 0; i < current; i++) {
            newRuns[i] = runs[i];
        }
        runs = newRuns;
        return runs.length;
    }

    public final String toString() {
        String s = "";
        // A null text gives an empty string.
        for (int i = 0; text != null && i < text.length; i++) {
            s = s + text[i];
        }
        return s;
    }

    public final int measureFrom(final int runNum, final BaseFont font) {
        rewind();
        if (runNum >= runCount) {
            return -1;
        }

        int offset = 0;
        for (int i = 0; i < runNum; i++) {
            offset += skipRun();
        }

        // Skipped lengths exclude soft-hyphen characters, and one character past their sum is also
        // left out. With runs of 3 and 4 and runNum 1, measuring starts at index 4 and goes to the
        // end of text.
        return font.measure(text, offset + 1, text.length - offset - 1);
    }

    public final String getRunText(final int runNum) {
        if (runNum >= runCount || runNum < 0) {
            return "";
        }

        rewind();
        int i = 0;
        while (i < runNum) {
            skipRun();
            i++;
        }
        int len = runs[i] & RUN_MASK;
        if (len < 0) {
            len = 0;
        }
        // Unlike the run length, the returned text includes the soft-hyphen character.
        if ((runs[i] & RUN_SOFT_HYPHEN_SKIP) != 0) {
            len++;
        }

        // The skips above left charOffset at the start of run runNum, and the cursor stays there.
        return new String(text, charOffset, len);
    }

    public final int findRunStart(final int pos) {
        if (pos <= 0) {
            return 0;
        }

        int start = 0;
        int ri = 0;
        rewind();
        skipRun();
        // Stops at the last run starting at or before pos. With runs of 3, 4 and 5, pos 5 returns
        // 3, pos 7 returns 7, and any pos past the end returns 7.
        while (charOffset <= pos && ri < runCount - 1) {
            ri++;
            start = charOffset;
            skipRun();
        }

        return start;
    }

    public final int findRunEnd(final int pos) {
        if (pos < 0) {
            return 0;
        }

        int end = 0;
        int ri = 0;
        rewind();
        // Here pos counts runs, not characters. With runs of 3, 4 and 5, pos 2 returns 7, and
        // larger values also stop at 7, the start of the last run.
        while (ri < pos && ri < runCount - 1) {
            ri++;
            skipRun();
            end = charOffset;
        }

        return end;
    }
}
