/*
 * Places each layer of a screen, taking its components and margin arrays from a MainMenu context.
 * layoutContainer runs one fixed-order pass in which each element is laid out only when its
 * pending flag is set, and that flag is cleared first, so one request gives one layout. Elements
 * that read another element's bounds come after it: the content panel comes after the banner, and
 * the curtain and most widget anchors come after the content panel. A helper calls
 * accumulateBounds whenever it moves a component, collecting changes since initLayers last reset
 * them. accepts replays these dependencies for a single animating effect, so a sliding banner,
 * notification or widget redoes only the layouts that depend on it.
 */
package app.screen;

import app.core.Component;
import app.core.ComponentContainer;
import app.core.animation.Effect;
import app.core.anim.Animation;
import app.core.resource.Resource;
import app.ui.carousel.Carousel;
import app.curtain.Curtain;

public final class ScreenLayout extends LayeredLayout
{
    /**
     * Same array object as the context's floatingMargins, so changes there show here; index 0 is
     * top, 1 left, 2 bottom and 3 right, as the layouts below use them.
     */
    private int[] margins;
    private MainMenu context;

    public ScreenLayout(MainMenu context, ComponentContainer container)
    {
        super(container);
        this.context = context;

        this.margins = this.context.floatingMargins;
    }

    /**
     * An id's position here is used as a child index in layoutContainer, so reordering entries
     * changes which child is treated as which layer.
     */
    protected final Object[] getLayerIds()
    {
        return new Object[] { "Center", "Header", "Notification", "Tooltip", "Widget", "Carousel", "Curtain", "Banner", "Dialog", "OptonsMenu", "OptionsSubMenu", "PopUp", "CustLayer" };
    }

