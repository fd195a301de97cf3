/*
 * Draws a speed-limit sign: a positive limit shows the sign image with the number centred over it,
 * otherwise a speed-camera image for the driving side and no text.
 */
package inca.app.nav;

import app.core.Canvas2;
import app.core.geom.Size;
import app.core.text.BidiReorderer;
import app.font.BitmapFont;
import app.textfield.AnimatedItem;
import app.map.util.ImageLoader;
import inca.app.MainApp;
import inca.app.settings.AppSettings;

final class SpeedLimitSign extends AnimatedItem {
	private final SpeedLimitNotification owner;
	// display label
	private String displayText;
	private int labelWidthPad;
	private int labelHeightPad;
	
	public SpeedLimitSign(SpeedLimitNotification owner) {
		super();
		this.owner = owner;
		setAnchor(4);
	}
	
	protected final String componentName() {
		return "SpeedLimitSign";
	}
	
	public final void updateIcon() {
		if (SpeedLimitNotification.getSpeedLimit(owner) > 0) {
			// add image
			setImage(ImageLoader.loadImage("/i/nav/alert/alertnotify_speedlimit.png", false));
			
			// add text
			int speedLimit = SpeedLimitNotification.getSpeedLimit(owner);
			if (!AppSettings.isMetric()) {
				// Converts km/h to mph, truncates, drops to a multiple of 5 and adds 5, so 100
				// gives 62, 60, then 65, and 80 gives 49, 45, then 50.
				speedLimit = (int) (SpeedLimitNotification.getSpeedLimit(owner) * 0.621371192237334) / 5 * 5 + 5;
			}
			setText(String.valueOf(speedLimit));
		} else {
			// add image only
			MainApp navigation = SpeedLimitNotification.getNavigation(owner);
			// The camera stands on the side the country drives on (the UK's region drives left)
			inca.app.resource.CountryEntry region = navigation.getRegion();
			setImage(ImageLoader.loadImage(region == null || region.code == null || !region.code.startsWith("GB") ? 
				"/i/nav/alert/alertnotify_speedcam_r.png" : "/i/nav/alert/alertnotify_speedcam_l.png", false));
			setText("");
		}
	}
	
	/**
	 * Does not pass the text to the base label; it keeps the bidi-reordered string, its pixel
	 * width and the font spacing for paint, and needs the style font to be a BitmapFont.
	 */
	public final void setText(String s) {
		displayText = BidiReorderer.reorder(s);
		labelWidthPad = getStyle().getFont().stringWidth(displayText);
		labelHeightPad = ((BitmapFont)getStyle().getFont()).getSpacing();
	}
	
	protected final Size computeLayoutSize() {
		// Sized to the owner's icon when it has one, whatever this sign's own image is.
		if (owner.icon != null) {
			return new Size(owner.icon.getWidth(), owner.icon.getHeight());
		} else {
			return super.computeLayoutSize();
		}
	}
	
	public final void paint(Canvas2 graphics) {
		super.paint(graphics);
		if (SpeedLimitNotification.getSpeedLimit(owner) > 0) {
			// center the label inside the paddings
			int heightT = getHeight() - (getStyle().getPadding(0) + getStyle().getPadding(2) + labelHeightPad);
			int drawY = getY() + getStyle().getPadding(0) + (heightT/2); 
			int widthT = getWidth() - (getStyle().getPadding(3) + getStyle().getPadding(1) + labelWidthPad);
			int drawX = getX() + getStyle().getPadding(1) + (widthT/2);
			graphics.drawString(displayText, drawX, drawY);
		}
	}
}
