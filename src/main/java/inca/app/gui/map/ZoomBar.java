/*
 * Draws a sliding zoom bar, with a slider track and a distance ruler, over the map, and keeps its
 * own zoom level, which is pushed to the MapCanvas through changeZoom. open loads images on first
 * use, copies the map's zoomShift and slides the bar in; zoomStep moves the level, animates the
 * slider and rearms two timers. animate runs as a screen effect while an animation is live, moves
 * the slider and the bar, and sets the screen's banner margins. onTimer applies the level on the
 * 1000 ms timer and closes the bar on the 3000 ms one; reset drops images and state at once.
 */
package inca.app.gui.map;

import app.core.BaseFont;
import app.core.BaseImage;
import app.core.Canvas2;
import app.core.Component;
import app.core.Display2;
import app.core.config.ResourceConfig;
import app.core.anim.Animation;
import app.core.animation.Effect;
import app.core.text.BidiReorderer;
import app.screen.ScreenManager;
import app.font.BitmapFont;
import app.config.SkinRenderer;
import inca.app.settings.AppSettings;
import app.place.Place;
import app.core2.KeyFilter;
import app.core2.TimerThread;
import app.core2.TimerToken;
import app.map.util.ImageLoader;
import app.map.util.RouteGuide;
import app.map.util.StringPool;

public final class ZoomBar implements Effect, KeyFilter {
	
	// tile image paths and their indices
	private static String[] tilePaths = {
		"/i/map/zoom/zoom_e.png",
		"/i/map/zoom/zoom_e_right.png",
		"/i/map/zoom/zoom_f.png",
		"/i/map/zoom/zoom_f_edge.png",
		"/i/map/zoom/zoom_f_left.png",
		"/i/map/zoom/zoom_f_right.png",
		"/i/map/zoom/zoom_in.png",
		"/i/map/zoom/zoom_in_sel.png",
		"/i/map/zoom/zoom_out.png",
		"/i/map/zoom/zoom_out_sel.png",
	};
	/**
	 * Indices into tilePaths and tiles; each must match the position of its path in the array
	 * above.
	 */
	private static int ZOOM_E = 0, ZOOM_E_RIGHT = 1, ZOOM_F = 2, ZOOM_F_EDGE = 3, ZOOM_F_LEFT = 4, ZOOM_F_RIGHT = 5, ZOOM_IN = 6, ZOOM_IN_SEL = 7, ZOOM_OUT = 8, ZOOM_OUT_SEL = 9;
	
	private boolean autoZoom = true;
	/** animators */
	private Animation slideAnimator, zoomAnimator;
	
	/**
	 * Vertical slide offset, from -barSize when hidden to 0 when fully shown, driven by
	 * slideAnimator.
	 */
	public int slideY;
	
	private TimerToken fadeInAnim, fadeOutAnim;
	
	private int labelHeight, barSize;
	
	private int zoomLevel = -1;
	
	private boolean open = false;
	
	private MapCanvas mapView = null;
	
	private BaseFont mediumFont = null, smallFont = null;
	
	private String zoomLabelText = null;
	private int tickSpacing = 0;
	private String scaleLabel = null;
	
	/**
	 * Unit settings shared by all instances and set by initUnits from the measurement setting; the
	 * label ids index StringPool.
	 */
	private static int distanceScale, largeUnitLength, largeUnitLabelId, smallUnitLabelId;
	/**
	 * Candidate multipliers for the ruler length; updateLabel pairs neighbours as floor and
	 * ceiling within each power of ten, giving steps of 1, 2 and 5.
	 */
	private static final int[] scaleSteps = { 0, 1, 2, 5 };
	
	private BaseImage[] tiles = null;
	/** bar image */
	private BaseImage barImage;
	
	private int barHeight, iconOffsetY, trackStartX, trackEndX, trackLength, edgePadding, tileStep, sliderPos;
	
	private boolean closePending = false, zoomingIn = false;
	
	/** bar colors */
	private int fgColor, bgColor;
	
