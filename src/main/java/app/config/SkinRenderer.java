/*
 * Draws and measures the app's skinned widgets on top of BaseRenderer: text areas, text boxes,
 * auto-complete fields with hint and suggestion text, check boxes, radio buttons, combo boxes,
 * scroll bars, dialogs, options menus and carousel items. A skin first hands its images to the
 * set* methods, which store them in two- or three-slot arrays and mirror or reorder some of them
 * when isRTL() is true. The paint and measure methods then read those arrays, so scroll bars
 * depend on setFrameImages and dialog layout on setBackground having run. The constructor stores
 * the newest renderer in a static field, which getInstance and createStripImage read. Static
 * helpers build gradient and strip images pixel by pixel and set up group panels, options-menu
 * geometry and carousel pieces.
 */
package app.config;

import app.textfield.TextArea;
import app.textfield.AutoCompleteTextField;
import app.textfield.AnimatedItem;
import app.font.BitmapFont;
import app.screen.DialogContainer;
import app.screen.OptionsMenu;
import app.screen.Widget;
import app.core.base.BaseRenderer;
import app.core.config.ResourceConfig;
import app.core.resource.Resource;
import app.core.CheckBox;
import app.core.Command2;
import app.core.ImageComponent;
import app.core.BaseImage;
import app.core.RadioButton;
import app.core.BaseFont;
import app.core.Canvas2;
import app.core.ComponentContainer;
import app.core.Component;
import app.textfield.ComboBox;
import app.core.TextBox;
import app.core.TextComponent;
import app.core.layout.GridLayout;
import app.core.layout.FlowLayout;
import app.core.geom.Size;
import app.core.geom.Bounds;
import app.core.text.BidiReorderer;
import app.core.list.RouteList;
import app.core.list.CellRenderer;
import app.net.HttpLink;
import app.map.util.ImageLoader;
import app.map.util.StringPool;
import app.map.util.TextFormatter;
import app.curtain.Curtain;
import app.ui.carousel.Carousel;
import app.ui.carousel.CarouselLayout;
import app.ui.carousel.CarouselComponent;

import java.util.Vector;

/**
 * The image arrays stay null until a skin calls the matching setter. The closer* fields are filled
 * lazily, the first time a selected carousel item whose widget has a closer is painted.
 */
public final class SkinRenderer extends BaseRenderer {
    /**
     * Set by the constructor, so it holds the most recently constructed renderer and is null
     * before any exists; createStripImage dereferences it.
     */
    private static SkinRenderer instance = null;
    /**
     * Each strip and button array stores the third or first setter argument at index 0 and the
     * other one at index 1. The left* arrays hold the passive pair and the right* arrays the
     * active pair.
     */
    private BaseImage leftStripImages[];
    private BaseImage rightStripImages[];
    private BaseImage leftButtonImages[];
    private BaseImage rightButtonImages[];
    /**
     * Two-slot arrays, ordered [left, right] exactly as the header and footer setters receive
     * them.
     */
    public BaseImage headerImages[];
    public BaseImage footerImages[];
    /**
     * Three-slot frame arrays always keep the centre piece at index 1. Some setters swap the two
     * end slots when the layout is right-to-left.
     */
    private BaseImage topFrameImages[];
    private BaseImage bottomFrameImages[];
    private BaseImage leftFrameImages[];
    private BaseImage rightFrameImages[];
    private BaseImage centerFrameImages[];
    private BaseImage bottomCenterImages[];
    /**
     * Scroll bar pieces: index 0 is drawn at the top of a bar, index 1 is tiled down its body and
     * index 2 closes it. getBorderWidth reports the width of index 0.
     */
    private BaseImage frameImages[];
    /**
     * Only the height of this image is read; layoutDialog uses it as the height of the strips
     * above and below dialog content.
     */
    private BaseImage background;
    /**
     * Cached theme colour for the suggestion suffix. The value -1 means it has not been looked up
     * yet.
     */
    private int autoCompleteTextId;
    private boolean nightMode;
    /**
     * Guards the one-time loading of the close-button theme values and images in
     * paintCarouselItem.
     */
    private boolean closerInitialized = false;
    private BaseImage closerMidImage = null;
    private BaseImage closerLeftImage = null;
    private BaseImage closerRightImage = null;
    /**
     * Longest close-button label, in characters, before it is cut and given "...".
     */
    private int closerMaxLength;
    private int closerTextColor;
    private int closerTopMargin;
    private BaseFont closerFont;
    private String closerText;
    /**
     * Static and shared by every carousel title. When a title has no width yet, no gradient is
     * built and the last one built is reused.
     */
    private static BaseImage carouselImage = null;

    /**
     * Returns the renderer set by the latest constructor call, or null if none has been created.
     */
    public static SkinRenderer getInstance()
    {
        return instance;
    }

    public SkinRenderer()
    {
        instance = this;
        autoCompleteTextId = -1;
    }

    /**
     * Sets the base default colour, then calls setMode(false).
     */
    public final void init()
    {
        super.setDefaultColor(0x455149);
        setMode(false);
    }

    public final void setBackground(BaseImage image)
    {
        background = image;
    }

    /**
     * In right-to-left layouts each piece is passed through ImageLoader.rotate but keeps its slot.
     * Slot 0 is still what paintScroll and drawColumn draw first.
     */
    public final void setFrameImages(BaseImage topLeft, BaseImage center, BaseImage topRight)
    {
        frameImages = new BaseImage[3];
        if (isRTL())
        {
            frameImages[0] = ImageLoader.rotate(topLeft);
            frameImages[1] = ImageLoader.rotate(center);
            frameImages[2] = ImageLoader.rotate(topRight);
            return;
        } else
        {
            frameImages[0] = topLeft;
            frameImages[1] = center;
            frameImages[2] = topRight;
            return;
        }
    }

    /**
     * Stores the three pieces in argument order whatever the text direction; setTopFrameImages and
     * setLeftFrameImages below do the same.
     */
    public final void setBottomFrameImages(BaseImage left, BaseImage center, BaseImage right)
    {
        bottomFrameImages = new BaseImage[3];
        bottomFrameImages[0] = left;
        bottomFrameImages[1] = center;
        bottomFrameImages[2] = right;
    }

    public final void setTopFrameImages(BaseImage left, BaseImage center, BaseImage right)
    {
        topFrameImages = new BaseImage[3];
        topFrameImages[0] = left;
        topFrameImages[1] = center;
        topFrameImages[2] = right;
    }

    public final void setLeftFrameImages(BaseImage top, BaseImage center, BaseImage bottom)
    {
        leftFrameImages = new BaseImage[3];
        leftFrameImages[0] = top;
        leftFrameImages[1] = center;
        leftFrameImages[2] = bottom;
    }

    /**
     * The centre image stays in slot 1. In right-to-left layouts the outer two swap, so arguments
     * (t, c, b) give [b, c, t] instead of [t, c, b].
     */
    public final void setCenterFrameImages(BaseImage top, BaseImage center, BaseImage bottom)
    {
        centerFrameImages = new BaseImage[3];
        centerFrameImages[1] = center;
        if (isRTL())
        {
            centerFrameImages[0] = bottom;
            centerFrameImages[2] = top;
            return;
        } else
        {
            centerFrameImages[0] = top;
            centerFrameImages[2] = bottom;
            return;
        }
    }

    /**
     * Same slot rule as setCenterFrameImages: right-to-left swaps top and bottom around the fixed
     * centre.
     */
    public final void setRightFrameImages(BaseImage top, BaseImage center, BaseImage bottom)
    {
        rightFrameImages = new BaseImage[3];
        rightFrameImages[1] = center;
        if (isRTL())
        {
            rightFrameImages[0] = bottom;
            rightFrameImages[2] = top;
            return;
        } else
        {
            rightFrameImages[0] = top;
            rightFrameImages[2] = bottom;
            return;
        }
    }

