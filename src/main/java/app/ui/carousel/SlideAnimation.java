package app.ui.carousel;

import app.core.anim.Animation;

public final class SlideAnimation
{
	private int			distance;
	private int			duration;
	private Animation	animation;
	private int			speed;
	private int			phase	= 0;
	
	/**
	 * Creates a new SlideAnimation that overshoots the distance and then returns to it.
	 */
	public SlideAnimation( int start, int distance, int duration, int overshoot )
	{
		this.distance = distance;
		this.duration = duration;
		// The overshoot argument is not used; the overshoot is always 115 percent.
		this.speed = 115;
		if ( this.speed < 100 )
		{
			this.speed = 100;
		}
		// Example: distance 90 runs 0 to 103, then back to 90 in a second phase of the same
		// duration.
		animation = Animation.createLinear( 0, distance * 115 / 100, duration );
	}
	
	/**
	 * Start.
	 */
	public final void start()
	{
		phase = 0;
		animation.start();
	}
	
	/**
	 * Starts the return from the overshoot to the distance.
	 */
	private void startReturn()
	{
		phase = 1;
		animation = Animation.createLinear( distance * speed / 100, distance, duration );
		animation.start();
	}
	
	/**
	 * Gets the progress.
	 */
	public final int getProgress()
	{
		// Both getProgress and isFinished can start the return phase, whichever sees phase 0
		// finish first.
		if ( phase == 0 && animation.isFinished() )
		{
			startReturn();
		}
		return animation.getPosition();
	}
	
	/**
	 * Returns whether both phases are finished.
	 */
	public final boolean isFinished()
	{
		if ( ! animation.isFinished() )
		{
			return false;
		}
		if ( phase == 0 )
		{
			startReturn();
			return false;
		}
		return true;
	}
	
	/**
	 * Returns the distance.
	 */
	public final int getDistance()
	{
		return distance;
	}
}
