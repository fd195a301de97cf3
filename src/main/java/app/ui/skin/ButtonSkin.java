/*
 * Draws a framed button from up to thirteen images and keeps pressed, highlight and disabled
 * variants. The constructor stores the item names and sets the inherited state to 8, and copyFrom
 * rebuilds a skin and its variants from those names through ComponentCache. draw either hands off
 * to Alignment.draw or uses the framed drawing. The framed drawing reloads the image slots and
 * border sizes whenever the component size changes. It then paints the fill, the corners, the top
 * and bottom edges with their centerpieces, and the side columns. The helpers drawRepeatedEdge and
 * drawColumn tile the edges.
 */
package app.ui.skin;

import app.core.BaseImage;
import app.core.Canvas2;
import app.core.Component;
import app.core.cache.ComponentCache;
import app.core.resource.Alignment;

public final class ButtonSkin extends Alignment
{
    /**
     * Slots filled from images by draw; their placement differs from the names: topLeft tiles the
     * top edge and top the bottom edge, left and topRight tile the side columns, midLeft,
     * midRight, bottomLeft and bottomRight are the corners, center is the fill, middle and
     * middleRight are the top and bottom centerpieces, and bottom and bottomEdge only widen the
     * side columns.
     */
    private BaseImage topLeft = null;
    private BaseImage top = null;
    private BaseImage left = null;
    private BaseImage topRight = null;
    private BaseImage midLeft = null;
    private BaseImage midRight = null;
    private BaseImage bottomLeft = null;
    private BaseImage bottomRight = null;
    private BaseImage center = null;
    private BaseImage middle = null;
    private BaseImage middleRight = null;
    private BaseImage bottom = null;
    private BaseImage bottomEdge = null;
    /**
     * Names passed to ComponentCache.create when copyFrom rebuilds this skin, and listed by
     * toString.
     */
    private String[] items;
    /**
     * Disabled variant; while null, getDisabled answers with this skin itself.
     */
    private Alignment disabled;
    /**
     * Component size at the last recalculation; starting at -1 makes the first draw with a real
     * size reload the slots and recompute the sizes.
     */
    private int lastWidth = -1;
    private int lastHeight = -1;
    /**
     * Per-image sizes taken in draw; a missing image counts as 0.
     */
    private int midLeftWidth = 0;
    private int midLeftHeight = 0;
    private int midRightWidth = 0;
    private int midRightHeight = 0;
    private int bottomLeftWidth = 0;
    private int bottomLeftHeight = 0;
    private int bottomRightWidth = 0;
    private int bottomRightHeight = 0;
    private int leftWidth = 0;
    private int topRightWidth = 0;
    
    private int bottomWidth = 0;
    private int bottomEdgeWidth = 0;
    private int middleWidth = 0;
    private int middleRightWidth = 0;
    private int topLeftHeight = 0;
    private int topHeight = 0;
    private int middleHeight = 0;
    private int middleRightHeight = 0;
    /**
     * Frame bands: leftColumnWidth and rightColumnWidth inset the fill horizontally, and
     * topRowHeight and bottomRowHeight inset it vertically.
     */
    private int leftColumnWidth = 0;
    private int rightColumnWidth = 0;
    private int topRowHeight = 0;
    private int bottomRowHeight = 0;

    public ButtonSkin(String[] items)
    {
        this.items = items;
        // draw tests state 8 to choose between the two drawings, and copyFrom tests it to decide
        // which variants it rebuilds from their items.
        state = 8;
    }

    /**
     * Builds a fresh skin from items and rebuilds each pressed, highlight or disabled variant that
     * is a separate object with state 8 from that variant's own items; other variants are not
     * carried over by this method.
     */
    public final Alignment copyFrom()
    {
        // The cast requires ComponentCache.create to return a ButtonSkin for these items.
        ButtonSkin buttonSkin1 = (ButtonSkin) ComponentCache.getInstance().create(items);
        if (getPressed() != this && getPressed().state == 8)
        {
            buttonSkin1.setPressed(ComponentCache.getInstance().create(((ButtonSkin)getPressed()).items));
        }
        if (getHighlight() != this && getHighlight().state == 8)
        {
            buttonSkin1.setHighlight(ComponentCache.getInstance().create(((ButtonSkin)getHighlight()).items));
        }
        if (getDisabled() != this && getDisabled().state == 8)
        {
            buttonSkin1.disabled = ComponentCache.getInstance().create(((ButtonSkin)getDisabled()).items);
        }
        return buttonSkin1;
    }

    public final void applyHighlight(Alignment highlight)
    {
        super.setHighlight(highlight);
    }