    /**
     * Left and right swap in right-to-left layouts, so (l, c, r) becomes [r, c, l].
     */
    public final void setBottomCenterImages(BaseImage left, BaseImage center, BaseImage right)
    {
        bottomCenterImages = new BaseImage[3];
        bottomCenterImages[1] = center;
        if (isRTL())
        {
            bottomCenterImages[0] = right;
            bottomCenterImages[2] = left;
            return;
        } else
        {
            bottomCenterImages[0] = left;
            bottomCenterImages[2] = right;
            return;
        }
    }

    /**
     * drawCheckBox hands leftStripImages (the passive pair) to BaseRenderer for a selected box,
     * and rightStripImages (the active pair) otherwise.
     */
    public final void setStripImages(BaseImage leftPassive, BaseImage rightPassive, BaseImage leftActive, BaseImage rightActive)
    {
        leftStripImages = new BaseImage[] {
            rightPassive, leftPassive
        };
        rightStripImages = new BaseImage[] {
            rightActive, leftActive
        };
    }

    /**
     * drawRadioButton picks between these two arrays the same way, through the inherited
     * paintUnchecked field.
     */
    public final void setButtonImages(BaseImage leftPassive, BaseImage rightPassive, BaseImage leftActive, BaseImage rightActive)
    {
        leftButtonImages = new BaseImage[] {
            rightPassive, leftPassive
        };
        rightButtonImages = new BaseImage[] {
            rightActive, leftActive
        };
    }

    /**
     * The soft-button images in the order setButtonImages takes them: left and right passive, then
     * left and right active; empty slots before a skin sets them.
     */
    public final BaseImage[] getButtonImages()
    {
        if (leftButtonImages == null) {
            return new BaseImage[4];
        }
        // Index 1 of each stored pair holds the first of the two matching setter arguments, so
        // reading 1 then 0 gives back the setter's argument order.
        return new BaseImage[] {
            leftButtonImages[1], leftButtonImages[0], rightButtonImages[1], rightButtonImages[0]
        };
    }

    public final void setHeaderImages(BaseImage left, BaseImage right)
    {
        headerImages = new BaseImage[] {
            left, right
        };
    }

    public final void setFooterImages(BaseImage left, BaseImage right)
    {
        footerImages = new BaseImage[] {
            left, right
        };
    }

    public final boolean isNightMode()
    {
        return nightMode;
    }

    /**
     * Returns the same constant whatever nightMode or the skin images are.
     */
    public final int getSkinColor()
    {
        return 0xb2000000;
    }

    /**
     * The font the text of c is measured with: the style's font, or the base font of a bitmap
     * font.
     */
    private static BaseFont fontOf(Component c)
    {
        BaseFont f = c.getStyle().getFont();
        return f instanceof BitmapFont ? ((BitmapFont) f).getBaseFont() : f;
    }

    /**
     * Gets its width from the area's available width plus horizontal paddings 1 and 3, lays the
     * text out at that width, then multiplies the row count by font height plus row gap. A gap is
     * counted after every row, including the last. For 3 rows, font height 12, gap 2 and top and
     * bottom paddings of 4, the height is 3*14+8 = 50.
     */
    public static Size measureTextArea(TextArea textarea, boolean modifyHeight)
    {
        Size measureSize = new Size();
        BaseFont font = fontOf(textarea);
        // The width the area may take (getContentWidth would ask this measure again)
        int width = textarea.getAvailableWidth();
        measureSize.setWidth(width + (textarea.getStyle().getPadding(3) + textarea.getStyle().getPadding(1)));
        // Lays the text out before the row counts are read, so getActualRows and getLineCount
        // reflect the width just measured.
        textarea.layoutText(width);
        int numRows;
        if (modifyHeight)
        {
            numRows = textarea.getActualRows();
        } else
        {
            numRows = textarea.getLineCount();
        }
        int rowHeight = font.getHeight() + textarea.getRowsGap();
        int height = numRows * rowHeight + textarea.getStyle().getPadding(0) + textarea.getStyle().getPadding(2);
        measureSize.setHeight(height);
        return measureSize;
    }

    /**
     * Width starts at the widest character times the column count. A one-row box grows to the full
     * text width if that is larger: 10 columns of an 8-pixel char give 80, but a 95-pixel text
     * makes it 95. Height subtracts one row gap, so 3 rows of font 12 with gap 2 and paddings 4+4
     * give 3*14-2+8 = 48.
     */
    public final Size measureRenderer(TextBox rend, boolean modifyHeight)
    {
        BaseFont font = fontOf(rend);
        int labelWidth = font.charWidth(TextBox.getWidestChar()) * rend.getColumns();
        if (rend.getRows() == 1)
        {
            labelWidth = Math.max(font.stringWidth(rend.getText()), labelWidth);
        }
        int numRows;
        if (modifyHeight)
        {
            numRows = rend.getActualRows();
        } else
        {
            numRows = rend.getLineCount();
        }
        int rowHeight = font.getHeight() + rend.getRowsGap();
        int height = numRows * rowHeight - rend.getRowsGap();
        int width = labelWidth + rend.getStyle().getPadding(3) + rend.getStyle().getPadding(1);
        height += rend.getStyle().getPadding(0) + rend.getStyle().getPadding(2);
        return new Size(width, height);
    }

    /**
     * Re-lays the text at the content width, paints the background, and then walks the text model
     * run by run, one run per line. Only lines that meet the clip rectangle are drawn.
     */
    public final void paintTextArea(Canvas2 g, TextArea textarea)
    {
        textarea.layoutText(textarea.getContentWidth());
        int rx = g.getClipX();
        int ry = g.getClipY();
        int rw = g.getClipWidth();
        int rh = g.getClipHeight();
        BaseFont font = textarea.getStyle().getFont();
        paintBackground(g, textarea);
        int lineHeight = font.getHeight();
        int gap = textarea.getRowsGap();
        Resource style = textarea.getStyle();
        int y = textarea.getY() + style.getPadding(0);
        // flag 4: centre the text block vertically
        if ((textarea.getFlags() & 4) != 0 && textarea.getPreferredHeight() <= textarea.getHeight())
        {
            int rows = textarea.getLineCount();
            int contentHeight = rows * lineHeight + (rows - 1) * gap;
            // The shift binds after the subtractions, so the whole free space is halved. For
            // height 100, content 40 and paddings 5+5, y moves down by (100-40-10)>>1 = 25 past
            // the top padding.
            y += textarea.getHeight() - contentHeight - style.getPadding(0) - style.getPadding(2) >> 1;
        }
        int x = textarea.getX();
        int anchorX;
        int anchor;
        // Flag 2 centres each line (anchor 1 at the middle), right-to-left anchors at the right
        // edge inside side padding (anchor 2), and otherwise lines start at left padding (anchor
        // 0). The clip x moves by the same offset as the anchor, because the intersects test
        // treats anchorX as a line's left edge.
        if ((textarea.getFlags() & 2) != 0)
        {
            anchor = 1;
            anchorX = x + textarea.getWidth() / 2;
            rx += textarea.getWidth() / 2;
        } else
        if (isRTL())
        {
            anchorX = x + (textarea.getWidth() - textarea.getStyle().getSidePadding(3));
            rx += textarea.getWidth();
            anchor = 2;
        } else
        {
            anchorX = x + textarea.getStyle().getPadding(1);
            anchor = 0;
        }
        textarea.getTextModel().rewind();
        int lineY = y;
        // Off-screen lines are skipped rather than ending the loop, so the model's position stays
        // matched to lineY for the lines below.
        for (int i = 0; textarea.getTextModel().hasMore(); i++)
        {
            if (Bounds.intersects(anchorX, lineY, textarea.getWidth(), lineHeight, rx, ry, rw, rh))
            {
                textarea.getTextModel().drawNextRun(g, font, anchorX, lineY, anchor);
            } else
            {
                textarea.getTextModel().skipRun();
            }
            lineY += font.getHeight() + gap;
        }

    }

