/*
 * Simulates a position source that moves along a route held by a Session, at a speed limited on
 * each update. Every call to getSatellites or compareFix runs doTick, which updates the shared fix
 * in state at most every 100 ms. start2 must run first to mark the tracker active and place it on
 * the route via locate. After that, each tick walks forward across route entries that saveState
 * loads into position and probe. setTarget then projects the reached offset through RouteGuide to
 * fill state and to advance lastTime and updateCount.
 */
package app.gps;

import app.data.FixSource;
import app.data.PositionFix;
import app.map.util.GeoMath;
import app.map.util.RouteGuide;
import app.traffic.Route;
import app.traffic.Session;
import app.traffic.TimingState;

/**
 * RouteTracker это FixSource, который вычисляет свое местоположение основываясь 
 * на предварительно установленном маршруте и на рассчитанной скорости.
 */
public final class RouteTracker implements FixSource, Runnable {
	/**
	 * Caps the change in speed per second in clampSpeed: a 400 ms tick gives maxDelta = 400 * 5 /
	 * 1000 = 2.
	 */
	private static final int SPEED_ACCELERATION = 5;
	/**
	 * Public, static and mutable, so one value is shared by all instances; clampSpeed scales the
	 * desired speed by this percentage, so 10 becomes 20 at 200.
	 */
	public static int scaleFactor = 200;
	private Session route;
	private RouteGuide projection;
	/**
	 * Set only by start2; stop does not clear it, so a stopped tracker keeps ticking through
	 * markIdle.
	 */
	private boolean active = false;
	private boolean started = false;
	private boolean locked = false;
	/**
	 * Incremented by every setTarget, markIdle and setStatus, and returned by both public tick
	 * methods; an inactive tick resets it to 0.
	 */
	private int updateCount = 0;
	/**
	 * Starts at -1, so the first update adds now + 1 to speedAccuracy.
	 */
	private long lastTime = -1L;
	private int currentIndex = 0;
	/**
	 * Distance per second: a tick covers elapsed * currentSpeed / 1000, for example 500 ms at 40
	 * gives 20.
	 */
	private int currentSpeed = -1;
	/**
	 * Set by setTarget to position.speed - offset; doTick seeds the walk's first segment end with
	 * it.
	 */
	private int baseDistance = -1;
	/**
	 * True after setTarget reached the end of an entry; later ticks then only call markIdle.
	 */
	private boolean snapped = false;
	private PositionFix state = new PositionFix();
	/**
	 * position and probe are scratch buffers that saveState overwrites; probe always holds the
	 * entry after position.
	 */
	private TimingState position = new TimingState();
	private TimingState probe = new TimingState();
	private Route points = new Route();

	public final int getSatellites() {
		return this.doTick( null );
	}
	
	public void run() {}

	public final int compareFix( PositionFix out ) {
		return this.doTick( out );
	}
	
