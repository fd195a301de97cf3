/*
 * Speed-limit alert that adds a sign component to the base text notification; the limit may change
 * before or after the layout is built.
 */
package inca.app.nav;

import app.core.Component;
import app.core.config.ResourceConfig;
import app.traffic.Marker;
import app.map.util.ImageLoader;
import app.map.util.StringPool;
import inca.app.MainApp;

public final class SpeedLimitNotification extends NavNotification {
	// current speed value measured
	public int speed = -1;
	
	// speed limit value stored for later use (when the speed limit sign is constructed)
	private int speedLimit = -1;
	
	private MainApp navigation;
	private SpeedLimitSign sign;
	
	public SpeedLimitNotification(Marker marker, MainApp navigation) {
		super("ID_NAV_SPEED_CAMERA", 0, ImageLoader.loadImage("/i/nav/alert/alertnotify_speedlimit.png", false), StringPool.getString(235), null, true);
		this.navigation = navigation;

		// set default timings
		int duration = ResourceConfig.getInstance().getInt("DownNtfy.animDuration");
		setDurations(duration, 0, ResourceConfig.getInstance().getInt("UpNtfy.animDuration"));
		
		// The marker's next field is taken as the limit and its start field as the measured speed.
		setSpeedLimit(marker.next);
		this.speed = marker.start;
	}
	
	public final void setSpeedLimit(int speedLimit) {
		this.speedLimit = speedLimit;
		// Before createContainer runs there is no sign, so the value is only stored and picked up
		// when the sign is built.
		if (sign != null) {
			sign.updateIcon();
		}
	}
	
	public final Component createContainer() {
		super.createContainer();
		sign = new SpeedLimitSign(this);
		sign.updateIcon();
		notification.addConstrained("West", sign);
		return notification;
	}
	
	/**
	 * These static accessors let SpeedLimitSign read the private limit and app instance.
	 */
	static int getSpeedLimit(SpeedLimitNotification alert) {
		return alert.speedLimit;
	}
	
	static MainApp getNavigation(SpeedLimitNotification alert) {
		return alert.navigation;
	}
}