    /**
     * The style font is cast to BitmapFont, so this path needs a style whose font is one. Lines
     * are drawn one by one with their own x, after masking, justifying or centring.
     */
    public final void paintRenderer(Canvas2 g, TextBox rend)
    {
        BitmapFont font = (BitmapFont)rend.getStyle().getFont();
        paintBackground(g, rend);
        int rows = rend.getLineCount();
        int rx = g.getClipX();
        int ry = g.getClipY();
        int rw = g.getClipWidth();
        int rh = g.getClipHeight();
        int lineHeight = font.getHeight();
        int gap = rend.getRowsGap();
        Resource style = rend.getStyle();
        int firstLineY = rend.getY() + style.getPadding(0);
        // flag 4: centre the text block vertically
        if ((rend.getFlags() & 4) != 0 && rend.getPreferredHeight() <= rend.getHeight())
        {
            int lineCount = rend.getLineCount();
            int contentHeight = lineCount * lineHeight + (lineCount - 1) * gap;
            firstLineY += rend.getHeight() - contentHeight - style.getPadding(0) - style.getPadding(2) >> 1;
        }
        int lineX = rend.getX() + style.getPadding(1);
        for (int i = 0; i < rows; i++)
        {
            int x = lineX;
            int y = firstLineY + (gap + lineHeight) * i;
            // Fonts of type 3 draw every line. Other fonts skip lines that miss the clip
            // rectangle.
            if (font.getFontType() != 3 && !Bounds.intersects(x, y, rend.getWidth(), lineHeight, rx, ry, rw, rh))
            {
                continue;
            }
            String text = rend.getTextAt(i);
            String displayText = "";
            // password fields show one '*' per character
            if ((rend.getFlags() & 0x10000) != 0)
            {
                // The masked text keeps the length of the real line, so later width measurements
                // use the asterisks.
                for (int j = 0; j < text.length(); j++)
                {
                    displayText = (new StringBuffer(String.valueOf(displayText))).append("*").toString();
                }

            } else
            {
                displayText = text;
            }
            // With neither flag 2 (centre) nor flag 8 (justify), lines start at left padding
            // unless absolute alignment is 3. Then each line is pushed right so it ends at the
            // side padding from the right edge.
            if ((rend.getFlags() & 2) == 0 && (rend.getFlags() & 8) == 0)
            {
                if (rend.getAbsoluteAlignment() == 3)
                {
                    x = rend.getX() + rend.getWidth() - style.getSidePadding(3) - font.stringWidth(displayText);
                }
            } else
            {
                int textWidth = font.stringWidth(displayText);
                int availableWidth = rend.getWidth() - style.getPadding(1) - style.getPadding(3);
                // flag 8: justify every line but the last by widening the spaces
                if ((rend.getFlags() & 8) != 0)
                {
                    // The justify target leaves the width of one 'W' free. Only lines narrower
                    // than that, and not the last line, are stretched.
                    int justifyWidth = availableWidth - font.charWidth('W');
                    if (textWidth < justifyWidth && i < rows - 1)
                    {
                        int spaceCount = 0;
                        for (int j = 0; j < displayText.length(); j++)
                        {
                            if (displayText.charAt(j) == ' ')
                            {
                                spaceCount++;
                            }
                        }

                        if (spaceCount > 0)
                        {
                            // Extra spaces are counted in whole space widths and shared evenly;
                            // the remainder is dropped. With target 200, text 170 and a 5-pixel
                            // space there are 6 extra; with 4 spaces each gets 6/4 = 1, and 2 are
                            // left unused.
                            int totalExtraSpace = (justifyWidth - textWidth) / font.charWidth(' ');
                            int extraSpacePerPos = totalExtraSpace / spaceCount;
                            String spacedText = "";
                            for (int j = 0; j < displayText.length(); j++)
                            {
                                spacedText = (new StringBuffer(String.valueOf(spacedText))).append(displayText.charAt(j)).toString();
                                if (displayText.charAt(j) == ' ')
                                {
                                    for (int k = 0; k < extraSpacePerPos; k++)
                                    {
                                        spacedText = (new StringBuffer(String.valueOf(spacedText))).append(' ').toString();
                                    }

                                }
                            }

                            displayText = spacedText;
                        }
                    }
                } else
                {
                    // Centring adds half the free width: 100 available and 60 of text move x by
                    // 20.
                    x += (availableWidth - textWidth) / 2;
                }
            }
            // Reorders bidirectional text into display order just before drawing, after all width
            // calculations.
            g.drawString(BidiReorderer.reorder(displayText), x, y);
        }
        // Auto-complete fields also get their completion image while focused, drawn at the bottom
        // corner inside the padding: left side in right-to-left layouts, right side otherwise.
        // When a hint label exists and the masked text is empty, the hint is painted over the
        // empty field.
        if (rend instanceof AutoCompleteTextField)
        {
            AutoCompleteTextField newCompField = (AutoCompleteTextField)rend;
            BaseImage bullet = newCompField.getCompletionSource();
            if (newCompField.hasFocus() && bullet != null)
            {
                int bulletX = rend.getX();
                if (isRTL())
                {
                    bulletX += style.getSidePadding(1);
                } else
                {
                    bulletX += rend.getWidth() - bullet.getWidth() - newCompField.getStyle().getPadding(3);
                }
                int bulletY = rend.getY() + rend.getHeight() - bullet.getHeight() - newCompField.getStyle().getPadding(2);
                g.drawImage(bullet, bulletX, bulletY);
            }
            if (newCompField.rightLabel != null && BaseRenderer.getMaskedText(newCompField).length() == 0)
            {
                paintHint(g, newCompField);
            }
        }
    }

