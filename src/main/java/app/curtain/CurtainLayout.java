/*
 * Sizes and places Curtain's layers: the content, the borrowed previous content and the
 * background. The curtain's height becomes the taller of the two content heights, or
 * DEFAULT_HEIGHT when that is 0 and content exists, plus the style offsets 0 and 2. During a
 * transition with a fromContent, the shorter content is pushed down so both share the same bottom
 * edge.
 */
package app.curtain;

import app.config.SkinRenderer;
import app.core.Component;
import app.core.ComponentContainer;
import app.screen.LayeredLayout;

public final class CurtainLayout extends LayeredLayout {
    public CurtainLayout(ComponentContainer container) {
        super(container);
    }

    public final void layoutContainer(ComponentContainer curt) {
        boolean dobg = false;
        final Curtain curtain = (Curtain) curt;
        // fromWidth holds the content's preferred height and fromHeight the previous content's,
        // the latter only when a transition has a fromContent.
        int fromWidth, fromHeight = 0, t;
        dobg = curtain.fromContent != null;
        fromWidth = 0;

        fromHeight = 0;
        if (curtain.content != null) {
            fromWidth = curtain.content.getPreferredHeight();
        }

        final Component prevContent = Curtain.getPreviousContent();
        if (prevContent != null && dobg) {
            fromHeight = prevContent.getPreferredHeight();
        }

        t = fromHeight;
        if (fromHeight <= fromWidth) {
            t = fromWidth;
        }
        curtain.height = t;
        if (curtain.height == 0 && curtain.content != null) {
            curtain.height = Curtain.DEFAULT_HEIGHT;
        }
        t = curtain.getStyle().getOffset(0);
        curtain.height += t + curtain.getStyle().getOffset(2);

        if (curtain.content != null) {
            curtain.content.setWidth(curtain.width);
            curtain.content.setHeight(fromWidth);
            if (curtain.content instanceof ComponentContainer) {
                ((ComponentContainer) curtain.content).validate();
            }
        }
        if (prevContent != null && prevContent != curtain.content) {
            prevContent.setWidth(curtain.width);
            prevContent.setHeight(fromHeight);
            if (prevContent instanceof ComponentContainer) {
                ((ComponentContainer) prevContent).validate();
            }
        }


        // With content at 120 and previous content at 80, the height is 120 plus the offsets, the
        // previous content's Y is topPadding + 40 and the content's Y is topPadding.
        if (dobg) {
            if (prevContent != null) {
                prevContent.setY(curtain.topPadding + Math.max(fromWidth - fromHeight, 0));
            }
            if (curtain.content != null) {
                curtain.content.setY(curtain.topPadding + Math.max(fromHeight - fromWidth, 0));
            }
        } else {
            if (curtain.content != null) {
                curtain.content.setY(curtain.topPadding);
            }
            if (prevContent != null) {
                prevContent.setY(curtain.topPadding);
            }
        }
        if (curtain.opacityAnimation != null) {
            curtain.background.setY(curtain.opacityAnimation.getValue());
        } else {
            curtain.background.setY(0);
        }
        // The skin background is rebuilt only when the curtain's size has changed.
        if (curtain.width != curtain.background.getWidth() || curtain.height != curtain.background.getHeight()) {
            curtain.background.setWidth(curtain.width);
            curtain.background.setHeight(curtain.height);
            SkinRenderer.updateCurtainBackground(curtain);
        }
    }

    /**
     * Layer names that Curtain passes to setNamedContent.
     */
    protected final Object[] getLayerIds() {
        return new String[]{"CurtainBg", "PrevInternal", "Internal"};
    }
}