	/**
	 * Rate-limits to 100 ms; calls in between skip the update and only copy the last state out.
	 */
	private int doTick( PositionFix target ) {
		long now = 0;
		
		if ( ( now = System.currentTimeMillis() ) - this.lastTime >= 100L )
			if ( !this.active )
			{
				this.state.fixAge = 5;
				this.updateCount = 0;
			}
			else if ( !this.started )
				this.markIdle( now );
			else if ( !this.locked )
				this.locate( now );
			else if ( this.snapped )
				this.markIdle( now );
			else
				{
					int index = this.currentIndex;
					int previousIndex = 0;
		
					// Reloads the current entry; a load failure ends in status 6.
					if ( this.route.saveState( index, this.position ) == 1 )
					{
						int elapsed = (int)( now - this.lastTime );
						int distance = elapsed * this.currentSpeed / 1000;
						int elapsedProbe = 0;
						int lastDistance = 0;
						int peakSpeed = -1;
						int lastIndex = 0;
						int segmentEnd = this.baseDistance;
		
						lastIndex = this.position.mode;
						// position.mode names the next entry, loaded into probe for the walk.
						int segment = this.route.saveState( lastIndex, this.probe );
		
						// walk forward over the segments covered since the last update
						while ( segment == 1 && elapsedProbe + lastDistance <= distance && !this.route.hasEntry( index ) )
						{
							elapsedProbe += lastDistance;
							int diff = this.position.speed - this.probe.speed;
							int time = this.position.delayLimit - this.probe.delayLimit;
		
							if ( time <= 0 )
								time = 1;
		
							// time is forced to at least 1 so the division cannot fail; peakSpeed
							// keeps the largest rate seen over the walked entries.
							int velocity = diff / time;
		
							if ( velocity > peakSpeed )
								peakSpeed = velocity;
		
							lastDistance = segmentEnd - this.probe.speed;
							previousIndex = index;
							index = lastIndex;
							// Shifts the window forward: the probe entry becomes position and the
							// entry after it is loaded next.
							this.probe.copyTo( this.position );
							lastIndex = this.position.mode;
							segment = this.route.saveState( lastIndex, this.probe );
							segmentEnd = this.position.speed;
						}
		
						// The distance ends inside the last walked segment, so the fix lands
						// mid-segment at the clamped peak speed.
						if ( elapsedProbe + lastDistance > distance )
						{
							int velocity = this.clampSpeed( peakSpeed, elapsed );
		
							if ( previousIndex == this.currentIndex )
							{
								// position has already moved on during the walk, so the current
								// entry is reloaded before measuring the offset from baseDistance.
								if ( ( segment = this.route.saveState( previousIndex, this.position ) ) == 1 )
									this.setTarget( velocity, previousIndex, distance + this.position.speed - this.baseDistance, now, false );
								else
									this.setStatus( now, 6 );
							}
							else
								this.setTarget( velocity, previousIndex, distance - elapsedProbe, now, false );
						}
						else
						{
							elapsedProbe += lastDistance;
		
							// The walk stopped at an entry that hasEntry reports; if the whole
							// remainder fits, the fix goes to its end (offset position.speed),
							// decelerating with onRoute true.
							if ( this.route.hasEntry( index ) )
							{
								lastDistance = this.position.speed;
								int time = this.position.delayLimit;
		
								if ( time <= 0 )
									time = 1;
		
								int velocity = lastDistance / time;
		
								if ( velocity > peakSpeed )
									peakSpeed = velocity;
		
								if ( index == this.currentIndex )
								{
									if ( elapsedProbe + this.baseDistance <= distance )
										this.setTarget( this.clampSpeed( 0, elapsed ), index, lastDistance, now, true );
									else
										this.setTarget( this.clampSpeed( peakSpeed, elapsed ), index, distance + this.position.speed - this.baseDistance, now, false );
								}
								else if ( elapsedProbe + lastDistance <= distance )
									this.setTarget( this.clampSpeed( 0, elapsed ), index, lastDistance, now, true );
								else
									this.setTarget( this.clampSpeed( peakSpeed, elapsed ), index, distance - elapsedProbe, now, false );
							}
							else
								this.setStatus( now, 6 );
						}
					}
					else
						this.setStatus( now, 6 );
				}
		
		if ( target != null )
		{
			// Only a value of 1 carries a full fix; any other value copies just fixAge and leaves
			// the target's other fields as they were.
			if ( this.state.fixAge != 1 )
				target.fixAge = this.state.fixAge;
			else
				target.copyFrom( this.state );
		}
		
		return this.updateCount;
	}

	/**
	 * Needs a nonzero route index and a non-negative offset. Otherwise it reports status 6 and
	 * returns false.
	 */
	public final boolean start2()
	{
		this.started = false;
		this.locked = false;

		int startIndex = this.route.getIndex();
		int startOffset = this.route.getOffset();

		if ( startIndex != 0 && startOffset >= 0 )
		{
			this.active = true;
			this.started = true;
			this.locate( System.currentTimeMillis() );
		}

		if ( !this.started )
			this.setStatus( System.currentTimeMillis(), 6 );

		return this.started;
	}

	/**
	 * Leaves active set, so later ticks report an idle fix rather than status 5.
	 */
	public final void stop()
	{
		this.started = false;
		this.locked = false;
	}

	public final void setMode( int reserved )
	{
	}

	public final void start()
	{
	}

	public final void reset()
	{
	}

	public final int getStatus()
	{
		return 1;
	}

	/**
	 * Places the fix at the route's current index and offset with speed 0; locked is set only when
	 * that produced fixAge 1.
	 */
	private void locate( long timestamp )
	{
		this.locked = false;

		int entryIndex = this.route.getIndex();
		int persistResult = this.route.saveState( entryIndex, this.position );

		if ( persistResult == 1 )
		{
			this.setTarget( 0, entryIndex, this.route.getOffset(), timestamp, false );

			if ( this.state.fixAge == 1 )
				this.locked = true;
		}

		if ( !this.locked )
			this.setStatus( System.currentTimeMillis(), 6 );
	}