    /**
     * Paints an auto-complete field in one of two ways. Multi-line text goes through its layout
     * cursor within the scrolled window. Single-line text is drawn scrolled so the cursor stays
     * visible, followed by any untyped suggestion suffix. An empty field with a hint shows the
     * hint, and a focused field with a completion image draws it vertically centred.
     */
    public final void paintAutoComplete(Canvas2 g, AutoCompleteTextField autofield)
    {
        paintBackground(g, autofield);
        AutoCompleteTextField newCompField = autofield;
        BaseImage bullet = autofield.getCompletionSource();
        int imgWidth = 0;
        Resource style = autofield.getStyle();
        int rx = g.getClipX();
        int ry = g.getClipY();
        int rw = g.getClipWidth();
        int rh = g.getClipHeight();
        if (newCompField.hasFocus() && bullet != null)
        {
            // Room for the completion image is reserved only while it is drawn, which is when the
            // field has focus and the image exists.
            imgWidth = bullet.getWidth();
        }
        if (autofield.hasText())
        {
            BaseFont font = style.getFont();
            if (!autofield.isSingleLineTextArea())
            {
                int lineHeight = font.getHeight();
                int gap = autofield.getRowsGap();
                int y = autofield.getY() + style.getPadding(0);
                int x = autofield.getX();
                int anchorX;
                int anchor;
                // Alignment 3 anchors lines at the right edge inside side padding and moves the
                // clip x by the field width, as in paintTextArea.
                if (newCompField.getAbsoluteAlignment() == 3)
                {
                    anchorX = x + (autofield.getWidth() - autofield.getStyle().getSidePadding(1));
                    rx += autofield.getWidth();
                    anchor = 2;
                } else
                {
                    anchorX = x + autofield.getStyle().getPadding(1);
                    anchor = 0;
                }
                autofield.layoutCursor.rewind();
                int i = 0;
                // Visits runs 0 to scrollOffset+rows and draws only those in the window; y moves
                // on only for drawn lines, so the first visible one sits at the top padding. With
                // scrollOffset 2 and 3 rows, runs 0 and 1 are skipped, 2 to 4 are drawn, 5 is
                // skipped and the loop stops.
                do
                {
                    if (!autofield.layoutCursor.hasMore())
                    {
                        break;
                    }
                    // only the lines inside the scrolled window are drawn
                    if (i >= newCompField.scrollOffset && i < newCompField.scrollOffset + newCompField.getRows()
                            && Bounds.intersects(anchorX, y, autofield.getWidth(), lineHeight, rx, ry, rw, rh))
                    {
                        autofield.layoutCursor.drawNextRun(g, font, anchorX, y, anchor);
                        y += font.getHeight() + gap;
                    } else
                    {
                        autofield.layoutCursor.skipRun();
                    }
                    i++;
                } while (i <= newCompField.scrollOffset + newCompField.getRows());

            } else
            {
                String displayText = newCompField.getDisplayText();
                int cursorOffset = 0;
                int cursorpos = newCompField.getCursorPosition();
                // Narrows the clip to the padded interior while the text is drawn; the caller's
                // clip is put back right after drawString.
                g.setClip(rx + style.getPadding(1), ry, rw - style.getPadding(1) - style.getPadding(3), rh);
                // When the text before the cursor is wider than the room left, cursorOffset shifts
                // the text left by the overflow. Width 120, paddings 4+4 and a 16-pixel image
                // leave 96; 130 pixels of text give an offset of -34.
                if (cursorpos > 0)
                {
                    int tempAutocompleteX = autofield.getWidth() - style.getPadding(1) - style.getPadding(3) - imgWidth;
                    int tw = font.stringWidth(autofield.getText().substring(0, cursorpos));
                    if (tw > tempAutocompleteX)
                    {
                        cursorOffset = tempAutocompleteX - tw;
                    }
                }
                int anchorX;
                if (newCompField.getAbsoluteAlignment() != 3)
                {
                    anchorX = autofield.getX() + cursorOffset + style.getPadding(1);
                } else
                {
                    // In right-to-left alignment the text's right end sits at the side padding
                    // from the right edge, moved by the same cursor offset in the other direction.
                    anchorX = (autofield.getX() - style.getSidePadding(1) + autofield.getWidth()) - font.stringWidth(displayText) - cursorOffset;
                }
                int anchorY = autofield.getY() + style.getPadding(0);
                g.drawString(displayText, anchorX, anchorY);
                g.setClip(rx, ry, rw, rh);
                // The suggestion suffix is drawn in its own theme colour, one pixel after the
                // typed text. With alignment 1 it is the suggestion past the trimmed typed length
                // ("station" after "sta" gives "tion"); otherwise it is the leading part, giving
                // "stat".
                if (newCompField.suggestEnabled)
                {
                    int tempAutoCompleteX = anchorX + font.stringWidth(displayText);
                    AutoCompleteTextField rend = newCompField;
                    Canvas2 g1 = g;
                    SkinRenderer ac = this;
                    if (rend.suggestion != null)
                    {
                        String suffix;
                        if (rend.getAbsoluteAlignment() == 1)
                        {
                            suffix = rend.suggestion.substring(rend.getDisplayText().trim().length());
                        } else
                        {
                            suffix = rend.suggestion.substring(0, rend.suggestion.trim().length() - rend.getDisplayText().trim().length());
                        }
                        // The colour lookup runs once; later paints reuse the cached id until it
                        // is reset.
                        if (ac.autoCompleteTextId == -1)
                        {
                            ac.autoCompleteTextId = ResourceConfig.getInstance().getThemeColor("AutoCompleteTxt");
                        }
                        g1.setColor(ac.autoCompleteTextId);
                        int tempX = tempAutoCompleteX + 1;
                        // For alignment 3 the suffix is placed left of the whole field text,
                        // ending one pixel before it.
                        if (rend.getAbsoluteAlignment() == 3)
                        {
                            tempX = ((rend.getX() + rend.getWidth()) - rend.getStyle().getSidePadding(1) - rend.getStyle().getFont().stringWidth(rend.getText())) - rend.getStyle().getFont().stringWidth(suffix) - 1;
                        }
                        int tempY = rend.getY() + rend.getStyle().getPadding(0);
                        g1.drawString(suffix, tempX, tempY);
                    }
                }
            }
        } else
        if (newCompField.rightLabel != null)
        {
            paintHint(g, newCompField);
        }
        // The completion image is vertically centred here, while paintRenderer aligns it to the
        // bottom padding.
        if (newCompField.hasFocus() && bullet != null)
        {
            int bulletX = autofield.getX();
            if (autofield.getAbsoluteAlignment() != 3)
            {
                bulletX += (autofield.getWidth() - imgWidth - style.getPadding(3));
            } else
            {
                bulletX += style.getSidePadding(3);
            }
            int bulletY = autofield.getY() + (autofield.getHeight() - bullet.getHeight()) / 2;
            g.drawImage(bullet, bulletX, bulletY);
        }
    }

    /**
     * Draws the hint label with the field's hint font and colour, and puts back the canvas font
     * and colour afterwards so the caller's state is unchanged.
     */
    private static void paintHint(Canvas2 g, AutoCompleteTextField tf)
    {
        BaseFont oldFont = g.getFont();
        int oldColor = g.getColor();
        g.setFont(tf.hintFont);
        g.setColor(tf.hintColor);
        int x = tf.getX();
        int anchorX;
        int anchor;
        if (tf.getAbsoluteAlignment() == 3)
        {
            anchorX = x + (tf.getWidth() - tf.getStyle().getSidePadding(1));
            anchor = 2;
        } else
        {
            anchorX = x + tf.getStyle().getPadding(1);
            anchor = 0;
        }
        // The flag is cleared before splitting, so the split runs once per layout request rather
        // than on every paint.
        if (tf.needsLayout)
        {
            tf.needsLayout = false;
            TextFormatter.splitWithDefaults(tf.rightLabel, tf.hintFont, tf.getRows(), tf.getWidth() - tf.getStyle().getPadding(1) - tf.getStyle().getPadding(3));
        }
        int lineY = tf.getY() + tf.getStyle().getPadding(0);
        tf.rightLabel.rewind();
        // Draws every hint run from the top padding down, one hint-font line plus row gap apart.
        // Unlike the text paths, it makes no clip test.
        do
        {
            if (!tf.rightLabel.hasMore())
            {
                break;
            }
            tf.rightLabel.drawNextRun(g, tf.hintFont, anchorX, lineY, anchor);
            lineY += tf.hintFont.getHeight() + tf.getRowsGap();
        } while (true);
        g.setFont(oldFont);
        g.setColor(oldColor);
    }

