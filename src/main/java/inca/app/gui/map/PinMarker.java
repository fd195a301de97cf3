package inca.app.gui.map;

import app.core.BaseImage;
import app.core.Canvas2;
import app.core.Component;
import app.core.config.ResourceConfig;
import app.core.anim.Animation;
import app.core.animation.Effect;
import app.screen.DialogContainer;
import inca.app.MainApp;
import inca.app.listener.TickListener;
import app.place.Place;
import app.map.util.GeoMath;
import app.map.util.ImageLoader;
import app.map.util.RouteGuide;
import app.map.util.StringPool;

/**
 * Map pin effect. It plays a drop animation from a horizontal sprite strip while visible, and
 * otherwise draws the place's static icon.
 */
public class PinMarker implements Effect {

	/** The animator that controls the pin animation. */
	private Animation animator = null;
	/** Duration of the pin drop animation. */
	private int animDuration;
	/** Number of frames in the pin animation sprite. */
	private int frameCount;
	/** Vertical offset for the pin positioning. */
	private int offsetY;
	/** The sprite image containing all animation frames. */
	private BaseImage sprite = null;
	/** Static icon shown when pin is not animating. */
	private BaseImage icon = null;
	/** Current animation frame index. */
	private int frame = 0;
	/** The packed location where the pin should be displayed. */
	private long startTime;
	/** Width of each animation frame. */
	private int frameWidth = 0;
	/** Height of each animation frame. */
	private int frameHeight = 0;
	/** Whether the pin is currently visible. */
	private boolean visible = false;
	/** Listener to notify when animation completes. */
	private TickListener listener = null;
	/** Reference to the parent component for scheduling. */
	private Component map = null;
	/** Reference to the map view for coordinate conversion. */
	private MapCanvas view = null;
	
	public PinMarker() {
		
	}

	public PinMarker(Place place, MapCanvas view) {
		startTime = Long.MIN_VALUE;
		// A received place comes with its latitude and longitude only.
		place.packLocation();
		startTime = place.packedLocation;
		this.view = view;
		icon = place.getIcon((byte) 2);
		ResourceConfig resourceConfig = ResourceConfig.getInstance();
		
		animDuration = resourceConfig.getInt("pin.animDuration");
		frameCount = resourceConfig.getInt("pin.frameCount");
		offsetY = resourceConfig.getInt("pin.offsetY");
		
		sprite = ImageLoader.loadImage("/i/map/pins/pin_sprite.png", true);
		
		// The sprite holds frameCount frames side by side, e.g. 240 px wide with 8 frames gives 30
		// px frames. A frameCount of zero would divide by zero.
		frameWidth = sprite.getWidth() / frameCount;
		frameHeight = sprite.getHeight();
	}
	
	public final void paint(Canvas2 canvas) {
		// The packed position is converted to screen coordinates on every draw, so the pin follows
		// pans and zoom changes.
		long location = GeoMath.unoffsetPacked(
				GeoMath.unpackX(startTime), 
				GeoMath.unpackY(startTime), 
				view.zoomShift, 
				view.centerPoint);
		// Centres the pin horizontally on the point and rests its bottom on the point, shifted by
		// offsetY.
		int x = GeoMath.unpackX(location) - (frameWidth >> 1);
	    int y = GeoMath.unpackY(location) - frameHeight + offsetY;
		
	    if(visible == true) {
	    	int origClipX = canvas.getClipX();
	    	int origClipY = canvas.getClipY();
	    	int origClipWidth = canvas.getClipWidth();
	    	int origClipHeight = canvas.getClipHeight();
			// Clip to one frame, then shift the whole strip left by frame widths so only the
			// current frame shows. The caller's clip is restored so later drawing is not cut.
			canvas.clipRect(x, y, frameWidth, frameHeight);
			canvas.drawImage(sprite, x - this.frame * frameWidth, y);
			canvas.setClip(origClipX, origClipY, origClipWidth, origClipHeight);
	    } else {
	    	if(icon != null) {
	    		canvas.drawImage(icon, x, y);
	    	}
	    }
	}

	/**
	 * Show the pin marker; trigger the pin to drop.
	 */
	public final void show(TickListener listener, Component map) {
		this.listener = listener;
		this.map = map;
		
		this.visible = true;
		animator = Animation.create(0, frameCount - 1, animDuration);
		animator.start();
		if(this.map != null) {
			this.map.getScheduler().addEffect(this);
		}
	}

	public final boolean animate() {
		if(this.animator != null) {
			// finished is sampled before the value is read, so the frame is still updated on the
			// tick that ends the animation.
			boolean finished = this.animator.isFinished();
			this.frame = this.animator.getValue();
			
			if (finished == true) {
				if(map != null) {
					// Removing itself from the scheduler stops further update calls. Hiding
					// switches drawing back to the static icon.
					map.getScheduler().removeEffect(this);
				}
				this.visible = false;
				
				if(listener != null) {
					listener.tick();
				}
			}
			if(map != null) {
				map.getScheduler().repaint();
			}
		}
	    
	    return false;
	}
	
	/**
	 * Starts navigation to the saved place and returns true only if it started. On failure the
	 * selection and navigation type are put back and the error is shown.
	 */
	public static boolean handleKey(MainApp app) {
		boolean retval = false;
		
		if(app.hasRoute() == true) {
        	// Saved before clearSelection so both can be restored if startNavigating returns an
        	// error.
        	Place pin = app.locationRepository.origin;
        	byte navType = app.navigationType;
    		app.locationRepository.setOrigin(null);
    		// Types 13, 14 and 15 become 12, 10 and 11. Other types are left as they are.
    		switch(app.navigationType) {
    			case 13: {
    				app.navigationType = 12;
    				break;
    			}
    			case 14: {
    				app.navigationType = 10;
    				break;
    			}
    			case 15: {
    				app.navigationType = 11;
    				break;
    			}
    		}
    		
    		String err = app.startNavigating();
    		if(err == null) {
    			retval = true;
	        } else {
	        	app.locationRepository.setOrigin(pin);
	            app.navigationType = navType;
	            DialogContainer.createSimple(err, false);
	        }
        } else {
        	DialogContainer.createSimple(StringPool.getString(184), false);
        }
		
		return retval;
	}
	
	/**
	 * Snaps latlon onto the current route. The results are reset to 0, 0 and -1 first and keep
	 * those values unless the route type is 1 or 4.
	 */
	public static void locate(MainApp app, int zoomShift, int[] latlon) {
		app.startupStep = 0;
		app.routeStep = 0;
		app.routeIndex = -1;
		
		if(app.navigationEngine.sendBuffer.kind == 1 || 
				app.navigationEngine.sendBuffer.kind == 4) {
            int center = app.navigationEngine.sendBuffer.fixLatitude;
            int segmentStart = app.navigationEngine.sendBuffer.count;
        	int offset = app.navigationEngine.sendBuffer.cellId;
            
            // The search radius is 30 times scaleToMeters for the route centre, computed in long
            // before narrowing to int.
            int cm_radius = (int)(30L * RouteGuide.scaleToMeters(center, zoomShift));
            int[] segment = app.navigationEngine.primarySample.guide.advanceAlongPath(segmentStart, offset, cm_radius);
            
            long locatedPoint = app.navigationEngine.primarySample.guide.getPointKey(segment[0], segment[1], latlon);

            app.startupStep = GeoMath.unpackX(locatedPoint);
            app.routeStep = GeoMath.unpackY(locatedPoint);
            app.routeIndex = segment[2];
        }
	}
}