	public ZoomBar(MapCanvas mapView) {
		initUnits();
		
		this.mapView = mapView;
		
		mediumFont = BitmapFont.createFont("size=medium,style=plain");
		smallFont = BitmapFont.createFont("size=exsmall,style=plain");
		barHeight = smallFont.getHeight() + 7 + 3 + 2 + 2 + 2;
		
		fgColor = ResourceConfig.getInstance().getColor("ZoomBarBottom.fg");
		bgColor = ResourceConfig.getInstance().getColor("ZoomBarBottom.bg");
	}
	
	/**
	 * The constructor calls this; updateLabel reads these values, so a unit change needs another
	 * call before the next label update.
	 */
	public static void initUnits() {
		if (AppSettings.isMetric()) {
			distanceScale = 10000;
			largeUnitLength = 1000;
			largeUnitLabelId = 258;
			smallUnitLabelId = 256;
			
		} else if (AppSettings.isImperial()) {
			distanceScale = 9144;
			largeUnitLength = 1760;
			largeUnitLabelId = 262;
			smallUnitLabelId = 260;
			
		} else {
			distanceScale = 3048;
			largeUnitLength = 5280;
			largeUnitLabelId = 262;
			smallUnitLabelId = 264;
		}
	}
	
	public final void paint(Canvas2 canvas) {
		int trackY;
		int barY;
		
		if (!open || !autoZoom) {
			return;
		}
		
		barY = slideY - labelHeight;
		canvas.drawImage(barImage, 0, barY);
		barY = slideY + 7;
		
		// The track is anchored 5 pixels above the bottom of the body panel and does not follow
		// slideY.
		trackY = ScreenManager.getCurrentScreen().getBodyPanel().getY() + ScreenManager.getCurrentScreen().getBodyPanel().getHeight() - (tiles[0].getHeight() + 5);
		
		
		// Zoom out
		if(zoomAnimator != null && !zoomingIn) {
			canvas.drawImage(tiles[ZOOM_OUT_SEL], edgePadding, iconOffsetY + trackY);
		} else {
			canvas.drawImage(tiles[ZOOM_OUT], edgePadding, iconOffsetY + trackY);
		}
		
		// Draw the bar
		canvas.drawImage(tiles[ZOOM_F_LEFT], trackStartX, trackY);
		
		int x = trackStartX + tiles[ZOOM_F_LEFT].getWidth();
		while(x < trackStartX + sliderPos) {
			canvas.drawImage(tiles[ZOOM_F], x, trackY);
			x += tileStep;
		}
		
		// At level 0 the track is full, so one more filled tile and the filled right cap close it;
		// otherwise an edge tile is followed by empty tiles up to the track end and then the empty
		// right cap.
		if(zoomLevel == 0) {
			canvas.drawImage(tiles[ZOOM_F], x, trackY);
			x += tileStep;
			canvas.drawImage(tiles[ZOOM_F_RIGHT], x, trackY);
		} else {
			canvas.drawImage(tiles[ZOOM_F_EDGE], x, trackY);
			x += tiles[ZOOM_F_EDGE].getWidth();
			
			while(x < trackStartX + trackLength + tiles[ZOOM_F_EDGE].getWidth()) {
				canvas.drawImage(tiles[ZOOM_E], x, trackY);
				x += tileStep;
			}
			canvas.drawImage(tiles[ZOOM_E_RIGHT], x, trackY);
		}
		
		// Zoom in
		if(zoomAnimator != null && zoomingIn) {
			canvas.drawImage(tiles[ZOOM_IN_SEL], trackEndX, iconOffsetY + trackY);
		} else {
			canvas.drawImage(tiles[ZOOM_IN], trackEndX, iconOffsetY + trackY);
		}
		
		// Ruler bars
		int w = Display2.getInstance().getWidth() - 6 - 2 - 2;
		// The ruler width, which is the display width minus 10, is rounded down to whole ticks:
		// width 240 with tickSpacing 40 gives 230, then 5 ticks, so w is 200.
		int count = w / tickSpacing;
		w = count * tickSpacing;
		
		int startx = (Display2.getInstance().getWidth() - w - 2 - 2) >> 1;
		int x1 = startx;
		int y1 = barY;
		
		canvas.setFont(smallFont);
		
		canvas.setColor(fgColor);
		canvas.drawString(scaleLabel, x1 + 1 + 1, barY);
		y1 += smallFont.getHeight() + 2;
		
		canvas.setColor(bgColor);
		canvas.drawRect(x1, y1, w + 2 + 2 - 1, 5);
		x1++;
		y1++;
		
		canvas.setColor(fgColor);
		canvas.drawRect(x1, y1, w + 2 - 1, 3);
		x1++;
		y1++;
		
		boolean flip = false;
		while(x1 < w) {
			if(flip) {
				canvas.setColor(fgColor);
			} else {
				canvas.setColor(bgColor);
			}
			flip = !flip;
			canvas.fillRect(x1, y1, tickSpacing, 2);
			x1 += tickSpacing;
		}
	}
	