    /**
     * Finds the caret's x from alignment, row count and scrolling, and its y from the cursor line
     * relative to the field's scroll offset. It draws a vertical line one font height tall in the
     * style's foreground colour, then puts back the previous colour. The field is cast to
     * AutoCompleteTextField and TextBox, so it must be both.
     */
    public final void drawCursor(Canvas2 g, TextComponent tf)
    {
        Resource style;
        BaseFont font = (style = tf.getStyle()).getFont();
        String displayText;
        if (tf.isSingleLineTextArea())
        {
            displayText = getMaskedText(tf);
        } else
        {
            displayText = "";
        }
        AutoCompleteTextField newCompField = (AutoCompleteTextField)tf;
        int extraWidth = 0;
        String inputMode = ((TextBox) tf).getInputModeKey();
        // While focused, the width of the input-mode label is kept free at the edge when working
        // out scroll.
        if (newCompField.hasFocus())
        {
            extraWidth = font.stringWidth(inputMode);
        }
        int textOffset = 0;
        int cursorpos = tf.getCursorPosition();
        int scrollOffset = 0;
        int posx;
        if (tf.getAbsoluteAlignment() == 3)
        {
            if (cursorpos > 0)
            {
                if (tf.getRows() == 1)
                {
                    Resource fieldStyle = newCompField.getStyle();
                    BaseFont tfont = fieldStyle.getFont();
                    String fullInputText = newCompField.getText();
                    int acWidth = tfont.stringWidth(newCompField.getInputModeKey());
                    int textWidth = 0;
                    int fieldCursor = newCompField.getCursorPosition();
                    int indexStart = 0;
                    if (fieldCursor > 0)
                    {
                        textWidth = tfont.stringWidth(fullInputText.substring(0, fieldCursor));
                    }
                    int startOfKeybar;
                    if (newCompField.getAbsoluteAlignment() == 1)
                    {
                        startOfKeybar = newCompField.getX() + fieldStyle.getPadding(1) + textWidth;
                        if (newCompField.getWidth() > tfont.getHeight() << 1 && startOfKeybar >= newCompField.getWidth() - acWidth - fieldStyle.getPadding(1))
                        {
                            indexStart = newCompField.getWidth() - acWidth - (fieldStyle.getPadding(1) << 1) - textWidth;
                        }
                    } else
                    {
                        // With right alignment the caret starts at the right edge inside side
                        // padding, less the width of text before it. If that would reach 0 or
                        // below in a field wider than two font heights, it is pinned to the
                        // field's x.
                        startOfKeybar = newCompField.getX() + newCompField.getWidth() - fieldStyle.getSidePadding(1) - textWidth;
                        if (newCompField.getWidth() > tfont.getHeight() << 1 && startOfKeybar <= 0)
                        {
                            startOfKeybar = newCompField.getX();
                        }
                    }
                    posx = startOfKeybar + indexStart;
                    // A caret left of x plus side padding plus the input-mode width is pushed
                    // right by the gap: minOffsetX 30 and posx 10 give scrollOffset 20.
                    int minOffsetX = tf.getX() + style.getSidePadding(1) + extraWidth;
                    if (posx < minOffsetX)
                    {
                        scrollOffset = minOffsetX - posx;
                    }
                } else
                {
                    // Multi-line right alignment measures the trimmed text from the start of the
                    // cursor's run up to the cursor and moves that far left of the right padding.
                    int ref = newCompField.layoutCursor.findRunStart(cursorpos);
                    String paragraph = newCompField.getText().substring(ref, cursorpos);
                    paragraph = paragraph.trim();
                    int offsetX = font.stringWidth(paragraph);
                    posx = tf.getX() + tf.getWidth() - style.getSidePadding(1) - offsetX;
                }
            } else
            {
                posx = tf.getX() + tf.getWidth() - style.getSidePadding(1);
            }
        } else
        {
            if (cursorpos > 0)
            {
                if (tf.isSingleLineTextArea())
                {
                    // Inside the text, the offset is the width through the cursor's character
                    // minus that character's width. At the end of the text it is the width of the
                    // whole prefix.
                    if (cursorpos < displayText.length())
                    {
                        textOffset = font.stringWidth(displayText.substring(0, cursorpos + 1)) - font.charWidth(displayText.charAt(cursorpos));
                    } else
                    {
                        textOffset = font.stringWidth(displayText.substring(0, cursorpos));
                    }
                    // As in paintAutoComplete, overflow past the room left makes scrollOffset
                    // negative, moving the caret left by the same amount.
                    int tempAutocompleteX = tf.getWidth() - style.getPadding(1) - style.getPadding(3) - extraWidth;
                    int tw = font.stringWidth(tf.getText().substring(0, cursorpos));
                    if (tw > tempAutocompleteX)
                    {
                        scrollOffset = tempAutocompleteX - tw;
                    }
                } else
                {
                    // Multi-line: measures from the start of the cursor's run, skipping one
                    // leading space. The length is clamped so it is never negative and never runs
                    // past the text; a ref at or past the cursor gives length 0.
                    int ref = newCompField.layoutCursor.findRunStart(cursorpos);
                    String paragraph = newCompField.getText();
                    if (ref < paragraph.length() && paragraph.charAt(ref) == ' ')
                    {
                        ref++;
                    }
                    int length = cursorpos - ref;
                    if (length < 0)
                    {
                        length = 0;
                    }
                    if (ref >= cursorpos)
                    {
                        ref = cursorpos - 1;
                    }
                    if (ref + length > paragraph.length() || ref > paragraph.length())
                    {
                        length = paragraph.length() - ref;
                    }
                    textOffset = font.substringWidth(paragraph, ref, length);
                }
            }
            // The caret sits one pixel left of the glyph boundary it follows.
            posx = tf.getX() + style.getPadding(1) + textOffset - 1;
        }
        int posy = tf.getY() + style.getPadding(0) + (newCompField.getCursorLine() - newCompField.scrollOffset) * (font.getHeight() + tf.getRowsGap());
        int clp = g.getColor();
        g.setColor(style.getFgColor());
        g.drawLine(posx + scrollOffset, posy, posx + scrollOffset, posy + font.getHeight());
        g.setColor(clp);
    }

    /**
     * Sets the inherited paintChecked array before delegating, so BaseRenderer paints with the
     * strip images chosen by selection state.
     */
    public final void drawCheckBox(Canvas2 g, CheckBox cb)
    {
        if (cb.isSelected())
        {
            paintChecked = leftStripImages;
        } else
        {
            paintChecked = rightStripImages;
        }
        super.drawCheckBox(g, cb);
    }

    /**
     * Sets the inherited paintUnchecked array from the button images before BaseRenderer draws the
     * button.
     */
    public final void drawRadioButton(Canvas2 g, RadioButton rb)
    {
        if (rb.isSelected())
        {
            paintUnchecked = leftButtonImages;
        } else
        {
            paintUnchecked = rightButtonImages;
        }
        super.drawRadioButton(g, rb);
    }

    /**
     * Shows only the selected entry, built by the combo's cell renderer, styled as TMComboBox,
     * cast to ImageComponent and fitted inside the paddings. Its width leaves out the left padding
     * and twice the right padding. An empty list paints only the background.
     */
    public final void paintComboBox(Canvas2 g, ComboBox combo)
    {
        Resource style;
        int leftPadding = (style = combo.getStyle()).getPadding(1);
        int rightPadding = style.getPadding(3);
        paintBackground(g, combo);
        RouteList list = combo.getModel();
        CellRenderer renderer = combo.getRenderer();
        Object entry = list.getItemAt(list.getSelectedIndex());
        if (list.getSize() > 0)
        {
            Component comp = renderer.getItem(null, entry, list.getSelectedIndex(), combo.hasFocus());
            HttpLink.loadSelection("TMComboBox", comp);
            ((ImageComponent)comp).setAlignment(4);
            comp.setX(combo.getX() + leftPadding);
            comp.setY(combo.getY() + style.getPadding(0));
            comp.setWidth(combo.getWidth() - rightPadding * 2 - leftPadding);
            comp.setHeight((combo.getHeight() - style.getPadding(0)) - style.getPadding(2));
            comp.paint(g);
        }
    }

