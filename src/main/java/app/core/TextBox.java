package app.core;

import javax.microedition.lcdui.Canvas;

import app.core.geom.Size;
import app.core.resource.Resource;
import app.map.util.TextUtil;

/**
 * Text input field. It types on the phone keys the multi-tap way: each press of a digit key within
 * the multi-tap timeout replaces the last typed character with the key's next one, a pause or
 * another key commits it. Left and right move the caret, clear deletes the character before it,
 * '#' switches to the next input mode (Abc, abc, ABC, 123 by default), and fire opens the phone's
 * own text editor on the text (Display2.showTextBox).
 */
public class TextBox extends TextComponent {
    /** Constraint flags: digits only (1, 2) and the masked password flag. */
    public static final int NUMERIC = 2;

    private static final String[] KEY_CHARS = {
        " 0", ".,?!'\"1-()@/:_", "abc2", "def3", "ghi4", "jkl5", "mno6", "pqrs7", "tuv8", "wxyz9"
    };
    private static final String[] DEFAULT_MODES = { "Abc", "abc", "ABC", "123" };

    private String[] modes = DEFAULT_MODES;
    private int mode;
    private int multiTapTimeout = 800;
    private int maxSize = 256;

    /** The key being tapped while composing, and how many times. */
    private int lastKey;
    private int taps;
    /** Whether the character being composed is typed upper case. */
    private boolean composingUpper;
    private long lastTapTime;
    /** True while the last typed character may still change with the next tap of its key. */
    protected boolean composing;
    /** True while the next letter is typed upper case. */
    protected boolean capsActive;
    /** The caret is drawn while this is true; it blinks. */
    protected boolean cursorVisible = true;
    private long lastBlink;

    public TextBox() {
        setSingleLine(true);
        setSuggestionKeys(DEFAULT_MODES);
    }

    public TextBox(String text) {
        this();
        setText(text);
        setCaretPosition(text == null ? 0 : text.length());
    }

    public TextBox(String text, int columns) {
        this(text);
        setColumns(columns);
    }

    /** The widest character, by which the columns are measured. */
    public static char getWidestChar() {
        return 'W';
    }

    // ---- input modes ----

    /** Sets the input modes that '#' cycles through, and selects the first. */
    public void setSuggestionKeys(String[] modes) {
        this.modes = modes;
        onSelect(modes[0]);
    }

    public String[] getInputModeKeys() {
        return modes;
    }

    /** Same as getInputModeKeys. */
    public String[] getModes() {
        return modes;
    }

    /** The name of the current input mode. */
    public String getInputModeKey() {
        return modes[mode];
    }

    /** Same as getInputModeKey. */
    public String getMode() {
        return modes[mode];
    }

    /** Index of the current input mode among the modes. */
    public int getInputMode() {
        return mode;
    }

    /** Selects the input mode of that name; a name that is not a mode leaves it unchanged. */
    public void onSelect(String name) {
        for (int i = 0; i < modes.length; i++) {
            if (modes[i].equals(name)) {
                mode = i;
                capsActive = name.equals("Abc") || TextUtil.isSentenceCase(name) ? getText().length() == 0 : name.equals("ABC");
                commit();
                repaint();
                return;
            }
        }
    }

    public void setMultiTapTimeout(int ms) {
        multiTapTimeout = ms;
    }

    /** Most characters the text may hold. */
    public void setMaxSize(int maxSize) {
        this.maxSize = maxSize;
    }

    public int getMaxSize() {
        return maxSize;
    }

    // ---- typing ----

    /**
     * The character the key types at its tap (0 for the first press) in the current mode, or 0
     * when the key types nothing; upper gives the upper-case letter.
     */
    public char keyToChar(int tap, int keyCode, boolean upper) {
        if (keyCode < '0' || keyCode > '9') {
            return 0;
        }
        String chars = TextUtil.getKeyChars(getInputModeKey(), keyCode);
        if (chars == null) {
            chars = KEY_CHARS[keyCode - '0'];
        }
        if (getInputModeKey().equals("123") || (getConstraints() & 3) != 0) {
            return (char) keyCode;
        }
        char c = chars.charAt(tap % chars.length());
        return upper ? Character.toUpperCase(c) : c;
    }

    /** False while the text may not change (subclasses refuse during their animations). */
    protected boolean canChangeText() {
        return isEditable();
    }

    /** Called after each change of the text by typing; subclasses refresh what depends on it. */
    protected void updateSuggestions() {
        repaint();
    }

    /** Ends composing: the last typed character stays as it is. */
    protected void commit() {
        composing = false;
        lastKey = 0;
        taps = 0;
    }

