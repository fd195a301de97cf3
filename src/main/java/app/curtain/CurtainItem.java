/*
 * Shows one row of a CurtainPanel and animates its style offset 1 when it is selected or
 * deselected. setSelected starts the animation and registers the row with the owner screen.
 * animate applies each step and, at the end, resets the offset, unregisters and refreshes the
 * menu. The panel's mode decides whether the first child and the label are treated as AnimatedItem
 * (mode 0) or TextArea (mode 1) for the size queries.
 */
package app.curtain;

import app.core.Component;
import app.core.ComponentContainer;
import app.core.anim.Animation;
import app.core.layout.FlowLayout;
import app.core.config.ResourceConfig;
import app.map.util.ImageLoader;
import app.screen.AppScreen;
import app.textfield.AnimatedItem;
import app.textfield.TextArea;

public final class CurtainItem extends ComponentContainer {
    private AppScreen owner;
    private CurtainPanel group;
    private int stripHeight;
    private Animation animation;

    protected final String componentName() {
        return "CurtainItem";
    }

    public CurtainItem(AppScreen owner, CurtainPanel group) {
        setLayout(new FlowLayout());
        animation = null;
        super.setFocusable(false);
        this.owner = owner;
        this.group = group;
        // The selection strip's height is the offset that a selected row animates to.
        stripHeight = ImageLoader.loadImage("/i/gui/general/selector_strip.png").getHeight();
        getStyle().setStyleOwner(this);

    }

    /**
     * When menu.delta is 0 only the painted state changes. A selected row starts from the stored
     * offset of the row at menu.selectedIndex and ends at stripHeight; a deselected row goes from
     * the container's stored offset to 0.
     */
    public final void setSelected(boolean selected) {
        setPainted(selected);
        int n1 = 0, n2;
        if (selected) {
            if (group.menu.delta != 0) {
                n1 = ((CurtainItem) group.panels.elementAt(group.menu.selectedIndex)).getStyle().getStoredOffset(1);
            }
            n2 = stripHeight;
        } else {
            n1 = group.container.getStyle().getStoredOffset(1);
            n2 = 0;
        }
        if (group.menu.delta != 0) {
            getStyle().setOffset(1, n1);
            animation = Animation.create(n1, n2, ResourceConfig.getInstance().getInt("CurtainLabel.animDuration"));
            owner.addEffect(this);
            animation.start();
        }
    }

    public final boolean animate() {
        boolean b = super.animate();
        if (animation != null) {
            // isFinished is stored as animationRunning; once it is true, the last value is
            // applied, the offset is reset to 0 and the effect is removed.
            boolean animationRunning = animation.isFinished();
            int offsetValue = animation.getValue();
            if (getStyle().getOffset(1) != offsetValue) {
                getStyle().setOffset(1, offsetValue);
            }
            if (animationRunning) {
                owner.removeEffect(this);
                animation = null;
                getStyle().setOffset(1, 0);
                group.menu.refresh();
            }
            b |= true;
        }
        return b;
    }

    public final boolean isDisplayable() {
        boolean lineBreaking = false;
        final Component c = getComponent(0);
        // Modes other than 0 and 1 report false.
        if (group.mode == 0) {
            if (((AnimatedItem) c).isDisplayable()) {
                lineBreaking = true;
            }
        } else if (group.mode == 1) {
            if (((TextArea) c).needsScrollbar()) {
                lineBreaking = true;
            }
        }

        return lineBreaking;
    }

    /**
     * Forwards the value to the panel's label: as the offset in mode 0, or as the margin in mode
     * 1.
     */
    public final void setState(int hackOffset) {
        if (group.mode == 0) {
            ((AnimatedItem) group.label).setOffset(hackOffset);
        }
        if (group.mode == 1) {
            ((TextArea) group.label).setMargin(hackOffset);
        }
    }

    /**
     * Reads the label's measured height in mode 0 or its free height in mode 1, and returns 0 for
     * any other mode.
     */
    public final int getState() {
        int ret = 0;
        if (group.mode == 0) {
            ret = AnimatedItem.measureHeight(group.label);
        } else if (group.mode == 1) {
            ret = (((TextArea) group.label).getFreeHeight());
        }
        return ret;
    }

}