    /**
     * Places the bar at the field's x in right-to-left layouts, and otherwise at its right edge
     * less the scroll style's margins and paddings and the body image width. The bar is at least
     * as long as the two end pieces together. Its offset is the free track times vPos: track 100
     * with 30% shown and vPos 0.5 gives length 30 and offset 35.
     */
    public final void paintTextFieldScroll(Canvas2 g, Component textfield, float vPos, float percentShown)
    {
        Resource scrollstyle = ResourceConfig.getInstance().getComponentStyle("TMTextFieldScroll");
        int x = textfield.getX();
        if (!isRTL())
        {
            x += textfield.getWidth() - (scrollstyle.getMargin(1) + scrollstyle.getMargin(3) + scrollstyle.getPadding(1) + scrollstyle.getPadding(3)) - frameImages[1].getWidth();
        }
        int height = textfield.getHeight();
        int topPadding = textfield.getStyle().getPadding(0);
        int scrollTopPadding = scrollstyle.getPadding(0);
        int y = textfield.getY();
        int minBarLength = frameImages[0].getHeight() + frameImages[2].getHeight();
        int scrolltotallength = height - (topPadding + textfield.getStyle().getPadding(2) + scrollTopPadding + scrollstyle.getPadding(2));
        int barlength = Math.max(minBarLength, (int)(scrolltotallength * percentShown));
        int barposition = (int)(Math.max(scrolltotallength - barlength, 0) * vPos);
        drawColumn(g, x, y + topPadding + scrollTopPadding + barposition, barlength);
    }

    /**
     * Returns without drawing if no frame images are set. The bar starts at vPos times the track
     * height rather than the free space, and is pulled back up so both end pieces fit. With height
     * 200, vPos 0.95 and end pieces of 6 and 6, 190+12 reaches 200, so the bar starts 188 below
     * the track top.
     */
    public final void paintScroll(Canvas2 g, Component container, float vPos, float percentShown)
    {
        if (frameImages == null)
        {
            return;
        }
        int x = container.getX();
        if (!isRTL())
        {
            // This calls BaseRenderer's border height explicitly, not this class's override, which
            // returns 0.
            x += container.getWidth() - super.getBorderHeight() - frameImages[1].getWidth();
        }
        int y = container.getY();
        int height = container.getHeight();
        Resource scrollstyle = ResourceConfig.getInstance().getComponentStyle("Scroll");
        int upSpace = scrollstyle.getMargin(1);
        int topMargin = scrollstyle.getMargin(0);
        x += upSpace;
        y += topMargin;
        height -= topMargin + scrollstyle.getMargin(2);
        int yy = (int)(height * vPos);
        int barLength = (int)(height * percentShown);
        int barY = y + yy;
        if (barY + frameImages[0].getHeight() + frameImages[2].getHeight() >= y + height)
        {
            barY = y + height - frameImages[0].getHeight() - frameImages[2].getHeight();
        }
        drawColumn(g, x, barY, barLength);
    }

    /**
     * Draws piece 0 at y, tiles piece 1 once per pixel row up to where piece 2 must start, then
     * draws piece 2 where the tiling stopped. With y 0, height 30 and end pieces 5 high, the body
     * covers rows 5 to 24 and piece 2 sits at 25. A height below both end pieces together skips
     * the body, so a bar is never shorter than its end pieces.
     */
    private void drawColumn(Canvas2 g, int x, int y, int height)
    {
        g.drawImage(frameImages[0], x, y);
        int bodyEndY = y + height - frameImages[2].getHeight();
        int bodyY;
        for (bodyY = y + frameImages[0].getHeight(); bodyY < bodyEndY; bodyY++)
        {
            g.drawImage(frameImages[1], x, bodyY);
        }

        g.drawImage(frameImages[2], x, bodyY);
    }

    /**
     * Appends up to three parts to the panel, each only when its input is non-null and non-empty:
     * a title row framed by two images as rich text, a non-focusable description area, and a
     * two-column grid of the elements. Each element takes the grid's selected and unselected
     * background colours, so it matches the grid.
     */
    public static void addGroups(ComponentContainer panel, String title, String description, Vector elements)
    {
        if (title != null && title.length() > 0)
        {
            String markup = (new StringBuffer("<img=/i/gui/general/title_desc_left.png> ")).append(title).append(
                    " <img=").append("/i/gui/general/title_desc_right.png").append(">").toString();
            String formatted = BitmapFont.toRichText(markup);
            AnimatedItem selection = new AnimatedItem(formatted);
            Component component = selection;
            selection.setAlignment(4);
            HttpLink.loadSelection("Group", component);
            component.getStyle().setPadding(2, 0);
            panel.addComponent(component);
        }
        if (description != null && description.length() > 0)
        {
            Component selection = new TextArea(description);
            HttpLink.loadSelection("Group", selection);
            selection.setFocusable(false);
            panel.addComponent(selection);
        }
        if (elements != null && elements.size() > 0)
        {
            ComponentContainer selection = new ComponentContainer(new GridLayout(2));
            HttpLink.loadSelection("Group", selection);
            int selectedColor = selection.getSelectedStyle().getBgColor();
            int unselectedColor = selection.getUnselectedStyle().getBgColor();
            selection.getStyle().setPadding(0, 0);
            for (int i = 0; i < elements.size(); i++)
            {
                Component element = (Component)elements.elementAt(i);
                element.getSelectedStyle().setBgColor(selectedColor);
                element.getUnselectedStyle().setBgColor(unselectedColor);
                selection.addComponent(element);
            }

            panel.addComponent(selection);
        }
    }

    /**
     * The right command goes on the dialog root and the left is added as a normal command. The
     * content is laid out, and in night mode its text takes the TMDialogContentNight colour.
     */
    public final void configureAlert(DialogContainer alert, Component content, Command2 left, Command2 right)
    {
        if (right != null)
        {
            alert.getRoot().setCommand(right);
        }
        if (left != null)
        {
            alert.addCommand(left);
        }
        layoutDialog(alert, content);
        if (alert.isNightMode())
        {
            int tempId = ResourceConfig.getInstance().getThemeColor("TMDialogContentNight");
            content.getStyle().setFgColor(tempId);
        }
    }

    /**
     * Wraps the content between two strip items as wide as the container's preferred width and as
     * tall as the background image, so setBackground must have run first.
     */
    public final void layoutDialog(ComponentContainer container, Component content)
    {
        HttpLink.loadSelection("TMDialogContent", content);
        Component ornT = new AnimatedItem();
        Component ornB = new AnimatedItem();
        HttpLink.loadSelection("TMDialogSripBorder", ornT);
        HttpLink.loadSelection("TMDialogSripBorder", ornB);
        ornT.setPreferredSize(new Size(container.getPreferredWidth(), background.getHeight()));
        ornB.setPreferredSize(new Size(container.getPreferredWidth(), background.getHeight()));
        container.setLayout(new FlowLayout());
        container.addComponent("North", ornT);
        container.addComponent("Center", content);
        container.addComponent("South", ornB);
    }

    /**
     * Builds a read-only, content-growing text area with the TMDialogMainText style and alignment
     * 6.
     */
    public static TextArea createMainText(String text)
    {
        TextArea ta = new TextArea(text, 4);
        HttpLink.loadSelection("TMDialogMainText", ta);
        ta.setAlignment(6);
        ta.setGrowByContent(true);
        ta.setEditable(false);
        return ta;
    }

    /**
     * Always 0 for this skin, whatever frame images are set.
     */
    public final int getBorderHeight()
    {
        return 0;
    }

    /**
     * Reads slot 0 of frameImages, so the array must already exist; an empty slot gives 0.
     */
    public final int getBorderWidth()
    {
        if (frameImages[0] != null)
        {
            return frameImages[0].getWidth();
        } else
        {
            return 0;
        }
    }

    /**
     * Measures the selected entry as rendered with focus, then adds one font height plus 2 pixels
     * and the horizontal paddings to the width, and the vertical paddings to the height. A 60x20
     * item in a 12-pixel font with paddings 3 gives 80x26.
     */
    public final Size measureComboBox(ComboBox combo)
    {
        RouteList choices = combo.getModel();
        Component itemComponent = combo.getRenderer().getItem(null, choices.getItemAt(choices.getSelectedIndex()), choices.getSelectedIndex(), true);
        int height = itemComponent.getPreferredHeight();
        int width = itemComponent.getPreferredWidth() + combo.getStyle().getFont().getHeight();
        return new Size(width + 2 + combo.getStyle().getPadding(3) + combo.getStyle().getPadding(1),
                height + combo.getStyle().getPadding(0) + combo.getStyle().getPadding(2));
    }

