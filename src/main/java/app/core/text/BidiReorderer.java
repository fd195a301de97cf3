package app.core.text;

/**
 * Turns text from logical order (as typed and stored) into the order it is drawn in, left to
 * right, for text mixing right-to-left letters (Hebrew, Arabic) with left-to-right ones. Runs of
 * right-to-left letters, with the spaces and marks between them, are drawn reversed; digits and
 * Latin letters keep their order. Text without right-to-left letters comes back unchanged.
 * The theme holds one instance whose enabled flag says whether bidi is on.
 */
public class BidiReorderer {
    /** getDirection of a left-to-right letter or digit (the left alignment). */
    public static final int LTR = 1;
    /** getDirection of a right-to-left letter (the right alignment). */
    public static final int RTL = 3;
    /** getDirection of spaces, punctuation and other neutral chars. */
    public static final int NEUTRAL = 0;

    private boolean enabled;

    public BidiReorderer(boolean enabled) {
        this.enabled = enabled;
    }

    public boolean isEnabled() {
        return this.enabled;
    }

    /** RTL for Hebrew and Arabic letters, LTR for other letters and digits, else NEUTRAL. */
    public static int getDirection(char ch) {
        if ((ch >= 0x0590 && ch <= 0x08ff) || (ch >= 0xfb1d && ch <= 0xfdff) || (ch >= 0xfe70 && ch <= 0xfeff)) {
            return RTL;
        }
        if ((ch >= '0' && ch <= '9') || (ch >= 'A' && ch <= 'Z') || (ch >= 'a' && ch <= 'z') || ch >= 0x00c0) {
            return LTR;
        }
        return NEUTRAL;
    }

    public static String reorder(String s) {
        if (s == null || !hasRtl(s.toCharArray(), 0, s.length())) {
            return s;
        }
        char[] chars = s.toCharArray();
        reorder(chars, 0, chars.length, LTR);
        return new String(chars);
    }

    /** A reordered copy of the chars; the array itself when it holds no right-to-left letter. */
    public static char[] reorder(char[] chars) {
        if (!hasRtl(chars, 0, chars.length)) {
            return chars;
        }
        char[] copy = new char[chars.length];
        System.arraycopy(chars, 0, copy, 0, chars.length);
        reorder(copy, 0, copy.length, LTR);
        return copy;
    }

    /**
     * Reorders length chars from offset in place. direction is the paragraph direction: LTR, RTL,
     * or -1 to take it from the first letter.
     */
    public static void reorder(char[] chars, int offset, int length, int direction) {
        int end = offset + length;
        if (!hasRtl(chars, offset, length)) {
            return;
        }
        if (direction != LTR && direction != RTL) {
            direction = LTR;
            for (int i = offset; i < end; i++) {
                int d = getDirection(chars[i]);
                if (d != NEUTRAL) {
                    direction = d;
                    break;
                }
            }
        }
        if (direction == RTL) {
            // The whole line is reversed, then the left-to-right runs are turned back.
            reverse(chars, offset, end);
            reverseRuns(chars, offset, end, LTR);
        } else {
            reverseRuns(chars, offset, end, RTL);
        }
    }

    /** Reverses every run of chars of the given direction, with the neutrals inside the run. */
    private static void reverseRuns(char[] chars, int offset, int end, int direction) {
        int i = offset;
        while (i < end) {
            if (getDirection(chars[i]) != direction) {
                i++;
                continue;
            }
            int start = i;
            int last = i;
            for (i++; i < end; i++) {
                int d = getDirection(chars[i]);
                if (d == direction) {
                    last = i;
                } else if (d != NEUTRAL) {
                    break;
                }
            }
            reverse(chars, start, last + 1);
            i = last + 1;
        }
    }

    private static void reverse(char[] chars, int from, int to) {
        for (int i = from, j = to - 1; i < j; i++, j--) {
            char c = chars[i];
            chars[i] = chars[j];
            chars[j] = c;
        }
    }

    private static boolean hasRtl(char[] chars, int offset, int length) {
        for (int i = offset; i < offset + length; i++) {
            if (getDirection(chars[i]) == RTL) {
                return true;
            }
        }
        return false;
    }
}