    public final void layoutContainer(ComponentContainer container)
    {
        // Resets the dirty flag and the collected bounds so this pass reports only what it moves
        // itself.
        initLayers();

        Notification notification = this.context.notification;
        Widget widget = this.context.widget;
        MenuHeader header = this.context.header;

        ComponentContainer contentPanel = this.context.contentPanel;
        ScreenTooltip tooltip = this.context.tooltip;

        Carousel scrollable = this.context.scrollable;
        Banner banner = this.context.banner;
        Curtain curtain = this.context.curtain;
        DialogContainer dialog = this.context.dialog;

        int optionsLayer = indexOfLayer("OptonsMenu");
        // A layer index at or past the child count means that layer has no component, and the null
        // skips its sizing below; with 9 children and a layer index of 9 the result is null.
        Component optionsMenu = container.getComponentCount() <= optionsLayer ? null : container.getComponent(optionsLayer);

        int optionsSubLayer = indexOfLayer("OptionsSubMenu");
        Component optionsSubMenu = container.getComponentCount() <= optionsSubLayer ? null : container.getComponent(optionsSubLayer);

        int custLayer = indexOfLayer("CustLayer");
        Component custLayerComponent = container.getComponentCount() <= custLayer ? null : container.getComponent(custLayer);

        // Resolved once, and every bit test below uses this value for the whole pass.
        int widgetAnchor = widget == null ? 0 : widget.resolveAnchor();

        // Each pending flag is cleared before its layout runs, so the element is laid out once per
        // request.
        if (notification != null && notification.modal)
        {
            notification.modal = false;
            this.layoutHeader(notification);
        }

        // The widget is offered a layout at several points, each guarded by one anchor bit;
        // clearing needsLayout2 means it runs at most once, at the first point whose bit it
        // carries. Bit 32 comes right after the notification, whose height computeOffset(false)
        // adds to the widget's Y.
        if (widget != null && widget.needsLayout2 && (widgetAnchor & 32) != 0)
        {
            widget.needsLayout2 = false;
            this.layoutWidget(widget);
        }

        if (header != null && header.laidOut)
        {
            header.laidOut = false;
            this.layoutMenuHeader(header);

            // The header has just changed, so a tooltip anchored with bit 1 is flagged to be
            // placed again at the next step.
            if (tooltip != null && (tooltip.anchor & 1) != 0) tooltip.markedForRemoval = true;
        }

        if (widget != null && widget.needsLayout2 && (widgetAnchor & 1) != 0)
        {
            widget.needsLayout2 = false;
            this.layoutWidget(widget);
        }

        // Tooltips with bit 1 are placed here, before the content panel; any other flagged tooltip
        // waits for the later check that follows it.
        if (tooltip != null && tooltip.markedForRemoval && (tooltip.anchor & 1) != 0)
        {
            tooltip.markedForRemoval = false;
            this.layoutPopUp(tooltip);
        }

        // Runs before the content panel, because layoutCenter shrinks the panel by the banner's
        // shown part.
        if (banner != null && banner.needsRelayout)
        {
            banner.needsRelayout = false;
            this.layoutBanner(banner);
        }

        // Runs before the content panel because, with an anchor of exactly 64, layoutCenter
        // reserves the widget's preferred height at the bottom.
        if (widget != null && widget.needsLayout2 && (widgetAnchor & 64) != 0)
        {
            widget.needsLayout2 = false;
            this.layoutWidget(widget);
        }

        // Laid out on every pass with no flag; the widgets, tooltip and curtain that follow read
        // its bounds.
        if (contentPanel != null) this.layoutCenter(contentPanel);

        if (widget != null && widget.needsLayout2 && (widgetAnchor & 2) != 0)
        {
            widget.needsLayout2 = false;
            this.layoutWidget(widget);
        }

        // Bits 4 and 8 share this slot after the content panel.
        if (widget != null && widget.needsLayout2 && ((widgetAnchor & 4) != 0 || (widgetAnchor & 8) != 0))
        {
            widget.needsLayout2 = false;
            this.layoutWidget(widget);
        }

        // Picks up a flagged tooltip without bit 1, now that the content panel is in place.
        if (tooltip != null && tooltip.markedForRemoval)
        {
            tooltip.markedForRemoval = false;
            this.layoutPopUp(tooltip);
        }

        // A carousel is only given its preferred size and reset to the origin with a scroll offset
        // of 0.
        if (scrollable != null && scrollable.hasBeenShown)
        {
            scrollable.hasBeenShown = false;
            scrollable.setSize(scrollable.getPreferredSize());

            scrollable.scrollOffset = 0;
            scrollable.setY(0);
            scrollable.setX(0);
        }

        // Runs after the content panel, because the curtain's Y is the panel's bottom minus the
        // curtain's own height.
        if (curtain != null && curtain.shown)
        {
            curtain.shown = false;
            this.layoutCurtain(curtain);
        }

        // These layers only get their preferred size, and their positions are left unchanged.
        if (optionsMenu != null) optionsMenu.setSize(optionsMenu.getPreferredSize());
        if (optionsSubMenu != null) optionsSubMenu.setSize(optionsSubMenu.getPreferredSize());
        if (custLayerComponent != null) custLayerComponent.setSize(custLayerComponent.getPreferredSize());

        if (dialog != null)
        {
            if (dialog.hideRequested)
            {
                dialog.hideRequested = false;
                dialog.setSize(dialog.getPreferredSize());

                // Centred across the width, and vertically within the height less getState(),
                // which the bottom-aligned layouts subtract too; a 200x100 dialog on a 240x320
                // screen with getState() 20 goes to x 20, y (320-20-100)/2 = 100.
                dialog.setX((this.context.getWidth() - dialog.getWidth()) / 2);
                dialog.setY((this.context.getHeight() - this.context.getState() - dialog.getHeight()) / 2);
            }
        }
    }