    /**
     * Repeats the first row of the strip image down the requested height, mirrored left to right
     * in right-to-left layouts, so row [a b c d] becomes [d c b a]. Heights of 0 or less return
     * null. isRTL() is asked through the static instance, so a renderer must exist.
     */
    public static BaseImage createStripImage(int height)
    {
        if (height <= 0)
        {
            return null;
        }
        BaseImage source = ImageLoader.loadImage("/i/gui/general/selector_strip.png");
        int width = source.getWidth();
        int[] srcRgb = source.getRGB();
        int[] strip = new int[height * width];
        if (instance.isRTL())
        {
            for (int i = 0; i < height; i++)
            {
                for (int j = 0; j < width; j++)
                {
                    strip[i * width + j] = srcRgb[width - 1 - j];
                }

            }

        } else
        {
            for (int i = 0; i < height; i++)
            {
                for (int j = 0; j < width; j++)
                {
                    strip[i * width + j] = srcRgb[j];
                }

            }

        }
        return BaseImage.createRGBImage(strip, width, height);
    }

    /**
     * Uses the unselected background colour by day and the CarouselNight theme colour at night.
     * The gradient is one tenth of the title's width, fades over 30% of its height and is capped
     * at alpha 219: a 200x40 title gives a 20x40 image fading over 12 rows. A zero-width title
     * keeps the previous image.
     */
    public static void applyCarouselImage(Carousel car, Component openTitle, boolean dayMode)
    {
        int color = dayMode ? car.getUnselectedStyle().getBgColor() : ResourceConfig.getInstance().getThemeColor("CarouselNight");
        if (openTitle.getWidth() > 0)
        {
            carouselImage = createGradient(openTitle.getWidth() / 10, openTitle.getHeight(), color, openTitle.getHeight() * 30 / 100, 219, 0);
        }
        if (carouselImage != null)
        {
            openTitle.getStyle().setBgImage(carouselImage);
            openTitle.getStyle().setBackgroundType((byte) 4);
        }
    }

    /**
     * Rebuilds the curtain gradient only when the background exists with a non-zero height and has
     * no image or one of a different height; a null background fails the second clause. The image
     * is 10 pixels wide, runs in direction 2, and uses the curtain's step height percentage and
     * opacity.
     */
    public static void updateCurtainBackground(Curtain curtain)
    {
        BaseImage backgroundImage = curtain.background == null ? null : curtain.background.getSelectedStyle().getBgImage();
        if ((backgroundImage == null || backgroundImage.getHeight() != curtain.background.getHeight())
                && curtain.background != null && curtain.background.getHeight() != 0)
        {
            BaseImage gradient = createGradient(10, curtain.background.getHeight(), curtain.getSelectedStyle().getBgColor(),
                    curtain.background.getHeight() * Curtain.IMG_STEP_HEIGHT / 100, Curtain.IMG_STEP_OPACITY, 2);
            HttpLink.loadSelection("CurtainBg", curtain.background);
            curtain.background.getSelectedStyle().setBgImage(gradient);
            curtain.background.getSelectedStyle().setBackgroundType((byte) 4);
        }
    }

    /**
     * Builds one colour per row for directions 0 and 2, or per column otherwise. Alpha rises from
     * 0 to maxAlpha over the first length entries, then from maxAlpha to 255 over the rest.
     * Direction 2 reads the table top-down and 3 left-to-right; 0 and other values read it
     * reversed. With height 40, length 12 and maxAlpha 219, the entries run 0 up to about 200,
     * then 219 up to about 253.
     */
    public static BaseImage createGradient(int width, int height, int color, int length, int maxAlpha,
            int direction)
    {
        int[] pColor;
        if (direction == 0 || 2 == direction)
        {
            pColor = new int[height];
        } else
        {
            pColor = new int[width];
        }
        fillGradient(pColor, color, 0, length, 0, maxAlpha);
        fillGradient(pColor, color, length, pColor.length, maxAlpha, 255);
        int size = width * height;
        int pPixel[] = new int[size];
        for (int y = 0; y < height; y++)
        {
            for (int x = 0; x < width; x++)
            {
                if (direction == 0 || 2 == direction)
                {
                    pPixel[x + y * width] = direction == 2 ? pColor[y] : pColor[(height - y) - 1];
                } else
                {
                    pPixel[x + y * width] = direction == 3 ? pColor[x] : pColor[(width - x) - 1];
                }
            }

        }

        BaseImage image = BaseImage.createRGBImage(pPixel, width, height);
        return image;
    }

    /**
     * Alpha is ORed into the top byte, so color's alpha bits must already be clear. Each entry
     * takes the truncated running alpha, which then grows by an even float step. An empty range
     * divides by zero in float arithmetic, but the loop body never runs, so nothing is written.
     */
    private static void fillGradient(int[] pColor, int color, int startY, int endY, int minAlpha, int maxAlpha)
    {
        float a = minAlpha;
        float deltaA = (float)(maxAlpha - minAlpha) / (endY - startY);
        for (int y = startY; y < endY; y++)
        {
            int alpha = (int) a;
            pColor[y] = (alpha << 24) | color;
            a += deltaA;
        }

    }

    /**
     * Sizes the menu to the screen's preferred width, and to its total item height plus vertical
     * paddings. Its bottom is placed at the screen's preferred height less getState().
     */
    public static void layoutOptionsMenu(OptionsMenu optionsmenu)
    {
        optionsmenu.offsetY = optionsmenu.totalHeight + optionsmenu.getStyle().getPadding(0) + optionsmenu.getStyle().getPadding(2);
        optionsmenu.offsetX = optionsmenu.screen.getPreferredWidth();
        optionsmenu.setSize(new Size(optionsmenu.offsetX, optionsmenu.offsetY));
        optionsmenu.setY(optionsmenu.screen.getPreferredHeight() - optionsmenu.screen.getState() - optionsmenu.offsetY);
    }

    /**
     * Sizes the submenu for at most six items of the focused item's height and centres it on the
     * parent's focused item. It is then pushed up so its bottom stays 10 pixels above the parent's
     * bottom, and finally kept below the header, which wins if the two clash. Eight 20-pixel items
     * count as six, giving 120 plus paddings; the submenu is inset 15 pixels on each side of the
     * parent.
     */
    public static void positionOptionsSubMenu(OptionsMenu optionsmenu)
    {
        Component selectedItem = optionsmenu.container.getComponent(optionsmenu.getFocusIndex());
        int elements_count = 6 < optionsmenu.container.getComponentCount() ? 6 : optionsmenu.container.getComponentCount();
        int menu_height = selectedItem.getPreferredHeight() * elements_count + optionsmenu.getStyle().getPadding(0) + optionsmenu.getStyle().getPadding(2);
        Component menu_selected = optionsmenu.parentMenu.container.getComponent(optionsmenu.parentMenu.getFocusIndex());
        int menu_y = menu_selected.getAbsoluteY() - menu_height / 2;
        if (menu_y + menu_height + 10 > optionsmenu.parentMenu.getAbsoluteY() + optionsmenu.parentMenu.getHeight())
        {
            menu_y = (optionsmenu.parentMenu.getAbsoluteY() + optionsmenu.parentMenu.getHeight()) - 10 - menu_height;
        }
        int mainMenu_list_y = 0;
        if (optionsmenu.screen.getHeader(false) != null)
        {
            mainMenu_list_y = optionsmenu.screen.getHeader(true).getAbsoluteY() + optionsmenu.screen.getHeader(true).getHeight();
        }
        if (menu_y < mainMenu_list_y)
        {
            menu_y = mainMenu_list_y;
        }
        optionsmenu.setX(optionsmenu.parentMenu.getX() + 15);
        optionsmenu.setY(menu_y);
        optionsmenu.offsetX = optionsmenu.parentMenu.getWidth() - 30;
        optionsmenu.offsetY = menu_height;
        optionsmenu.setBounds(new Size(optionsmenu.offsetX, optionsmenu.offsetY));
    }