	public final void open() {
		zoomLabelText = null;
		// Images and derived sizes are loaded only when tiles is null, which happens on the first
		// open or after reset.
		if(tiles == null) {
			// Load the resources,
			tiles = new BaseImage[tilePaths.length];
			
			for(int i = 0; i < tiles.length; ++i) {
				tiles[i] = ImageLoader.loadImage(tilePaths[i], false);
			}
			
			barSize = tiles[ZOOM_E].getHeight() + 14;
			labelHeight = mediumFont.getHeight() + 7;
		    int height = barSize + labelHeight;
		    barImage = SkinRenderer.createGradient(Display2.getInstance().getWidth(), height, bgColor, height, height << 2, 0);
			
			tileStep = tiles[ZOOM_F].getWidth();
		    edgePadding = 7;
		    iconOffsetY = (tiles[ZOOM_F].getHeight() - tiles[ZOOM_OUT].getHeight()) / 2;
		    trackStartX = edgePadding + tiles[ZOOM_OUT].getWidth() + edgePadding;
		    trackEndX = Display2.getInstance().getWidth() - edgePadding - tiles[ZOOM_IN].getWidth();
		    trackLength = trackEndX - edgePadding - trackStartX - (tiles[ZOOM_F_LEFT].getWidth() << 1) - tiles[ZOOM_F_EDGE].getWidth();
		}
		
		open = true;
		
		zoomLevel = mapView.zoomShift;
		
		// The slider length is proportional to 17 minus the level, then rounded down to whole
		// tiles: trackLength 170 with tileStep 10 gives 170 at level 0, 90 at level 8 and 10 at
		// level 16.
		sliderPos = trackLength * (17 - zoomLevel) / 17;
		sliderPos = sliderPos / tileStep;
		sliderPos = sliderPos * tileStep;
		
		updateLabel();
		
		ScreenManager.getCurrentScreen().addEffect(this);
		
		// Slides from -barSize to 0 over 200 ms; slideY is set now so paint has a start value
		// before animate runs.
		slideAnimator = Animation.create(-barSize, 0, 200);
		slideAnimator.start();
		slideY = slideAnimator.getValue();
		
		MapCanvas.onStopped();
	}
	
	public final int getBarSize() {
		return barSize;
	}
	
	public final void close() {
		if(fadeInAnim != null) TimerThread.cancel(fadeInAnim);
		if(fadeOutAnim != null) TimerThread.cancel(fadeOutAnim);
		
		ScreenManager.getCurrentScreen().addEffect(this);
		
		int startPos = 0;
		int dur = 200;
		if(slideAnimator != null) {
			startPos = slideAnimator.getValue();
			// The duration scales with the distance left to travel: barSize 40 and a current
			// offset of -10 give 30 * 200 / 40 = 150 ms.
			dur = (startPos + barSize) * 200 / barSize;
		}
		
		slideAnimator = Animation.create(startPos, -barSize, dur);
		slideAnimator.start();
		closePending = true;
		
		// The level is applied to the map right away, because the 1000 ms timer was cancelled
		// above.
		mapView.changeZoom(zoomLevel);
		ScreenManager.getCurrentScreen().getBodyPanel().repaint();
	}
	