    /**
     * Caps the tooltip at 90% of the screen width and 50% of its height, then, for a nonzero
     * anchor, centres it across the screen and takes its Y from the anchor bits. On a 240-wide
     * screen a tooltip that prefers 300 becomes 216 wide.
     */
    private void layoutPopUp(ScreenTooltip tooltip)
    {
        int oldY = tooltip.getY();

        tooltip.setWidth(Math.min(this.context.getWidth() * 90 / 100, tooltip.getPreferredWidth()));
        // Validated between the two setters so the height is read after the capped width is
        // applied.
        tooltip.validate();
        tooltip.setHeight(Math.min(this.context.getHeight() * 50 / 100, tooltip.getPreferredHeight()));

        // Anchor 0 means the tooltip is only sized, and its position is kept.
        if (tooltip.anchor == 0) return;

        ComponentContainer contentPanel = this.context.contentPanel;
        tooltip.setX((this.context.getWidth() - tooltip.getWidth()) / 2);

        // Bit 2 puts it at the content panel's bottom, less the bottom banner margin unless bit 4
        // is set, less its own height and its bottom inset.
        if ((tooltip.anchor & 2) != 0)
        {
            int bottomY = contentPanel.getY() + contentPanel.getHeight();
            int margin = 0;

            if ((tooltip.anchor & 4) == 0) margin += this.context.bannerMargins[2];

            // On a scrollable screen the margin is at least the part of the panel the curtain
            // covers: a panel bottom of 280 with the curtain at Y 250 gives at least 30.
            if (this.context.isScrollable()) margin = Math.max(margin, (contentPanel.getY() + contentPanel.getHeight()) - this.context.curtain.getY());

            tooltip.setY(bottomY - margin - tooltip.getHeight() - tooltip.getStyle().getInset(2));
        }
        else
        {
            // Otherwise it starts at the panel's top, plus the top banner margin unless bit 4 is
            // set, is pushed below a header whose content is visible, and is then moved down by
            // halfWidth.
            int y = this.context.contentPanel.getY();
            if ((tooltip.anchor & 4) == 0) y += this.context.bannerMargins[0];

            if
            (
                this.context.header != null && this.context.header.isVisible() &&
                this.context.header.getContent() != null && this.context.header.getContent().isVisible()
            )
            {
                y = Math.max(y, this.context.header.getY() + this.context.getHeaderHeight(true));
            }

            tooltip.setY(y + tooltip.halfWidth);
        }

        // Only a change of Y is reported; a new width or height on its own is not accumulated.
        if (oldY != tooltip.getY()) this.accumulateBounds(tooltip);
    }

    /**
     * Lays out the notification component only when the notification is shown and that component
     * exists. Its Y is notification.position plus its top inset. On a floating screen it spans the
     * screen within its own insets; otherwise it sits between the side margins, narrowed by its
     * insets as well, and drops by the top margin.
     */
    private void layoutHeader(Notification notification)
    {
        if (notification.shown && this.context.notificationComponent != null)
        {
            Resource insets = this.context.notificationComponent.getStyle();

            int offset = notification.position + insets.getInset(0);

            if (this.context.isFloating())
            {
                this.context.notificationComponent.setX(insets.getInset(1));
                this.context.notificationComponent.setWidth(this.context.getWidth() - insets.getInset(1) - insets.getInset(3));
            }
            else
            {
                this.context.notificationComponent.setX(this.margins[1]);
                this.context.notificationComponent.setWidth(this.context.getWidth() - this.margins[1] - this.margins[3] - (insets.getInset(1) + insets.getInset(3)));

                offset += this.margins[0];
            }

            this.context.notificationComponent.setHeight(this.context.notificationComponent.getPreferredHeight());
            // Moved and reported only when the Y differs.
            if (this.context.notificationComponent.getY() != offset)
            {
                this.context.notificationComponent.setY(offset);
                this.accumulateBounds(this.context.notificationComponent);
            }
        }
    }

    /**
     * Spans the screen between the side margins at the height its content needs. Its Y is the top
     * margin, plus the notification height and the value setExpanded(false) returns, unless the
     * screen is floating.
     */
    private void layoutMenuHeader(MenuHeader header)
    {
        header.setX(this.margins[1]);
        header.setWidth(this.context.getWidth() - this.margins[1] - this.margins[3]);
        // The height its content needs at that width (a container's preferred height is the
        // height it already has), then its content laid out in it.
        header.setHeight(header.getContentHeight());
        header.validate();

        int y = this.margins[0];
        y += this.context.isFloating() ? 0 : this.context.getNotificationHeight() + this.context.setExpanded(false);

        if (header.getY() != y)
        {
            header.setY(y);
            this.accumulateBounds(header);
        }
    }

