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

	MenuHeader(final AppScreen s, final Component content) {
		int h;
		owner = s;
		setLayout(new FlowLayout());
		setGrabsFocus(false);
		shadow = new AnimatedItem();
		// A floating header takes the shadow height from border image 8; otherwise it comes from
		// the background image.
		if (owner.hasFloatingHeader()) {
			HttpLink.loadSelection("HeaderBottomShadowFloating", shadow);
			h = shadow.getItemStyle().getBorder().images[8].getBaseline();
		} else {
			HttpLink.loadSelection("HeaderBottomShadow", shadow);
			h = shadow.getItemStyle().getBackgroundImage().getBaseline();
		}
		shadow.setPreferredSize(new Size(0, h));
		setContent(content);
	}

	/**
	 * If setContent ran with null, heightOverride is still 0, so this returns 0.
	 */
	public final int getHeight() {
		if (heightOverride == -1)
			return getComponentHeight();
		return heightOverride;
	}

	public final void setContent(final Component c) {
		if (content != null)
			removeComponent(content);
		content = c;
		if (c != null)
			addConstrained("Center", c);
		if (c != null)
			if ((c.getStyle().getTransparency() & 0xff) == 0xff) {
				heightOverride = shadow.getPreferredHeight();
				if (shadow.getParentContainer() == null)
					addConstrained("South", shadow);
			} else {
				removeComponent(shadow);
				heightOverride = -1;
			}
		if (owner.hasFloatingHeader() && content != null) {
			// A screen-specific floating header style is used when one is defined.
			if (ResourceConfig.getInstance().getValue(
					owner.componentName() + ".floatingHeader") != null)
				HttpLink.loadSelection(owner.componentName()
						+ ".floatingHeader", content);
			else
				// default to general float header
				HttpLink.loadSelection("Screen.floatingHeader", content);
		}
		updateLayout(true);
	}

	public final Component getContent() {
		return content;
	}

	boolean laidOut;
	
	public final void release() {
		owner.handleEffect((Effect) this);
	}

	protected final void updateLayout(final boolean shouldResized) {		
		// Once set, laidOut is never cleared here.
		if(shouldResized)
			laidOut = true;
		super.updateLayout(shouldResized);		
	}

}
