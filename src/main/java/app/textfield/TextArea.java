package app.textfield;

import app.config.SkinRenderer;
import app.core.Canvas2;
import app.core.Component;
import app.core.Display2;
import app.core.TextComponent;
import app.core.geom.Size;
import app.core.resource.Resource;
import app.core.config.ResourceConfig;
import app.map.util.TextFormatter;
import app.map.util.TextRunCursor;

/**
 * Multi line text input field.
 */
public final class TextArea extends TextComponent {

    /** text model of this text area */
    private TextRunCursor textModel;

    /** forces the text to relayout and recompute rows */
    private boolean textChanged;

    /** the cached available width */
    private int cachedWidth = -1;

    /** wrapping mode */
    private boolean wrap = true;

    /** the margin of the text area */
    private int margin;

    /** auto adjust the text margin */
    private boolean autoMargin = true;

    /** maximum number of rows when wrapping */
    private int maxWidth = 500;

    /**
     * {@inheritDoc}
     * 
     * @return the type name of this component
     */
    protected final String getTypeName() {
        return "TMTextArea";
    }

    /**
     * Returns the textModel for this container.
     * 
     * @return the text model
     */
    public final TextRunCursor getTextModel() {
        return textModel;
    }

    /**
     * Initializes a new text area with the given text and rows; the column count is not used.
     * 
     * @param text the text to render
     * @param rows number of rows in this text area
     * @param cols not used
     */
    private TextArea(String text, int rows, int cols) {
        // cols is not used, and width and alignment are passed as 0.
        this(text, rows, 0, 0);
    }
    
    /**
     * Creates a new text area with the given text and number of rows.
     * 
     * @param text the text to render
     * @param rows the rows
     */
    public TextArea(String text, int rows) {
        this(text, rows, 0, 0);
    }

    /**
     * Creates a new text area with the given text only.
     * 
     * @param text the text to render
     */
    public TextArea(String text) {
        this(text, 1, 0);
    }

    /**
     * Creates an empty text area with two rows.
     * 
     * @param rows not used
     */
    public TextArea(int rows) {
        // rows is not used; two rows are always created.
        this("", 2, 0);
    }

    /**
     * Creates a new, empty text area with no text.
     */
    public TextArea() {
        this("");
    }

    /**
     * Creates a new <code>TextArea</code> with the given text, rows, cached width and alignment.
     */
    private TextArea(String text, int rows, int width, int constraints) {
        super();
        getResource().attach(this);
        
        // create new text model
        textModel = new TextRunCursor();
        // The model gets the text directly; setText flags a relayout only when the text differs.
        textModel.setText(text);

        setText(text);
        setAlignment(constraints);
        // Checked after the text is set, so an invalid row count throws after the model is filled.
        if (rows <= 0) {
            throw new IllegalArgumentException("rows must be positive");
        }
        // if non zero, take this width into account
        this.cachedWidth = width;
        super.setRows(rows);
        // Replaces the alignment set from constraints with the default resource alignment.
        setAlignment(ResourceConfig.getInstance().getDefaultResource().getAlignment());
        // Single line exactly when one row is requested.
        super.setSingleLine(rows == 1);
    }

    /**
     * Sets the wrap mode for this text area.
     * @param wrap the wrap mode
     */
    public final void setWrap(boolean wrap) {
        this.wrap = wrap;
    }

    /**
     * @return wrap mode of this text field
     */
    public final boolean isWrapping() {
        return wrap;
    }
    
    /**
     * Sets the text for this component.
     * 
     * @param text the text to be set
     */
    public final void setText(String text) {
        // Null or unchanged text causes no relayout.
        if (text != null && !text.equals(super.getText())) {
            textChanged = true;
            super.setText(text);
        }

    }

    /** {@inheritDoc} */
    public final void onLayoutChanged(boolean configChanged) {
        textChanged = true;
    }

    /**
     * Relayouts the text of this text area if it has changed.
     * 
     * @param availWidth the available width
     */
    public final void layoutText(int availWidth) {

        if (textChanged) {
            // The flag is cleared first; only the next change triggers another split.
            textChanged = false;

            textModel.setText(getText());
            
            int size;

            // maxWidth is a row cap: wrapping splits into at most that many rows, non-wrapping
            // into getRows().
            if (wrap) {
               size = TextFormatter.splitText(textModel, getStyle().getFont(), maxWidth, availWidth,
                  !autoMargin || getParent() == null || !getParent().isScrollable());

            } else {
                size = TextFormatter.splitText(textModel, getStyle().getFont(), getRows(), availWidth,
                  !autoMargin || getParent() == null || !getParent().isScrollable());
            }
            // When wrapping, the row count follows the wrapped text, capped by maxWidth.
            if (wrap && size != getRows()) {
                super.setRows(Math.min(size, maxWidth));
            }
            cachedWidth = availWidth;
        }
    }