    /**
     * Fills the space between the header area and the bottom reserves: the bottom margin, the
     * preferred height of a widget whose anchor is exactly 64, and the banner's shown part (height
     * minus restingY). On a 320-high screen with zero margins and getState(), a 30 header,
     * setExpanded(true) at 0 and a fully shown 40 banner, the panel sits at y 30 with height
     * 320-30-40 = 250.
     */
    private void layoutCenter(ComponentContainer center)
    {
        Widget widget = this.context.widget;
        Banner banner = this.context.banner;

        int top = this.margins[0];
        int floatingHeight = this.context.setExpanded(true);
        int y = top + (this.context.getHeaderHeight(false) + floatingHeight);

        int bottom = this.margins[2];
        if (widget != null && widget.resolveAnchor() == 64) bottom += widget.getPreferredHeight();
        if (banner != null) bottom += banner.getHeight() - banner.restingY;

        int width = this.context.getWidth() - this.margins[1] - this.margins[3];
        int height = this.context.getHeight() - y - this.context.getState() - bottom;

        // X and width are set on every pass but not reported; only a change of Y or height
        // triggers requestLayout and accumulateBounds.
        center.setX(this.margins[1]);
        center.setWidth(width);

        if (center.getHeight() != height || center.getY() != y)
        {
            center.requestLayout();
            center.setY(y);
            center.setHeight(height);
            this.accumulateBounds(center);
        }
    }

    /**
     * Full width at x 0, with restingY pushing the banner down from its bottom-aligned spot. With
     * a 320 height, getState() 0, a preferred height of 40 and no bottom margin, restingY 0 gives
     * y 280 and restingY 40 gives y 320, just off the bottom.
     */
    private void layoutBanner(Banner banner)
    {
        banner.setWidth(this.context.getWidth());
        banner.setHeight(banner.getPreferredHeight());
        banner.setX(0);

        int y = this.context.getHeight() - this.context.getState() - banner.getPreferredHeight();
        y += banner.restingY;
        y -= this.margins[2];

        if (banner.getY() != y)
        {
            banner.setY(y);
            this.accumulateBounds(banner);
        }
    }

    private void layoutCurtain(Curtain curtain)
    {
        // Validated before computeLayoutSize so the size matches its current content; the curtain
        // is then bottom-aligned to the content panel at x 0.
        curtain.validate();
        curtain.setSize(curtain.computeLayoutSize());
        curtain.setX(0);

        int y = this.context.contentPanel.getY() + this.context.contentPanel.getHeight() - curtain.getHeight();
        if (curtain.getY() != y)
        {
            curtain.setY(y);
            this.accumulateBounds(curtain);
        }
    }

