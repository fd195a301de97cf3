/*
 * Paints a strip image beside the menu, at its left edge or at its right edge in right-to-left
 * skins, and slides it vertically to the selected row. The strip height and offset come from the
 * label font and the CurtainLabel padding. animateTo lays out the new row to learn its y, then
 * runs a spline motion when moving down or a linear one otherwise, as an effect on the owner.
 * animate copies the motion value into baseY and repaints the menu once it finishes.
 */
package app.curtain;

import app.screen.AppScreen;
import app.core.BaseImage;
import app.core.Canvas2;
import app.core.Component;
import app.core.anim.Animation;
import app.core.geom.Bounds;
import app.core.config.ResourceConfig;
import app.config.SkinRenderer;
import app.font.BitmapFont;

public final class CurtainSelector extends Component {

	protected final String getUIID() {
		return "Selector";
	}

	/**
	 * Static, so each new selector sets the duration for all selectors.
	 */
	private static float animDuration = 0F;
	private CurtainMenu menu;
	private AppScreen owner;
	/**
	 * Strip position relative to the menu's top, starting at the menu's top padding.
	 */
	private int baseY;
	private Animation animation;
	private int indicatorOffset;
	private int indicatorSize;
	BaseImage indicator;

	public CurtainSelector(AppScreen owner, CurtainMenu menu) {
		animDuration = ResourceConfig.getInstance().
				getConstant("CurtainSelector.animDuration");
		this.owner = owner;
		this.baseY = menu.getStyle().getPadding(0);
		this.indicator = null;
		this.menu = menu;
		new Bounds();
		BitmapFont font = (BitmapFont) menu.panel.label.getStyle().getFont();
		// Example for a text area: ascent 12, glyph height 10 and top padding 2 give an offset of
		// 4. A 40 px label with bottom padding 2 and font height 15 gives a size of 40 - (2 + 4 +
		// 3) = 31. In mode 0, the same font gives a size of 10 and an offset of 4.
		if (menu.panel.mode != 0) {
			indicatorOffset = font.getAscent() - font.getGlyphHeight();
			indicatorOffset += ResourceConfig.getInstance().getComponentStyle("CurtainLabel").getPadding(0);
			indicatorSize = menu.panel.label.getHeight();
			indicatorSize -= (ResourceConfig.getInstance().getComponentStyle("CurtainLabel").getPadding(2) +
					indicatorOffset + (font.getHeight() - font.getAscent()));
		} else {
			indicatorSize = font.getGlyphHeight();
			indicatorOffset = font.getAscent() - indicatorSize + 
					ResourceConfig.getInstance().getComponentStyle("CurtainLabel").getPadding(0);
		}
		// No size (a label not laid out yet leaves less than none) falls back to a 10 px strip.
		indicatorSize = (indicatorSize <= 0) ? 10 : indicatorSize;
		this.indicator = SkinRenderer.createStripImage(indicatorSize);
	}

	public final void animateTo(int oldPos, int newPos) {
		CurtainSelector self = this;
		int toPos, deltaI = newPos - oldPos;
		// The layout call with layoutPlan true is used only for the y it leaves in bounds.
		Bounds bounds = new Bounds();
		self.menu.layoutChildren(newPos, self.owner.getWidth(),
																bounds,
																self.menu.getElementSize(false),
																self.menu.getElementSize(true),
																true);
		toPos = bounds.getY();
		if (deltaI > 0) {
			self.animation = Animation.createSplineMotion(self.baseY, toPos,
					(int) animDuration);
			self.animation.start();
			self.owner.addEffect(self);
		} else {
			self.animation = Animation.createLinearMotion(self.baseY, toPos,
					(int) animDuration);
			self.animation.start();
			self.owner.addEffect(self);
		}
	}

	public final boolean animate() {
		boolean done;
		// The value is read even on the finishing call, so baseY keeps the motion's last value.
		done = animation.isFinished();
		baseY = animation.getValue();
		if (done) {
			owner.removeEffect(this);
			this.animation = null;
			menu.repaint();
		}
		return true;
	}

	public final void paint(Canvas2 g) {
		int startY = menu.getY() + baseY + indicatorOffset;
		if (SkinRenderer.getInstance().isRightToLeft()) {
			g.drawImage(indicator, menu.getX() + menu.getWidth() - indicator.getWidth(), startY);
		} else {
			g.drawImage(indicator, menu.getX(), startY);
		}
	}
}
