package inca.positioning;

/**
 *	<p>
 *	This class holds the alternatives that have been identified so far for the route,
 *	together with the time at which they expire.
 *	</p>
 */
public final class TrafficAlternatives implements app.core2.KeyFilter {
	private static int	       counter	          = 0;
	/**
	 *	The number of alternatives that have been identified
	 */
	public int	               alternativeCount	  = 0;
	/**
	 *	The identified alternatives
	 */
	public Segment[]	       alternatives		  = null;

	/**
	 *	Time in milliseconds at which the alternatives expire, -1 if not scheduled
	 */
	private long	           expiresAt			  = -1;
	/**
	 *	Route identifiers of the alternatives
	 */
	public int[]	           routeIds			  = null;
	/**
	 *	Set once the alternatives have expired
	 */
	public boolean	           expired			  = false;

	private app.core2.TimerToken	expiryTimer		  = new app.core2.TimerToken(0);

	/**
	 *	The maximum number of alternatives.
	 */
	public static int	       maxAlternatives	  = 2;

	public TrafficAlternatives(SessionController aManager) {
	}

	/**
	 *	Sets the expiry time to the given number of seconds from now and
	 *	schedules a timer that fires five seconds after it.
	 */
	public final void scheduleExpiry(int millis) {
		// The parameter holds seconds, e.g. 30 becomes 30000 ms; values above 2147483 overflow the
		// int product.
		millis *= 1000;
		expiresAt = java.lang.System.currentTimeMillis() + millis;
		// For zero or less the expiry time is still set, but no timer is scheduled, so expired is
		// never set from here.
		if (millis > 0) {
			// The timer fires five seconds after the expiry time, e.g. 35000 ms for 30 seconds.
			app.core2.TimerThread.schedule(expiryTimer, this, millis + 5 * 1000);
		}
	}

	public final long getExpiresAt() {
		return expiresAt;
	}

	/**
	 *	This call is received when the wait time until the alternative has elapsed.
	 */
	public final boolean onTimer(int subRequest) {
		java.lang.System.out.println("TrafficAlternatives.doAlaem: alternative expired");
		// Only set to true here, never cleared by this class.
		expired = true;
		return false;
	}
}