    /**
     * Sizes the widget, sets its position from its anchor bits and stores that position as the
     * base before adding any animation offset. Anchor 0 gets its preferred size only.
     */
    private void layoutWidget(Widget widget)
    {
        widget.validate();

        int anchor = widget == null ? 0 : widget.resolveAnchor();

        if (anchor == 0)
        {
            widget.setSize(widget.getPreferredSize());
            return;
        }

        Widget w = widget;
        ScreenLayout l = this;

        int top = w.getStyle().getInset(0);
        int bottom = w.getStyle().getInset(2);
        int left = w.getStyle().getInset(1);
        int right = w.getStyle().getInset(3);

        ComponentContainer contentPanel = l.context.contentPanel;

        // Unless bit 32 or 64 is set, the size is capped to the content panel: the width loses the
        // side insets and side widget margins, and the height loses the larger of the vertical
        // insets and the vertical widget margins. Bits 32 and 64 span the screen between the
        // margins at the preferred height.
        int maxHeight = Math.max(top + bottom, l.context.widgetMargins[0] + l.context.widgetMargins[2]);

        int extY = contentPanel.getHeight() - maxHeight;
        int width = contentPanel.getWidth() - left - right - l.context.widgetMargins[1] - l.context.widgetMargins[3];

        int anchor1 = w.resolveAnchor();

        if ((anchor1 & 32) == 0 && (anchor1 & 64) == 0)
            w.setWidth(Math.min(width, w.getPreferredWidth()));
        else
            w.setWidth(l.context.getWidth() - l.margins[1] - l.margins[3]);

        if ((anchor1 & 32) == 0 && (anchor1 & 64) == 0)
            w.setHeight(Math.min(extY, w.getPreferredHeight()));
        else
            w.setHeight(w.getPreferredHeight());

        ComponentContainer contentPanel2 = this.context.contentPanel;

        int top2 = widget.getStyle().getInset(0);
        int bottom2 = widget.getStyle().getInset(2);
        int left2 = widget.getStyle().getInset(1);
        int right2 = widget.getStyle().getInset(3);

        // For now posX holds the top position, below the notification and header plus the top
        // widget margin; the bit-1 and fallback Y cases read it before the X step replaces it.
        int posX = this.computeOffset(true);
        posX += this.context.widgetMargins[0];

        int posY;
        // Y precedence: bit 32 goes just below the notification, 64 to the screen bottom above
        // getState(), 2 to the content panel's bottom, and 1 to the top position.
        if ((anchor & 32) != 0)
        {
            posY = this.computeOffset(false);
        }
        else if ((anchor & 64) != 0)
        {
            posY = this.context.getHeight() - this.context.getState();
            posY -= widget.getHeight();
            posY -= bottom2;
        }
        else if ((anchor & 2) != 0)
        {
            ComponentContainer buffer = this.context.contentPanel;
            posY = buffer.getY() + buffer.getHeight();

            int margin = this.context.widgetMargins[2];
            if (this.context.widget.resolveAnchor() == 0) margin = 0;

            // On a scrollable screen the gap is at least the curtain's height, keeping the widget
            // above the curtain.
            if (this.context.isScrollable()) margin = Math.max(margin, this.context.curtain.getHeight());

            posY -= margin;
            posY -= widget.getHeight();
            posY -= bottom2;
        }
        else if ((anchor & 1) != 0)
        {
            posY = posX;
        }
        else
        {
            // A widget capped below its preferred height takes the top position; otherwise its Y
            // is half of the panel's bottom less the widget height.
            if (widget.getHeight() < widget.getPreferredHeight()) posY = posX;
            else
            {
                posY = this.context.contentPanel.getY() + this.context.contentPanel.getHeight();
                posY -= widget.getHeight();
                posY /= 2;
            }
        }

        // X precedence: only an anchor of exactly 32 takes the left margin, then bits 64, 4, 8 and
        // 16 are tried in turn, and the fallback centres the widget in the content panel between
        // the widget margins.
        if (anchor == 32) posX = this.margins[1];
        else if ((anchor & 64) != 0) posX = contentPanel2.getX() + left2;
        else if ((anchor & 4) != 0) posX = this.context.widgetMargins[1] + left2;
        else if ((anchor & 8) != 0) posX = this.context.getWidth() - widget.getWidth() - right2;
        else if ((anchor & 16) != 0) posX = (this.context.getWidth() - widget.getWidth() - right2 - left2) / 2;
        else
        {
            // A content panel 240 wide at x 0, widget margins of 10 and 10, insets of 2 and 2 and
            // a 100-wide widget give 216 here, then x = 10 + 0 + 2 + (216-100)/2 = 70.
            posX = contentPanel2.getWidth() - this.context.widgetMargins[1] - this.context.widgetMargins[3];
            posX -= left2 + right2;
            posX = this.context.widgetMargins[1] + contentPanel2.getX() + left2 + (posX - widget.getWidth()) / 2;
        }

        // position without the animation offset
        widget.baseX = posX;
        widget.baseY = posY;

        // anchorAbsolute decides which axis the animation offset moves along; accepts adds the
        // same offset to the stored base.
        if (widget.isAnimating())
        {
            if (widget.anchorAbsolute) posX += widget.animationPos;
            else posY += widget.animationPos;
        }

        widget.setX(posX);
        widget.setY(posY);
        // Reported every time, unlike the other layouts, which report only a change.
        this.accumulateBounds(widget);

        anchor1 = widget.resolveAnchor();
        // With an anchor of exactly 64 the panel's bottom reserve depends on this widget, so the
        // panel is asked to lay out again.
        if (anchor1 == 64) this.context.contentPanel.requestLayout();
    }

