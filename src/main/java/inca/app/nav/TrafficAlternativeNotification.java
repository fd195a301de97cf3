package inca.app.nav;

import app.core.BaseImage;
import app.core.config.ResourceConfig;
import app.screen.NotificationQueue;
import app.core2.KeyFilter;
import app.core2.TimerToken;
import app.core2.TimerThread;
import app.map.util.ImageLoader;
import app.map.util.StringPool;
import inca.app.MainApp;
import inca.app.gui.screens.navigation.RouteAlternativesScreen;
import inca.positioning.Segment;
import inca.positioning.TrafficAlternatives;

/**
 * Steps through states: 0 offers an alternative route, 1 warns, 2 switches to the first
 * alternative, 3 removes the notification and opens the alternatives screen.
 */
public final class TrafficAlternativeNotification 
	extends NavNotification 
	implements KeyFilter {
	// navigation instance
	private MainApp navigation;
	
	// alternative list
	private TrafficAlternatives alternatives;
	
	// timer tokens; their ids come back in onTimer
	private TimerToken timer = new TimerToken(1);
	private TimerToken alertTimer = new TimerToken(2);
	
	// flag that makes the sound play only once
	private boolean alerted = false;
	
	// the current status of the notification
	private int state;
	
	public TrafficAlternativeNotification(MainApp navigation, TrafficAlternatives alternatives) {
		super("ID_NAV_TRAFFIC_ALTERNATIVE", 0, null, null, null, false);
		this.navigation = navigation;
		this.alternatives = alternatives;
		setStatus(90);
		
		// set default timings from config
		int duration = ResourceConfig.getInstance().getInt("DownNtfy.animDuration");
		setDurations(duration, 0, ResourceConfig.getInstance().getInt("UpNtfy.animDuration"));
		
		// do further initializations
		setState(0);
	}
	
	private void setState(int state) {
		this.state = state;
		// initializations common for all states
		if (this.state == 0) {
			// Milliseconds until the alternatives expire. This fits the int cast only while that
			// span stays under about 24 days.
			int time = (int)(alternatives.getExpiresAt() - System.currentTimeMillis());
			TimerThread.schedule(timer, this, time);
		} else if (this.state == 1) {
			// warning time
			TimerThread.cancel(timer);
			// The warning lasts 8 seconds on alertTimer.
			TimerThread.schedule(alertTimer, this, 8000);
			
			navigation.playSound(1);
		} else if (this.state == 2) {
			// Timer is rescheduled for 2.5 seconds after the route switch.
			TimerThread.schedule(timer, this, 2500);
			
			// switch to the first alternative
			Segment target = alternatives.alternatives[0];
			target.file.position = 19;
			navigation.navigationEngine.enqueue(target.kind, target.file, false, true);
		} else if (this.state == 3) {
			// discard warning state timer
			TimerThread.cancel(alertTimer);
			
			// dismiss notification
			NotificationQueue.getInstance().remove(this, true);
			
			// open alternative selection
			RouteAlternativesScreen screen = (RouteAlternativesScreen)navigation.createScreen(142);
			screen.setTooltip(alternatives);
		}
		
		// state specific initializations
		switch (this.state) {
		case 0:
			// notification
			setText(StringPool.getString(225), StringPool.getString(226));
			setIcon(ImageLoader.loadImage("/i/traffic/traffic_low.png"));
			break;
		case 1:
			// notification
			setText(StringPool.getString(227), StringPool.getString(228));
			setIcon((BaseImage)null);
			break;
		case 2:
			// notification
			setText(StringPool.getString(227), null);
			setIcon((BaseImage)null);
			break;
		case 3:
			break;
		}
	}

	/**
	 * Action 48 moves state 0 to 1, or state 1 to 3, and then returns true. Any other action or
	 * state returns false.
	 */
	public final boolean isAllowed(int action) {
		boolean stopped = false;
		if (action == 48) {
			// check current state to determine action
			if (state == 0) {
				// warn the user
				setState(1);
				stopped = true;
			} else if (state == 1) {
				// stop, show route selection
				setState(3);
				stopped = true;
			}
		}
		
		return stopped;
	}
	
	/**
	 * Argument 1 removes the notification and 2 enters state 2; every call returns false.
	 */
	public final boolean onTimer(int tries) {
		boolean dismissed = false;
		// react when alert notification should be removed
		if (tries == 1) {
			// remove alert notification
			NotificationQueue.getInstance().remove(this, false);
			dismissed = false;
		} 
		else if (tries == 2) {
			// start route stopping
			setState(2);
			dismissed = false;
		}
		return dismissed;
	}
	
	public final void onStep(int frame) {
		super.onStep(frame);
		super.onStep(frame);
		// play the sound once on the first step while started
		if(!alerted && state == 0 && frame == 0) {
			alerted = true;
			navigation.playSound(0);
		}
	}
}