    /**
     * The disabled variant lives in this class rather than in Alignment and is read back only
     * through getDisabled, which copyFrom and toString use.
     */
    public final void setDisabledVariant(Alignment disabled)
    {
        this.disabled = disabled;
    }

    public final void setPressedVariant(Alignment pressed)
    {
        setPressed(pressed);
    }

    private Alignment getDisabled()
    {
        if (disabled != null)
        {
            return disabled;
        } else
        {
            return this;
        }
    }

    /**
     * Each item is followed by a comma, and then each variant that differs from this skin is
     * added; items {"a","b"} with a pressed variant give "a,b,,Pressed: " followed by that
     * variant's own text.
     */
    public final String toString()
    {
        String s = "";
        for (int i = 0; i < items.length; i++)
        {
            s = (new StringBuffer()).append(s).append(items[i]).append(",").toString();
        }

        if (getPressed() != this)
        {
            s = (new StringBuffer()).append(s).append(",Pressed: ").append(getPressed().toString()).toString();
        }
        if (getHighlight() != this)
        {
            s = (new StringBuffer()).append(s).append(",Hightlight: ").append(getHighlight().toString()).toString();
        }
        if (getDisabled() != this)
        {
            s = (new StringBuffer()).append(s).append(",Disable: ").append(getDisabled().toString()).toString();
        }
        return s;
    }

    public final boolean isInteractive()
    {
        return true;
    }

