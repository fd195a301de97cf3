package app.core;

import java.util.Vector;

import app.core.geom.Size;
import app.core.resource.Resource;

/**
 * Text shown over several rows: the text is broken into lines at spaces (and at newlines) to fit
 * the width, and as many rows as the component has are shown, rowsGap pixels apart. It keeps the
 * flags (constraints) of its input, the caret position and whether it may be edited, for the text
 * box and the painters.
 */
public class TextComponent extends Component {
    private boolean scrollVisible = true;
    /** Constraint flag: the text is shown masked. */
    public static final int PASSWORD = 0x10000;

    private String text = "";
    private int rows = 1;
    private int columns = 10;
    private int rowsGap = 2;
    private int maxLines = Integer.MAX_VALUE;
    private int alignment = LEFT;
    private int constraints;
    private boolean editable = true;
    private boolean singleLine;
    private boolean growByContent;
    private int caret;
    /** The laid-out lines (Strings); null until laid out for the current text and width. */
    private Vector lines;
    private int linesWidth = -1;

    public TextComponent() {
        setFocusable(true);
    }

    public TextComponent(String text) {
        this();
        setText(text);
    }

    public TextComponent(String text, int rows, int columns) {
        this(text);
        this.rows = rows;
        this.columns = columns;
    }

    // ---- text ----

    public String getText() {
        return text;
    }

    /** Sets the text (null is empty), keeps the caret inside it and lays the lines out again. */
    public void setText(String text) {
        this.text = text == null ? "" : text;
        if (caret > this.text.length()) {
            caret = this.text.length();
        }
        invalidateLayout(true);
        if (textListener != null) {
            textListener.onTextChanged(0, this.text.length());
        }
    }

    private app.core.event.TextListener textListener;

    /** The one listener told of every change of the text. */
    public void setListener(app.core.event.TextListener listener) {
        this.textListener = listener;
    }

    /** Sets the text and the style it is shown in. */
    public void setTextAndStyle(String text, Resource style) {
        setBase(style);
        setText(text);
    }

    // ---- rows and columns ----

    public int getRows() {
        return rows;
    }

    public void setRows(int rows) {
        this.rows = rows;
        invalidateLayout(true);
    }

    /** Same as getRows. */
    public int getRowCount() {
        return rows;
    }

    /** Same as setRows. */
    public void setRowCount(int rows) {
        setRows(rows);
    }

    public int getColumns() {
        return columns;
    }

    public void setColumns(int columns) {
        this.columns = columns;
        invalidateLayout(true);
    }

    /** Pixels between two rows. */
    public int getRowsGap() {
        return rowsGap;
    }

    /** False hides the scroll bar of a text longer than its rows. */
    public void setScrollVisible(boolean scrollVisible) {
        this.scrollVisible = scrollVisible;
    }

    public boolean isScrollVisible() {
        return scrollVisible;
    }

    /** Same as setScrollVisible. */
    public void setScrollable(boolean scrollable) {
        setScrollVisible(scrollable);
    }

    /** Same as getRowsGap. */
    public int getLineSpacing() {
        return getRowsGap();
    }

    public void setRowsGap(int rowsGap) {
        this.rowsGap = rowsGap;
        invalidateLayout(true);
    }

    /** Most rows that growing by content may reach. */
    public void setMaxLines(int maxLines) {
        this.maxLines = maxLines;
        invalidateLayout(true);
    }

    /** With true the component grows to show every line (up to the max lines). */
    public void setGrowByContent(boolean grow) {
        this.growByContent = grow;
        invalidateLayout(true);
    }

    public void setSingleLine(boolean singleLine) {
        this.singleLine = singleLine;
        invalidateLayout(true);
    }

    /** Same as setSingleLine(!multiline). */
    public void setMultiline(boolean multiline) {
        setSingleLine(!multiline);
    }

    public boolean isSingleLineTextArea() {
        return singleLine || rows == 1 && !growByContent;
    }

    // ---- input ----

    public boolean isEditable() {
        return editable;
    }

    public void setEditable(boolean editable) {
        this.editable = editable;
    }

    /** The constraint flags of the input (PASSWORD, numeric ...). */
    public int getConstraints() {
        return constraints;
    }

    /** Same as getConstraints. */
    public int getFlags() {
        return constraints;
    }

    public void setConstraints(int constraints) {
        this.constraints = constraints;
        repaint();
    }

    public int getCaretPosition() {
        return caret;
    }

    /** Same as getCaretPosition. */
    public int getCursorPosition() {
        return caret;
    }

    /** Moves the caret, kept between 0 and the text length. */
    public void setCaretPosition(int position) {
        caret = Math.max(0, Math.min(position, text.length()));
        repaint();
    }

    // ---- alignment ----

    /** LEFT (1), CENTER (4) or RIGHT (3). */
    public void setAlignment(int alignment) {
        this.alignment = alignment;
        repaint();
    }

    public int getAlignment() {
        return alignment;
    }

    /** Centres the text (CENTER, 4), or puts it back to LEFT. */
    public void setCentered(boolean centered) {
        setAlignment(centered ? 4 : LEFT);
    }