	public final void zoomStep(boolean zoomIn) {
		boolean changed = false;
		
		if (zoomIn) {
			// Lower levels zoom in; the level stays within 0 to 16, and a step past either end
			// does nothing.
			if(zoomLevel > 0) {
				zoomLevel--;
				changed = true;
			}
		} else {
			if(zoomLevel < 16) {
				zoomLevel++;
				changed = true;
			}
		}
		
		if(changed) {
			mapView.setAnimating(zoomIn);
			
			int newSliderPos = trackLength * (17 - zoomLevel) / 17;
			newSliderPos = newSliderPos / tileStep;
			newSliderPos = newSliderPos * tileStep;
			zoomAnimator = Animation.create(sliderPos, newSliderPos, 100);
			zoomAnimator.start();
			if(zoomIn) {
				zoomingIn = true;
			} else {
				zoomingIn = false;
			}
			
			ScreenManager.getCurrentScreen().addEffect(this);
			
			updateLabel();
			
			// Both timers restart on every step, so the bar closes 3000 ms after the last step and
			// the level reaches the map 1000 ms after it.
			TimerThread.cancel(fadeInAnim);
			fadeInAnim = TimerThread.restart(fadeInAnim, this, 3000);
			if(fadeOutAnim != null) TimerThread.cancel(fadeOutAnim);
			fadeOutAnim = TimerThread.restart(fadeOutAnim, this, 1000);
			
			// A step during slide-out reverses it: an offset of -30 with barSize 40 gives -30 *
			// 200 / -40 = 150 ms back to 0.
			if(closePending) {
				int startPos = slideAnimator.getValue();
				int dur = slideAnimator.getValue() * 200 / -barSize;
				slideAnimator = Animation.create(startPos, 0, dur);
				slideAnimator.start();
				closePending = false;
			}

			ScreenManager.getCurrentScreen().refresh();
		}
	}
	
	public final boolean isOpen() {
		return open;
	}
	
	/**
	* Recomputes the scale label and the spacing of the ruler ticks.
	*/
	public final void updateLabel() {
		Place selection = mapView.pickPoint(true);
		selection.unpackLocation();
		// This is the scale for 30 pixels at this level and latitude, multiplied by 10000 before
		// the division by distanceScale.
		long metersPerPixel = (RouteGuide.scaleToMeters(selection.latitude, zoomLevel) * 30L) * 10000L;
		
		// Adding half of distanceScale rounds to the nearest unit instead of down; a result of
		// zero is raised to 1.
		long distance = (metersPerPixel + (distanceScale >> 1)) / distanceScale;
		if (distance <= 0) {
			distance = 1;
		}
		
		char[] unit;
		int mod = 30;
		if (distance < largeUnitLength) {
			unit = StringPool.getString(smallUnitLabelId).toCharArray();
			
		} else {
			unit = StringPool.getString(largeUnitLabelId).toCharArray();
			
			// In the large unit the ruler covers only the whole-unit part, so its 30-pixel length
			// shrinks in proportion: 1234 with largeUnitLength 1000 gives mod 30 * 1000 / 1234 =
			// 24 and distance 1.
			int real = (int)(distance - (distance % largeUnitLength));
			
			if (real > 0) {
				mod = (int)(mod * (long)real / distance);
			}
			distance = distance / largeUnitLength;
			if (distance <= 0) {
				distance = 1;
			}
		}
		
		boolean found = false;
		
		int modIndex = 1;
		int bigger = 1;
		// snap the distance to the nearest 1/2/5 step
		while(!found) {
			// Within each power of ten, tries the ranges (0,1], (1,2] and (2,5] times bigger; a
			// value of 5 to 9 times bigger matches none of them, so the search moves to the next
			// power.
			if (distance >= (bigger * 10)) {
				bigger *= 10;
			} else {
				int floor = scaleSteps[modIndex - 1] * bigger;
				int ceiling = scaleSteps[modIndex] * bigger;
				
				if (distance <= ceiling && distance > floor) {
					int zone = (ceiling - floor);
					zone /= 2;
					// Snaps to the nearer bound, with ties going up, and stretches tickSpacing to
					// match: 37 falls in (20,50] and is not below 35, so distance becomes 50 and
					// tickSpacing becomes 30 * 50 / 37 = 40.
					if (distance < (floor + zone)) {
						tickSpacing = (int)(mod * (long)floor / distance);
						distance = floor;
						
					} else {
						tickSpacing = (int)(mod * (long)ceiling / distance);
						distance = ceiling;
					}
					
					found = true;
				}
				
				modIndex++;
				if(modIndex == scaleSteps.length) {
					modIndex = 1;
					bigger *= 10;
				}
			}
		}
		
		String scale = String.valueOf(distance) + ' ' + String.valueOf(unit);
		if (ResourceConfig.getInstance().getBidiReorderer() != null) {
			scaleLabel = BidiReorderer.reorder(scale);
		} else {
			scaleLabel = scale;
		}
	}
	