    /**
     * A key press: arrows move the caret, clear deletes, '#' switches mode, other keys type
     * (handleAction).
     */
    public void handleKeyCode(int keyCode) {
        int action = Display2.getInstance().getGameAction(keyCode);
        if (keyCode == Scheduler.KEY_CLEAR) {
            commit();
            deleteBackward();
        } else if (keyCode < '0' && action == Canvas.LEFT) {
            commit();
            setCaretPosition(getCaretPosition() - 1);
        } else if (keyCode < '0' && action == Canvas.RIGHT) {
            commit();
            setCaretPosition(getCaretPosition() + 1);
        } else if (keyCode == '#') {
            commit();
            onSelect(modes[(mode + 1) % modes.length]);
        } else {
            handleAction(keyCode);
        }
    }

    /** Types the key's character, the multi-tap way. */
    public void handleAction(int keyCode) {
        if (!canChangeText()) {
            return;
        }
        long now = System.currentTimeMillis();
        String text = getText();
        int caret = getCaretPosition();
        if (composing && keyCode == lastKey && now - lastTapTime < multiTapTimeout && caret > 0) {
            taps++;
            char c = keyToChar(taps, keyCode, composingUpper);
            setText(text.substring(0, caret - 1) + c + text.substring(caret));
            setCaretPosition(caret);
        } else {
            char c = keyToChar(0, keyCode, capsActive);
            if (c == 0 || text.length() >= maxSize) {
                return;
            }
            setText(text.substring(0, caret) + c + text.substring(caret));
            setCaretPosition(caret + 1);
            lastKey = keyCode;
            taps = 0;
            composingUpper = capsActive;
            composing = c < '0' || c > '9';
            if (getInputModeKey().equals("Abc") && capsActive && Character.isLowerCase(Character.toLowerCase(c))) {
                // upper case only for the first letter
                capsActive = false;
            }
        }
        lastTapTime = now;
        updateSuggestions();
    }

    /** Deletes the character before the caret. */
    protected void deleteBackward() {
        int caret = getCaretPosition();
        if (caret > 0 && canChangeText()) {
            String text = getText();
            setText(text.substring(0, caret - 1) + text.substring(caret));
            setCaretPosition(caret - 1);
            updateSuggestions();
        }
    }

    // ---- keys ----

    /** Fire opens the phone's editor; other keys edit; up and down pass on to move focus. */
    public void scrollTo(int keyCode) {
        handled = false;
        if (Scheduler.isFire(keyCode)) {
            handled = true;
            return;
        }
        int action = Display2.getInstance().getGameAction(keyCode);
        if (keyCode < '0' && (action == Canvas.UP || action == Canvas.DOWN)) {
            return;
        }
        if (keyCode < 0 && action == 0 && keyCode != Scheduler.KEY_CLEAR) {
            return;
        }
        handleKeyCode(keyCode);
        handled = true;
    }

    public void scrollBy(int keyCode) {
        handled = Scheduler.isFire(keyCode);
        if (handled && isEditable()) {
            commit();
            Display2.getInstance().showTextBox(this, maxSize, getConstraints(), "");
        }
    }

    /** A tap opens the phone's editor. */
    public void pointerReleased(int px, int py) {
        if (hasFocus() && isEditable()) {
            Display2.getInstance().showTextBox(this, maxSize, getConstraints(), "");
        }
    }

    // ---- frames ----

    /** While focused the form steps this box every frame, for the caret and multi-tap. */
    protected void focusGained() {
        Scheduler s = getScheduler();
        if (s != null) {
            s.addEffect(this);
        }
    }

    protected void focusLost() {
        commit();
        Scheduler s = getScheduler();
        if (s != null) {
            s.removeEffect(this);
        }
    }

    /** Blinks the caret and commits a composed character once the multi-tap timeout passed. */
    public boolean animate() {
        long now = System.currentTimeMillis();
        boolean changed = false;
        if (composing && now - lastTapTime >= multiTapTimeout) {
            commit();
            changed = true;
        }
        if (hasFocus() && now - lastBlink >= 500) {
            cursorVisible = !cursorVisible;
            lastBlink = now;
            changed = true;
        }
        return changed;
    }

    protected Size computeLayoutSize() {
        Size s = super.computeLayoutSize();
        Resource style = getStyle();
        return new Size(s.getWidth(), Math.max(s.getHeight(), font().getHeight()
                + style.getPadding(TOP) + style.getPadding(BOTTOM)));
    }

    /** Draws the text, then the caret while focused and visible. */
    public void paint(Canvas2 g) {
        super.paint(g);
        if (hasFocus() && cursorVisible && isEditable()) {
            Resource s = getStyle();
            BaseFont f = font();
            int line = getCursorLine();
            int start = 0;
            for (int i = 0; i < line; i++) {
                start += getTextAt(i).length() + 1;
            }
            String row = getTextAt(line);
            int upTo = Math.max(0, Math.min(row.length(), getCaretPosition() - start));
            int x = getX() + s.getPadding(LEFT) + f.stringWidth(row.substring(0, upTo));
            int y = getY() + s.getPadding(TOP) + line * (f.getHeight() + getRowsGap());
            g.setColor(s.getFgColor());
            g.drawLine(x, y, x, y + f.getHeight() - 1);
        }
    }

    protected String componentName() {
        return "TextField";
    }
}