    /** The alignment on screen: left and right swap when the text runs right to left. */
    public int getAbsoluteAlignment() {
        if (isRightToLeft(text)) {
            if (alignment == LEFT) {
                return RIGHT;
            }
            if (alignment == RIGHT) {
                return LEFT;
            }
        }
        return alignment;
    }

    /** True when the first strong character of the text is Hebrew or Arabic. */
    private static boolean isRightToLeft(String s) {
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c >= 0x0590 && c <= 0x08FF) {
                return true;
            }
            if (Character.isUpperCase(c) || Character.isLowerCase(c)) {
                return false;
            }
        }
        return false;
    }

    // ---- lines ----

    protected BaseFont font() {
        BaseFont f = getStyle().getFont();
        return f != null ? f : BaseFont.getDefault();
    }

    /** Drops the laid-out lines; with rebuild the preferred size is asked for again. */
    protected void invalidateLayout(boolean rebuild) {
        lines = null;
        if (rebuild) {
            updateLayout(false);
        }
        repaint();
    }

    /** Lays the lines out again (with rebuild also the size) and repaints. */
    public void invalidate(boolean rebuild) {
        invalidateLayout(rebuild);
    }

    /** Width the lines are broken to: the content width, or the columns' width before layout. */
    protected int textWidth() {
        int w = getWidth() - getStyle().getPadding(LEFT) - getStyle().getPadding(RIGHT);
        return w > 0 ? w : columns * font().charWidth(TextBox.getWidestChar());
    }

    /**
     * Breaks the text into lines no wider than availWidth: at newlines, else after the last space
     * that fits, else inside the word. A single-line component keeps one line.
     */
    public void layoutText(int availWidth) {
        Vector out = new Vector();
        BaseFont f = font();
        if (isSingleLineTextArea()) {
            out.addElement(text);
        } else {
            int start = 0;
            int n = text.length();
            while (start < n) {
                int end = start;
                int lastSpace = -1;
                int w = 0;
                while (end < n && text.charAt(end) != '\n') {
                    w += f.charWidth(text.charAt(end));
                    if (w > availWidth && end > start) {
                        break;
                    }
                    if (text.charAt(end) == ' ') {
                        lastSpace = end;
                    }
                    end++;
                }
                if (end < n && text.charAt(end) != '\n' && lastSpace >= start) {
                    end = lastSpace + 1;
                }
                String line = text.substring(start, end);
                out.addElement(line.endsWith(" ") ? line.substring(0, line.length() - 1) : line);
                start = end < n && text.charAt(end) == '\n' ? end + 1 : end;
            }
            if (out.size() == 0) {
                out.addElement("");
            }
        }
        lines = out;
        linesWidth = availWidth;
    }

    private Vector lines() {
        int w = textWidth();
        if (lines == null || linesWidth != w) {
            layoutText(w);
        }
        return lines;
    }

    /** Number of laid-out lines. */
    public int getLineCount() {
        return lines().size();
    }

    /** Rows shown: the rows, or every line up to the max lines when growing by content. */
    public int getActualRows() {
        if (growByContent) {
            return Math.max(rows, Math.min(getLineCount(), maxLines));
        }
        return rows;
    }

    /** The laid-out line at index, as shown (masked for a password). */
    public String getTextAt(int line) {
        String s = (String) lines().elementAt(line);
        if ((constraints & PASSWORD) != 0) {
            StringBuffer b = new StringBuffer(s.length());
            for (int i = 0; i < s.length(); i++) {
                b.append('*');
            }
            return b.toString();
        }
        return s;
    }

    /** Index of the line that holds the caret. */
    public int getCursorLine() {
        Vector v = lines();
        int pos = 0;
        for (int i = 0; i < v.size(); i++) {
            pos += ((String) v.elementAt(i)).length();
            if (caret <= pos || i == v.size() - 1) {
                return i;
            }
            // the space or newline the line was broken at
            if (pos < text.length() && (text.charAt(pos) == ' ' || text.charAt(pos) == '\n')) {
                pos++;
            }
        }
        return 0;
    }

    protected Size computeLayoutSize() {
        BaseFont f = font();
        int r = getActualRows();
        Resource s = getStyle();
        return new Size(columns * f.charWidth(TextBox.getWidestChar()) + s.getPadding(LEFT)
                + s.getPadding(RIGHT), r * f.getHeight() + (r - 1) * rowsGap + s.getPadding(TOP)
                + s.getPadding(BOTTOM));
    }

    /** Draws the shown rows, each aligned in the content width. */
    public void paint(Canvas2 g) {
        Resource s = getStyle();
        BaseFont f = font();
        int left = getX() + s.getPadding(LEFT);
        int width = getWidth() - s.getPadding(LEFT) - s.getPadding(RIGHT);
        int y = getY() + s.getPadding(TOP);
        int align = getAbsoluteAlignment();
        g.setFont(f);
        g.setColor(s.getFgColor());
        int n = Math.min(getLineCount(), getActualRows());
        for (int i = 0; i < n; i++) {
            String line = getTextAt(i);
            int x = left;
            if (align == RIGHT) {
                x = left + width - f.stringWidth(line);
            } else if (align == ImageComponent.CENTER) {
                x = left + (width - f.stringWidth(line)) / 2;
            }
            g.drawString(line, x, y);
            y += f.getHeight() + rowsGap;
        }
    }

    protected String componentName() {
        return "TextArea";
    }
}