    /**
     * Top margin plus notification height, plus the header's height when requested and a header
     * exists.
     */
    private int computeOffset(boolean includeHeader)
    {
        int offset = margins[0];
        offset += this.context.getNotificationHeight();
        if (includeHeader)
        {
            Component header = this.context.getHeader(false);
            offset += header == null ? 0 : header.getHeight();
        }

        return offset;
    }

    /**
     * For the widget only, lays it out and builds its slide animation from an offset; any other
     * component gets valid back unchanged. With a nonzero anchorMode and no bit 32, mode 2 offsets
     * by the widget's height, 1 by minus its width, 3 by its width and any other mode by 0.
     * Otherwise the offset is minus its height.
     */
    public final Animation resolveFocus(Component c, Animation valid, int axis, byte endIndex)
    {
        if (c == this.context.widget)
        {
            this.layoutWidget(this.context.widget);

            int val = 0;
            if (((Widget) this.context.widget).anchorMode != 0 && (this.context.widget.resolveAnchor() & 32) == 0)
            {
                if (((Widget) this.context.widget).anchorMode == 2) val = this.context.widget.getHeight();
                else if (((Widget) this.context.widget).anchorMode == 1) val = -this.context.widget.getWidth();
                else if (((Widget) this.context.widget).anchorMode == 3) val = this.context.widget.getWidth();
            }
            else
            {
                val = -this.context.widget.getHeight();
            }

            // Without slideIn the animation runs from the offset to 0; with it, from 0 to the
            // offset.
            if (!this.context.widget.slideIn) valid = Animation.of(val, 0, axis);
            else                              valid = Animation.of(0, val, axis);
        }

        return valid;
    }

    /**
     * Relays one animating effect into the layouts that depend on it and returns the dirty flag;
     * Banner.animate calls this on each frame and applies the bounds when it returns true. For the
     * banner the order is the banner, a widget anchored at exactly 64, the content panel, the
     * curtain, then a bit-2 tooltip, each after what it reads.
     */
    public final boolean accepts(Effect effect)
    {
        this.initLayers();

        int widgetAnchor = this.context.widget != null ? this.context.widget.resolveAnchor() : 0;

        if (effect == this.context.banner)
        {
            this.layoutBanner(this.context.banner);
            if (this.context.widget != null && widgetAnchor == 64) this.layoutWidget(this.context.widget);

            this.layoutCenter(this.context.contentPanel);

            if (this.context.isScrollable()) this.layoutCurtain(this.context.curtain);
            if (this.context.tooltip != null && (this.context.tooltip.anchor & 2) != 0) this.layoutPopUp(this.context.tooltip);
        }
        else if (effect == this.context.notification)
        {
            this.layoutHeader(this.context.notification);
            if (this.context.widget != null && (widgetAnchor & 32) != 0) this.layoutWidget(this.context.widget);

            if (this.context.header != null) this.layoutMenuHeader(this.context.header);
        }
        else if (effect == this.context.curtain)
        {
            if (this.context.widget != null && (widgetAnchor & 2) != 0) this.layoutWidget(this.context.widget);
        }
        else if (effect == this.context.widget)
        {
            // Only the animation offset has changed, so the stored base plus that offset is
            // applied without a full widget layout.
            Widget widget = this.context.widget;
            LayeredLayout l = this;

            if (widget.anchorAbsolute) widget.setX(widget.baseX + widget.animationPos);
            else widget.setY(widget.baseY + widget.animationPos);

            l.accumulateBounds(widget);

            if ((widgetAnchor & 32) != 0)
            {
                if (this.context.header != null && this.context.header.isVisible()) this.layoutMenuHeader(this.context.header);
            }
        }

        return this.dirty;
    }

    /**
     * Clears the dirty flag and restarts the collected bounds, with the minimum X and Y at the
     * screen size and the width and height at 0.
     */
    private void initLayers()
    {
        this.dirty = false;

        this.minX = this.context.getWidth();
        this.minY = this.context.getHeight();

        this.width = 0;
        this.height = 0;
    }
}