    /**
     * Covers the full screen width from the top down to the menu's current y, so positioning must
     * happen before this is built. The style name gains "Night" when dayMode is false.
     */
    public static Component createBackdrop(OptionsMenu optionsmenu, boolean dayMode)
    {
        Component component = new AnimatedItem(" ");
        component.setY(0);
        int w = optionsmenu.screen.getPreferredWidth();
        int h = optionsmenu.getY();
        component.setSize(new Size(w, h));
        HttpLink.loadSelection((new StringBuffer("OptionsMenuBackdrop")).append(dayMode ? "" : "Night").toString(), component);
        return component;
    }

    /**
     * Ignores the text argument and always draws the component's own text, returning 0 without
     * drawing when that is null.
     */
    protected final int drawComponentText(Canvas2 g, ImageComponent texture, String text, int x, int y, int layout)
    {
        if (texture.getText() == null)
        {
            return 0;
        } else
        {
            return super.drawComponentText(g, texture, texture.getText(), x, y, layout);
        }
    }

    /**
     * Marks styles dirty so they are rebuilt, and applies the theme again with the new night flag.
     */
    public final void setModes(boolean simple, boolean night)
    {
        simpleMode = simple;
        nightMode = night;
        stylesDirty = true;
        ResourceConfig.getInstance().applyTheme(true, nightMode);
    }

    public static CarouselLayout createCarouselLayout(Carousel car)
    {
        return new CarouselLayout(car);
    }

    /**
     * Carousel items are made unselectable and start without text.
     */
    public static CarouselComponent createCarouselComponent(Carousel car, Widget widget, BaseImage img,
     BaseImage overlay, int position)
    {
        CarouselComponent cc;
        cc = new CarouselComponent(car, widget, img, overlay, position);
        cc.setSelectable(false);
        cc.setText((String) null);
        return cc;
    }

    /**
     * Draws the item image and lets the widget paint. For a selected item with caption text, the
     * caption box is drawn clipped to the carousel when the item has a description. Selected items
     * whose widget has a closer also get a close button centred over the item.
     */
    public final void paintCarouselItem(Canvas2 g, Carousel car, CarouselComponent cc, Widget widget, AnimatedItem edit,
            boolean selected, Bounds boundsToRestore)
    {
        g.drawImage(cc.getImage(), cc.getX(), cc.getY());
        if (widget != null)
        {
            widget.onTouch(g, selected, boundsToRestore);
        }
        if (selected && edit.getText() != null && edit.getText().length() > 0)
        {
            int oldX = g.getClipX();
            int oldY = g.getClipY();
            int oldW = g.getClipWidth();
            int oldH = g.getClipHeight();
            g.setClip(car.getX(), car.getY(), car.getWidth(), car.getHeight());
            String carouselLabel;
            if ((carouselLabel = cc.getDescription()) != null)
            {
                g.setColor(cc.getCaptionColor());
                int width = cc.getWidth();
                // The caption sits alignOffset percent of the width in from the item's right edge.
                // With width 120 and 25% it is 90 pixels from the item's x.
                int x = cc.getX() + width - width * cc.alignOffset / 100;
                // The caption box is vertically centred on the item.
                int y = cc.getY() + cc.getHeight() / 2 - edit.getHeight() / 2;
                edit.setX(x);
                edit.setY(y);
                edit.getStyle().getBorder().paint(g, edit);
                edit.paint(g);
            }
            g.setClip(oldX, oldY, oldW, oldH);
        }
        // Only selected items with a widget that has a closer go on to the close button.
        if (widget == null || widget.getCloser() == null || !selected)
        {
            return;
        }
        // close-button resources are loaded on first use
        if (!closerInitialized)
        {
            closerMaxLength = ResourceConfig.getInstance().getThemeInt("WidgetClose.CarLengthLimit");
            closerTextColor = ResourceConfig.getInstance().getThemeColor("WidgetClose.textColor");
            closerTopMargin = ResourceConfig.getInstance().getThemeInt("WidgetClose.TopMargin");
            closerFont = ResourceConfig.getInstance().getThemeFont("WidgetClose");
            closerMidImage = ImageLoader.loadImage("/i/gui/general/widget_closer_mid.png", false);
            closerLeftImage = ImageLoader.loadImage("/i/gui/general/widget_closer_left.png", false);
            closerRightImage = ImageLoader.loadImage("/i/gui/general/widget_closer_right.png", false);
            // In right-to-left layouts the left and right end images swap sides and each is
            // rotated.
            if (isRTL())
            {
                BaseImage swapimage = closerRightImage;
                closerRightImage = ImageLoader.rotate(closerLeftImage);
                closerLeftImage = ImageLoader.rotate(swapimage);
            }
            closerText = StringPool.getString(231);
            if (isRTL())
            {
                closerText = BidiReorderer.reorder(closerText);
            }
            closerInitialized = true;
        }
        int clipX = g.getClipX();
        int clipY = g.getClipY();
        int clipW = g.getClipWidth();
        int clipH = g.getClipHeight();
        g.setFont(closerFont);
        // The cut text is stored back into closerText, so it is only shortened once. A limit of 10
        // keeps 7 characters and adds "...".
        if (closerText.length() > closerMaxLength)
        {
            closerText = (new StringBuffer(String.valueOf(closerText.substring(0, closerMaxLength - 3)))).append("...").toString();
        }
        // The left end starts at the item's x, the middle image is tiled once per pixel column
        // across the text width, and the right end follows the text. The whole button is
        // vertically centred on the item.
        int cmp = cc.getX();
        int ctl = closerLeftImage.getWidth();
        int ctr = closerRightImage.getWidth();
        int ctm = closerFont.stringWidth(closerText);
        int cml = cmp + ctl;
        int cmr = ctm + cml;
        int ch = cc.getY() + cc.getHeight() / 2 - closerMidImage.getHeight() / 2;
        // When the button is wider than the item, the clip widens by the excess and drawing moves
        // left by half of it, so the button stays centred. Ends of 10 and 10 with 100 pixels of
        // text on a 100-pixel item give a change of 20 and a shift of 10.
        int changeWidth = Math.max(0, ctl + ctr + ctm - cc.getWidth());
        int halfChange = changeWidth / 2;
        g.setClip(clipX - halfChange, clipY, clipW + changeWidth, clipH);
        g.translate(-halfChange, 0);
        g.drawImage(closerLeftImage, cmp, ch);
        for (int i = cml; i < cmr; i++)
        {
            g.drawImage(closerMidImage, i, ch);
        }

        g.drawImage(closerRightImage, cml + ctm, ch);
        g.setColor(closerTextColor);
        g.drawString(closerText, cml, ch + closerTopMargin);
        // The translation is undone first, so the caller's clip is restored as it was.
        g.translate(halfChange, 0);
        g.setClip(clipX, clipY, clipW, clipH);
    }

    /**
     * Reorders the label for display and centres it horizontally, yOffset pixels below the item
     * top, in the shared title colour.
     */
    public static void drawCarouselLabel(Canvas2 g, CarouselComponent cc)
    {
        String label = cc.getLabel();
        label = BidiReorderer.reorder(label);
        Resource s = cc.getStyle();
        BaseFont font = s.getFont();
        g.setColor(CarouselComponent.titleColor);
        int x = cc.getX() + cc.getWidth() / 2 - font.stringWidth(label) / 2;
        int y = cc.yOffset + cc.getY();
        font.drawChars(g, label.toCharArray(), 0, label.length(), x, y);
    }
}
