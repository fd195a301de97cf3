package inca.app.clientapi;

import app.core2.KeyFilter;
import app.core2.TimerThread;
import app.core2.TimerToken;

import inca.app.MainApp;
import inca.app.settings.AppSettings;

/**
 * Schedules a timer that suspends the GPS receiver when the navigation engine is not ready.
 */
public final class LinkGuard implements KeyFilter {
	private MainApp mainApp;
	private TimerToken token = null;
	
	public LinkGuard(MainApp mainApp) {
		this.mainApp = mainApp;
	}
	
	/**
	 * start cancels any pending timeout rather than arming one; only stop schedules the timer.
	 */
	public final void start() {
		release();
	}
	
	public final void stop() {
		acquire();
	}
	
	/**
	 * Does nothing unless a timeout is pending, so the receiver is stopped only when start follows
	 * a stop.
	 */
	private synchronized void release() {
		if (token != null) { // cancel the pending timer
			TimerThread.cancel(token);
			token = null;
			if ((mainApp != null) && (mainApp.gpsReceiver != null)) {
				mainApp.gpsReceiver.requestStop();
				if (mainApp.navigationStarted) {
					MainApp.clearPending();
				}
			}
		}
	}

	private synchronized void acquire() { // start timeout
		// A repeated stop while a timeout is pending keeps the first deadline.
		if (token == null) {
			token = new TimerToken(0);
			TimerThread.schedule(token, this, AppSettings.timeoutMillis);
		}
	}

	public final boolean onTimer(int millisTimeout) {
		if ((mainApp != null) && (mainApp.navigationStarted) && (mainApp.gpsReceiver != null) && (!mainApp.navigationEngine.isConnected())) {
			// engine not ready: suspend the receiver and stop the timer
			mainApp.gpsReceiver.pause();
			return false;
		}
		return true;
	}
}