    /**
     * Parts are painted in a fixed order: fill, corners, top edge, bottom edge, side columns.
     * Later parts overlap earlier ones, and the canvas is saved first and restored at the end.
     */
    public final void draw(Canvas2 canvas2, Component component)
    {
        switch (state)
        {
        // A break leads to the framed drawing below; states 2 and 3 use Alignment's drawing, and
        // any other state skips the switch and goes straight to the framed drawing.
        case 8:
            // fewer than 10 images fall back to the plain drawing
            if (images.length >= 10)
                break;

        case 2:
        case 3:
            super.draw(canvas2, component);
            return;
        }
        // Slots and sizes are reloaded only when the size differs from the last draw, so a redraw
        // at the same size reuses the cached values.
        if (lastWidth != component.getWidth() ||
            lastHeight != component.getHeight())
        {
            lastWidth = component.getWidth();
            lastHeight = component.getHeight();
            // A null array clears every slot, so every size computed below becomes 0.
            if (images == null)
            {
                topLeft = null;
                top = null;
                left = null;
                topRight = null;
                midLeft = null;
                midRight = null;
                bottomLeft = null;
                bottomRight = null;
                center = null;
                middle = null;
                middleRight = null;
                bottom = null;
                bottomEdge = null;
            } else
            {
                // Reads slots 0 to 12; slots 10 to 12 count as missing when images is shorter.
                topLeft = images[0];
                top = images[1];
                left= images[2];
                topRight = images[3];
                midLeft = images[4];
                midRight = images[5];
                bottomLeft = images[6];
                bottomRight = images[7];
                center = images[8];
                middle = images[9];
                middleRight = images.length > 10 ? images[10] : null;
                bottom = images.length > 11 ? images[11] : null;
                bottomEdge = images.length > 12 ? images[12] : null;
            }
            midLeftWidth = midLeft != null ? midLeft.getWidth() : 0;
            midLeftHeight = midLeft != null ? midLeft.getHeight() : 0;
            midRightWidth = midRight != null ? midRight.getWidth() : 0;
            midRightHeight = midRight != null ? midRight.getHeight() : 0;
            bottomLeftWidth = bottomLeft != null ? bottomLeft.getWidth() : 0;
            bottomLeftHeight = bottomLeft != null ? bottomLeft.getHeight() : 0;
            bottomRightWidth = bottomRight != null ? bottomRight.getWidth() : 0;
            bottomRightHeight = bottomRight != null ? bottomRight.getHeight() : 0;
            leftWidth = left != null ? left.getWidth() : 0;
            topRightWidth =	topRight != null ? topRight.getWidth() : 0;
            bottomWidth = bottom != null ? bottom.getWidth() : 0;
            bottomEdgeWidth = bottomEdge != null ? bottomEdge.getWidth() : 0;
            middleWidth = middle != null ? middle.getWidth() : 0;
            middleRightWidth = middleRight != null ? middleRight.getWidth() : 0;
            topLeftHeight = topLeft != null ? topLeft.getHeight() : 0;
            topHeight = top != null ? top.getHeight() : 0;
            middleHeight = middle != null ? middle.getHeight() : 0;
            middleRightHeight = middleRight != null ? middleRight.getHeight() : 0;
            
            // Each band takes the largest image that can sit in it; left, bottom, midLeft and
            // bottomLeft widths of 4, 0, 6 and 5 give a leftColumnWidth of 6.
            leftColumnWidth = Math.max(Math.max(leftWidth, bottomWidth), Math.max(midLeftWidth, bottomLeftWidth));
            rightColumnWidth = Math.max(Math.max(midRightWidth, bottomRightWidth), Math.max(topRightWidth, bottomEdgeWidth));
            topRowHeight  =  Math.max(Math.max(midLeftHeight, midRightHeight), Math.max(middleHeight, topLeftHeight));
            bottomRowHeight  =  Math.max(Math.max(bottomRightHeight, bottomLeftHeight), Math.max(middleRightHeight, topHeight));
        }
        Component component1 = component;
        Canvas2 canvas21 = canvas2;
        ButtonSkin buttonSkin1 = this;
        // The token from save is handed back to restore at the end of draw.
        int j = canvas21.save();
        
        int x = component1.getX();
        int y = component1.getY();
        int w = component1.getWidth();
        int h = component1.getHeight();
        
        // Clip on entry; each clipping step below leaves its own clip set, so this rectangle is
        // put back before every later part.
        int oldClipX = canvas21.getClipX();
        int oldClipY = canvas21.getClipY();
        int oldClipW = canvas21.getClipWidth();
        int oldClipH = canvas21.getClipHeight();
        
        
        // The width is split in two halves for the top and bottom edges; w = 101 gives halfWidth
        // 50 and anotherHalfWidth 51, so the odd pixel goes to the right half.
        int halfWidth = w / 2;
        int anotherHalfWidth = w - halfWidth;
        // 2) Draw center
        if (buttonSkin1.center != null)
        {
            int startX = x + buttonSkin1.leftColumnWidth;
            int startY = y + buttonSkin1.topRowHeight;
            // The fill area is the component minus the bands; w 100 with column widths 6 and 6
            // gives totalW 88. The loops use <= so the last tile can pass the area's edge, and the
            // clip trims it.
            int totalW = w - (buttonSkin1.leftColumnWidth + buttonSkin1.rightColumnWidth);
            int totalH = h - (buttonSkin1.topRowHeight + buttonSkin1.bottomRowHeight);
            
            canvas21.clipRect(startX, startY, totalW, totalH);
            
            int centerWidth = buttonSkin1.center.getWidth();
            int centerHeight = buttonSkin1.center.getHeight();
            
            for (int i = startX; i <= startX + totalW; i += centerWidth)
            {
                for (int k = startY; k <= startY + totalH; k += centerHeight)
                {
                    canvas21.drawImage(buttonSkin1.center, i, k);
                }
            }
            canvas21.setClip(oldClipX, oldClipY, oldClipW, oldClipH);
            x = component1.getX();
            y = component1.getY();
            w = component1.getWidth();
            h = component1.getHeight();
        }
        
        // 3) Draw corners
        if (buttonSkin1.midLeft != null)
        {
            // midLeft is the top-left corner and is drawn at the origin; the right corners shift
            // left by their own width and the bottom ones up by their own height.
            canvas21.drawImage(buttonSkin1.midLeft, x, y);
        }
        
        if (buttonSkin1.bottomLeft != null)
        {
            canvas21.drawImage(buttonSkin1.bottomLeft, x, y + h -buttonSkin1.bottomLeftHeight);
        }
        
        if (buttonSkin1.midRight != null)
        {
            canvas21.drawImage(buttonSkin1.midRight, x + w - buttonSkin1.midRightWidth, y);
        }

        if (buttonSkin1.bottomRight != null)
        {
            canvas21.drawImage(buttonSkin1.bottomRight,
                               x + w - buttonSkin1.bottomRightWidth,
                               y + h -buttonSkin1.bottomRightHeight);
        }

        // 4) Draw edges
        int leftHalf = buttonSkin1.middleWidth / 2;
        // The top centerpiece is split around the midpoint; a middleWidth of 20 gives 10 on each
        // side, and the two edge runs stop that far from the midpoint.
        int rightHalf = buttonSkin1.middleWidth - leftHalf;
        canvas21.setClip(oldClipX, oldClipY, oldClipW, oldClipH);
        // The left run goes from the top-left corner to the centerpiece: with halfWidth 50,
        // midLeftWidth 6 and leftHalf 10 it tiles topLeft over 34 pixels from x + 6. The right run
        // starts rightHalf past the midpoint and stops midRightWidth before the right end.
        drawRepeatedEdge(canvas21, buttonSkin1.midLeftWidth, leftHalf, buttonSkin1.topLeft, x, y, halfWidth);
        canvas21.setClip(oldClipX, oldClipY, oldClipW, oldClipH);
        drawRepeatedEdge(canvas21, rightHalf, buttonSkin1.midRightWidth, buttonSkin1.topLeft, x + halfWidth, y, anotherHalfWidth);
        canvas21.setClip(oldClipX, oldClipY, oldClipW, oldClipH);

//      4a) Draw top
        if (buttonSkin1.middleWidth != 0)
        {
            // A nonzero middleWidth also means middle is not null; the centerpiece sits centred on
            // the midpoint and meets both edge runs.
            canvas21.drawImage(buttonSkin1.middle, x + halfWidth - leftHalf, y);
        }
        
        // 5) Draw bottom
        int rightWidth = buttonSkin1.middleRightWidth / 2;
        // The bottom mirrors the top: top tiles along y + h - topHeight, split around middleRight
        // as the centerpiece, with the bottom corner widths as end insets.
        int rightleftWidth = buttonSkin1.middleRightWidth - rightWidth;
        canvas21.setClip(oldClipX, oldClipY, oldClipW, oldClipH);
        drawRepeatedEdge(canvas21, buttonSkin1.bottomLeftWidth, rightWidth, buttonSkin1.top, x, y + h - buttonSkin1.topHeight, halfWidth);
        canvas21.setClip(oldClipX, oldClipY, oldClipW, oldClipH);
        drawRepeatedEdge(canvas21, rightleftWidth, buttonSkin1.bottomRightWidth, buttonSkin1.top, x + halfWidth, y + h - buttonSkin1.topHeight, anotherHalfWidth);
        canvas21.setClip(oldClipX, oldClipY, oldClipW, oldClipH);
        
//      5a) Draw bottom edge
        if (buttonSkin1.middleRightWidth != 0)
        {
            // Unlike the tiled runs, which use topHeight, the bottom centerpiece is aligned to the
            // bottom by its own height.
            canvas21.drawImage(buttonSkin1.middleRight, x + halfWidth - rightWidth, y + h - buttonSkin1.middleRightHeight);
        }
        
        // 6) Draw columns
        canvas21.setClip(oldClipX, oldClipY, oldClipW, oldClipH);
        // The side columns come last: left tiles between the left corners at x, and topRight tiles
        // between the right corners at x + w - topRightWidth.
        drawColumn(canvas21, buttonSkin1.midLeft, buttonSkin1.bottomLeft, buttonSkin1.left, x, y, h);
    
        canvas21.setClip(oldClipX, oldClipY, oldClipW, oldClipH);
        drawColumn(canvas21, buttonSkin1.midRight, buttonSkin1.bottomRight, buttonSkin1.topRight, x + w - buttonSkin1.topRightWidth, y, h);
        canvas21.setClip(oldClipX, oldClipY, oldClipW, oldClipH);
        canvas21.restore(j);
    }
    
