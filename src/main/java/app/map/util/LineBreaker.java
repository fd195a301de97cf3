/*
 * Splits a string into tokens one at a time. hasNext skips separators and remembers where the next
 * token starts, next returns that token as a substring and advances pos, and countBreaks counts
 * the remaining tokens on a local copy of the position. maxBreakChar is an upper bound that lets
 * characters above it skip the indexOf search.
 */
package app.map.util;

/**
 * Splits text into tokens separated by any of the characters in
 * {@link #breakChars}.
 *
 * <p>In keepAll mode separators are not skipped, and a separator at the
 * start of a token becomes a one-character token of its own.</p>
 */
public final class LineBreaker {

    private String text;
    private int pos = 0;
    private int length;
    private boolean keepAll;
    private String breakChars;
    private int maxBreakChar;
    private int lastBreak = -1;
    private boolean breakFound = false;

    /**
     * No character above this maximum can be a separator: with breakChars ' ,' it is ',' (44), and
     * a null set gives 0.
     */
    private void computeMaxChar() {
        if (breakChars == null) {
            maxBreakChar = 0;
            return;
        }
        char mx = 0;
        for (int i = 0; i < breakChars.length(); ++i) {
            char c = breakChars.charAt(i);
            if (mx < c) mx = c;
        }
        maxBreakChar = mx;
    }


    public LineBreaker(String text, String breakChars, boolean keepAll) {
        this.text = text;
        this.length = text.length();
        this.breakChars = breakChars;
        this.keepAll = keepAll;
        computeMaxChar();
    }

    public LineBreaker(String text, String breakChars) {
        this(text, breakChars, false);
    }


    private int skipBreakChars(int offset) {
        if (breakChars == null) {
            throw new NullPointerException();
        }
        int pos;
        // In keepAll mode the loop never runs and offset comes back unchanged, which leaves the
        // separators for findBreak.
        for (pos = offset; !keepAll && pos < length; ++pos) {
            final char c = text.charAt(pos);
            if (c <= maxBreakChar &&
                    breakChars.indexOf(c) >= 0) {
                continue;
            }
            break;
        }
        return pos;
    }

    private int findBreak(int offset) {
        int pos;
        for (pos = offset; pos < length; ++pos) {
            final char c = text.charAt(pos);
            if (c > maxBreakChar ||
                    breakChars.indexOf(c) < 0) {
                continue;
            }
            break;
        }
        // When a keepAll token starts on a separator, the scan stopped at once. That separator is
        // then taken alone: for 'a  b' with ' ' the tokens are 'a', ' ', ' ', 'b'.
        if (keepAll && offset == pos) {
            final char c = text.charAt(pos);
            if (c <= maxBreakChar &&
                    breakChars.indexOf(c) >= 0) {
                ++pos;
            }
        }
        return pos;
    }

    public final boolean hasNext() {
        // The start found here is cached in lastBreak, so next reuses it instead of skipping
        // again.
        lastBreak = skipBreakChars(pos);
        return lastBreak < length;
    }

    public final String next() {
        if (lastBreak >= 0) {
            pos = lastBreak;
        } else {
            pos = skipBreakChars(pos);
        }

        int start;
        breakFound = false;
        // Clearing lastBreak makes a later next without a hasNext before it skip separators
        // itself.
        lastBreak = -1;
        if (pos >= length) {
            // Returns null once only separators, or nothing, remain.
            return null;
        }

        pos = findBreak(start = pos);

        return text.substring(start, pos);
    }

    public final boolean hasNextBreak() {
        return hasNext();
    }

    /**
     * For 'a b c' before any next this returns 3, and pos stays where it was.
     */
    public final int countBreaks() {
        int cnt = 0;
        int pos = this.pos;
        while (true) {
            if (pos >= length) return cnt;
            pos = skipBreakChars(pos);
            if (pos >= length) break;
            pos = findBreak(pos);
            cnt++;
        }
        return cnt;
    }
}