	/**
	 * Each failing step records a status and sets result, but the later steps still run; state is
	 * updated only when every step succeeded.
	 */
	private void setTarget( int speed, int tileIndex, int offset, long timestamp, boolean onRoute )
	{
		int result = 0;
		int currentPos = this.route.saveState( tileIndex, this.position );

		if ( currentPos != 1 )
		{
			this.setStatus( timestamp, 6 );
			result = 1;
		}

		currentPos = this.route.attachRoute( tileIndex, this.points );

		if ( currentPos != 1 )
		{
			this.setStatus( timestamp, 6 );
			result = 1;
		}

		int walkLast = -1;

		try
		{
			walkLast = GeoMath.walkSegments( this.points.ids, this.points.offsets, this.points.pos, offset, tileIndex > 0 );
		}
		catch ( Exception ex )
		{
			this.setStatus( timestamp, 0 );
			result = 1;
		}

		// A positive tileIndex walks forward, so the heading runs from the point before walkLast
		// to walkLast; otherwise it runs from the point after.
		int firstPoint = tileIndex > 0 ? walkLast - 1 : walkLast + 1;
		int lastPoint = walkLast;

		// Out-of-range indices fall back to the last two points going forward, or the first two
		// going backward.
		if ( firstPoint < 0 || firstPoint >= this.points.pos || lastPoint < 0 || lastPoint >= this.points.pos )
		{
			firstPoint = tileIndex > 0 ? this.points.pos - 2 : 1;
			lastPoint = tileIndex > 0 ? this.points.pos - 1 : 0;
		}

		int startX = this.points.ids[ firstPoint ];
		int startY = this.points.offsets[ firstPoint ];
		int endX = this.points.ids[ lastPoint ];
		int endY = this.points.offsets[ lastPoint ];
		int[] projected = new int[2];
		int[] routePoint = null;

		try
		{
			routePoint = RouteGuide.pointAlongPath( this.points, tileIndex > 0, offset );
		}
		catch ( Exception ex )
		{
			this.setStatus( timestamp, 0 );
			result = 1;
		}

		if ( routePoint == null )
		{
			this.setStatus( timestamp, 0 );
			result = 1;
		}
		else
		{
			try
			{
				this.projection.snapToPathReversed( routePoint[ 0 ], routePoint[ 1 ], projected );
			}
			catch ( Exception ex )
			{
				this.setStatus( timestamp, 0 );
				result = 1;
			}
		}

		if ( result == 0 )
		{
			// speedAccuracy survives reset() and grows by the milliseconds since the last update;
			// the source stays 3, the demo drive.
			int carriedAccuracy = this.state.speedAccuracy;
			this.state.reset();
			this.state.source = 3;
			this.state.fixAge = 1;
			this.state.altitude = 9;
			// For example speed 33 stores fixQuality 330.
			this.state.fixQuality = speed * 10;
			this.currentSpeed = speed;
			this.currentIndex = tileIndex;
			this.baseDistance = this.position.speed - offset;
			this.state.heading = GeoMath.bearingBetween( startX, startY, endX, endY );
			this.state.latitude = projected[ 0 ];
			this.state.longitude = projected[ 1 ];
			this.snapped = onRoute;
			this.state.speedAccuracy = carriedAccuracy + (int)( timestamp - this.lastTime );
			this.state.timestamp = timestamp;
			this.lastTime = timestamp;
			++this.updateCount;
		}
	}

	/**
	 * Reports a fix with speed 0 at the last position and keeps the clock and counter moving.
	 */
	private void markIdle( long timestamp )
	{
		this.state.fixAge = 1;
		this.currentSpeed = 0;
		this.state.fixQuality = 0;
		this.state.speedAccuracy += (int)( timestamp - this.lastTime );
		this.state.timestamp = timestamp;
		this.lastTime = timestamp;
		++this.updateCount;
	}

	private void setStatus( long timestamp, int status )
	{
		// Only statuses 0 and 6 are stored; any other value is written as 0.
		switch ( status )
		{
			case 0:
				this.state.fixAge = 0;
				break;
			case 6:
				this.state.fixAge = 6;
				break;
			default:
				this.state.fixAge = 0;
		}

		this.state.speedAccuracy += (int)( timestamp - this.lastTime );
		this.state.timestamp = timestamp;
		this.lastTime = timestamp;
		++this.updateCount;
	}

	/**
	 * Example: currentSpeed 20 and elapsed 1000 give maxDelta 5. A desired 30 scales to 60 and is
	 * cut to 25. The result is then held within 3..330.
	 */
	private int clampSpeed( int desired, int elapsed )
	{
		int maxDelta = elapsed * SPEED_ACCELERATION / 1000;

		int result = desired * scaleFactor / 100;

		if ( result > this.currentSpeed + maxDelta )
			result = this.currentSpeed + maxDelta;

		if ( result < this.currentSpeed - maxDelta )
			result = this.currentSpeed - maxDelta;

		if ( result < 3 )
			result = 3;
		else if ( result > 330 )
			result = 330;

		return result;
	}

	public RouteTracker( Session r, RouteGuide m )
	{
		this.route = r;
		this.projection = m;
		this.state.speedAccuracy = 0;
		this.state.source = 3;
	}
}