	public final boolean onTimer(int token) {
		if(fadeInAnim != null && token == fadeInAnim.id) {
			close();
		} else if(fadeOutAnim != null && token == fadeOutAnim.id) {
			mapView.changeZoom(zoomLevel);
		}
		
		return false;
	}
	
	public final boolean animate() {
		Animation sa;
		
		if ((sa = zoomAnimator) != null) {
			boolean finished = sa.isFinished();
			Component component = ScreenManager.getCurrentScreen().getBodyPanel();
			component.repaint();
			sliderPos = zoomAnimator.getValue();
			if(finished) {
				zoomAnimator = null;
				if(slideAnimator == null) ScreenManager.getCurrentScreen().removeEffect(this);
			}
		}
		if ((sa = slideAnimator) != null) {
			boolean finished = sa.isFinished();
			Component component = ScreenManager.getCurrentScreen().getBodyPanel();
			component.repaint();
			
			
			slideY = slideAnimator.getValue();
			// Margin 0 follows the visible bar height, from 0 to barSize; margin 2 scales
			// barHeight with the slide, so slideY of -barSize/2 gives barHeight/2.
			ScreenManager.getCurrentScreen().setBannerMargin(0, slideY + barSize);
			ScreenManager.getCurrentScreen().setBannerMargin(2, barHeight + (slideY * barHeight / barSize));
			if(finished) {
				slideAnimator = null;
				if(zoomAnimator == null) ScreenManager.getCurrentScreen().removeEffect(this);
				// A finished slide-in arms the 3000 ms close timer; a finished slide-out marks the
				// bar closed and tells the map its view changed.
				if(!closePending) {
					fadeInAnim = TimerThread.restart(fadeInAnim, this, 3000);
				} else {
					open = false;
					closePending = false;
					mapView.onViewChanged();
				}
			}
		}
		
		return false;
	}
	
	public final void reset() {
		ScreenManager.getCurrentScreen().removeEffect(this);
		slideAnimator = null;
		zoomAnimator = null;
		if(fadeInAnim != null) TimerThread.cancel(fadeInAnim);
		if(fadeOutAnim != null) TimerThread.cancel(fadeOutAnim);
		open = false;
		slideY = -barSize;
		closePending = false;
		ScreenManager.getCurrentScreen().setBannerMargin(0, 0);
		ScreenManager.getCurrentScreen().setBannerMargin(2, 0);
		
		// free up resources
		tiles = null;
		// Dropping the images makes the next open reload them and recompute the sizes.
		barImage = null;
	}
	
	public final void setActive(boolean autoZoom) {
		this.autoZoom = autoZoom;
	}
	
	public final boolean isActive() {
		return autoZoom;
	}
}
