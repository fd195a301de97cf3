/*
 * Wraps one content component in a flow-laid container, with an optional bottom shadow placed
 * South of the Center content. The constructor styles and sizes the shadow. setContent then swaps
 * the content, shows the shadow only under fully opaque content, applies the floating header style
 * and lays the header out again.
 */
package app.screen;

import app.core.Component;
import app.core.ComponentContainer;
import app.core.animation.Effect;
import app.core.geom.Size;
import app.core.layout.FlowLayout;
import app.core.config.ResourceConfig;
import app.net.HttpLink;
import app.textfield.AnimatedItem;

public final class MenuHeader extends ComponentContainer {

	private Component content;

	private AppScreen owner;

	private AnimatedItem shadow;

	private int heightOverride;

	protected final String componentName() {
		return "Header";
	}

	/**
	 * A floating owner takes the shadow height from image slot 8 of the shadow's border, others
	 * from its background image. Width 0 leaves the width to the layout.
	 */
	MenuHeader(final AppScreen s, final Component content) {
		int h;
		owner = s;
		setLayout(new FlowLayout());
		setFocusable(false);
		shadow = new AnimatedItem();
		if (owner.isFloating()) {
			HttpLink.loadSelection("HeaderBottomShadowFloating", shadow);
			h = shadow.getStyle().getBorder().images[8].getHeight();
		} else {
			HttpLink.loadSelection("HeaderBottomShadow", shadow);
			h = shadow.getStyle().getBackgroundImage().getHeight();
		}
		shadow.setPreferredSize(new Size(0, h));
		setContent(content);
	}

	/**
	 * heightOverride becomes -1 after any non-null setContent, so the layout height is used. While
	 * it keeps its default 0, which a null content leaves in place, this returns 0.
	 */
	public final int getHeight() {
		if (heightOverride == -1)
			return super.getHeight();
		return heightOverride;
	}

	public final void setContent(final Component c) {
		if (content != null)
			removeComponent(content);
		content = c;
		if (c != null)
			addConstrained("Center", c);
		// Only a low transparency byte of 0xff counts as opaque. The parent check keeps the shadow
		// from being added twice.
		if (c != null)
			if ((c.getStyle().getTransparency() & 0xff) == 0xff) {
				// The header is as high as its content and shadow (getHeaderHeight(false) leaves the shadow out).
				heightOverride = -1;
				if (shadow.getParent() == null)
					addConstrained("South", shadow);
			} else {
				removeComponent(shadow);
				heightOverride = -1;
			}
		// A menu-specific floatingHeader entry in the config takes precedence over the shared one.
		if (owner.isFloating() && content != null) {
			if (ResourceConfig.getInstance().getObject(
					owner.menuName() + ".floatingHeader") != null)
				HttpLink.loadSelection(owner.menuName()
						+ ".floatingHeader", content);
			else
				// default to general float header
				HttpLink.loadSelection("Screen.floatingHeader", content);
		}
		updateLayout(true);
	}

	/**
	 * Height of the bottom shadow under the content; 0 while no shadow is shown.
	 */
	final int getBarHeight() {
		return shadow.getParent() != null ? shadow.getPreferredHeight() : 0;
	}

	public final Component getContent() {
		return content;
	}

	boolean laidOut;
	
	public final void release() {
		owner.removeEffect((Effect) this);
	}

	/**
	 * laidOut records that a resizing layout has run at least once; nothing here resets it.
	 */
	protected final void updateLayout(final boolean shouldResized) {		
		if(shouldResized)
			laidOut = true;
		super.updateLayout(shouldResized);		
	}

}