    /** {@inheritDoc} */
    public final void setWidth(int width) {
        super.setWidth(width);
        int availWidth;
        // Example: width 200 with insets 4 and 6 gives 190; the text is relaid out only when this
        // changes.
        if ((availWidth = width - getResource().getInset(1) - (getResource().getInset(3))) != cachedWidth) {
            
            // mark as invalid and relay out
            invalidateLayout(true);
            
            cachedWidth = availWidth;
            textChanged = true;
            
        }
    }

    /**
     * Paints this component with the skin renderer.
     * 
     * @param canvas the canvas to paint on
     */
    public final void paint(Canvas2 canvas) {
        SkinRenderer.getInstance().paintTextArea(canvas, this);

    }
    /**
     * Returns the text row count for this text field.
     * @return rows the number of rows
     */
    public final int getRowCount() {
        // perform text relayout if needed
        layoutText(getAvailableWidth());

        // Runs layoutText first, which can change the row count as a side effect.
        return textModel.runCount;
    }
    /** The laid-out rows: a TextArea lays its text out in textModel, not in TextComponent's lines. */
    public final int getLineCount() {
        return getRowCount();
    }

    /** {@inheritDoc} */
    protected final Size computeLayoutSize() {
        Size size;
        return (size = SkinRenderer.measureTextArea(this, true));    
    }

    /** {@inheritDoc} */
    protected final Size getMinimumSize() {
        return SkinRenderer.measureTextArea(this, false);
    }

    /**
     * Returns the available width of the enclosing component to this text field.
     * 
     * @return available width in pixels
     */
    public final int getAvailableWidth() {
       
        // A cached width wins; otherwise parent width, or display width if none, minus horizontal
        // insets. Example: display 240, insets 5 and 5 give 230.
        if (cachedWidth > 0) {
            return cachedWidth;
        }

        int width = 0;

        int border = getResource().getInset(3) + (getResource().getInset(1));

        Component parent;
        if ((parent = getParent()) != null) {
            width = parent.getWidth();
        }

        // fall back to the display width
        if (width <= 0) {
            width = Display2.getInstance().getWidth();
            
        }
        return width - border;
    }

    /**
     * Returns the margin of this text field, or zero when auto margin is off.
     * @return the margin
     */
    public final int getEffectiveMargin() {
        if (!autoMargin) {
            return 0;
        }
        return margin;
    }

    /** 
     * Sets the margin for this text area.
     * @param m the margin value
     */
    public final void setMargin(int m) {
        this.margin = m;
    }

    /** Same as setMargin. */
    public final void setOffset(int m) {
        setMargin(m);
    }

    /** 
     * Sets the auto margin for this text field.
     * @param auto whether auto margin is on
     */
    public final void setAutoMargin(boolean auto) {
        this.autoMargin = auto;
    }

    /** Same as setAutoMargin: a ticker's margin moves the text only while it is on. */
    public final void setTickerEnabled(boolean enabled) {
        setAutoMargin(enabled);
    }

    /**
     * Tests if the last text run of this non-wrapping text area is wider than the inset difference.
     * @return <code>true</code> if a scrollbar is needed, <code>false</code> otherwise
     */
    public final boolean needsScrollbar() {
        
        // A wrapping area never needs a scrollbar.
        if (textModel == null || wrap) {
            return false;
        }

        Resource resource = getResource();
        // measure the last text run
        int dx = (textModel.measureFrom(textModel.runs.length - 1, resource.getFont()));
        int offset = (getResource().getInset(1) - getResource().getInset(3));
        // True only when inset 1 exceeds inset 3 and the last run is wider than that difference.
        if (dx > offset && offset > 0) {
            return true;
        }
        return false;
    }

    /**
     * Returns the horizontal space left after the last text run.
     * @return the free width in pixels
     */
    public final int getFreeHeight() {
        // measure the last text run
        int dx = (textModel.measureFrom(textModel.runs.length - 1, getResource().getFont()));
        return getWidth() - dx - (getResource().getInset(1)) - (getResource().getInset(3));
    }

    /**
     * Returns the number of rows to show; when wrapping, the text row count is used, bounded by the maximum.
     * @return the number of rows
     */
    public final int computeWidth() {
        int width = getRows();
        if (wrap) {
            // Example: 2 rows with text needing 5 give 5; with maxWidth 3 the result is 3.
            width = Math.min(Math.max(width, getRowCount()), maxWidth);
        }
        return width;
    }

    /**
     * Sets the maximum number of rows used when wrapping; non-positive values are ignored.
     * @param maxOffset the maximum
     */
    public final void setMaxWidth(int maxOffset) {
        if (maxOffset > 0) {
            maxWidth = maxOffset;
        }

    }

    /**
     * Sets the text and style for this text area and marks the text as changed.
     * 
     * @param text the given text
     * @param newStyle the style to be set
     */
    public final void setTextAndStyle(String text, Resource newStyle) {
        super.setTextAndStyle(text, newStyle);
        // The new style can change font metrics, so the text is relaid out.
        textChanged = true;

    }

    /** {@inheritDoc} */
    public final void invalidateLayout(boolean rebuild) {
        if(rebuild) {
            // A rebuild also forces the text to be split again.
            textChanged = true;
        }
        super.invalidateLayout(rebuild);
    }
}