    // Tiles the edge image vertically between the top and bottom corner images of a column
    private static void drawColumn(Canvas2 canvas, BaseImage top, BaseImage bottom, BaseImage edge, int x, int y, int h)
    {
        // Without an edge image the column is skipped; a missing corner counts as 0 height.
        if (edge == null)
        {
            return;
        }
        int topHeight = top != null ? top.getHeight() : 0;
        // remaining is the gap between the corners; h 40 with corners 8 and 8 leaves 24, tiled
        // from y + 8. A gap of 0 or less draws nothing.
        int remaining = h - topHeight - (bottom != null ? bottom.getHeight() : 0);
        if (remaining > 0)
        {
            int startY = y + topHeight;
            int endY = startY + remaining;
            // The clip stops the last tile from covering the bottom corner; the caller puts the
            // clip back afterwards.
            canvas.clipRect(x, startY, edge.getWidth(), remaining);
            for (int i = startY; i < endY; i += edge.getHeight())
            {
                canvas.drawImage(edge, x, i);
            }
        }
    }

    // Tiles the image horizontally across the span left between the two insets
    private static void drawRepeatedEdge(Canvas2 canvas, int cornerWidth, int edgeOffset, BaseImage image, int x, int y, int span)
    {
        if (image == null)
        {
            return;
        }

        // cornerWidth is skipped at the start and edgeOffset is left free at the end; span 51 with
        // cornerWidth 10 and edgeOffset 6 leaves 35 pixels, starting at x + 10.
        int remaining = span - (edgeOffset + cornerWidth);
        if (remaining > 0)
        {
            int startX = x + cornerWidth;
            int endX = startX + remaining;

            // The clip cuts the last tile off at endX; the caller resets it.
            canvas.clipRect(startX, y, remaining, image.getHeight());

            for (int i = startX; i < endX; i += image.getWidth())
            {
                canvas.drawImage(image, i, y);
            }
        }
    }
}
