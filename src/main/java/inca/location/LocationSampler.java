/*
 * Adapts a JSR-179 LocationProvider to the FixSource interface. setMode creates the provider from
 * the criteria and registers this object as its listener, while reset and start tear it down
 * again. Each locationUpdated callback fills the working fix current, then copies it into previous
 * under lock, stamps the wall-clock time, bumps count and clears current. Other threads read the
 * last published fix through compareFix. When coordinates are missing or no NMEA sentence is
 * available, the time-of-day field comes from the device clock and the altitude field gets a score
 * derived from accuracy.
 */
package inca.location;

import app.data.FixSource;
import app.data.PositionFix;

import java.util.Calendar;

import javax.microedition.location.Criteria;
import javax.microedition.location.Location;
import javax.microedition.location.LocationException;
import javax.microedition.location.LocationListener;
import javax.microedition.location.LocationProvider;
import javax.microedition.location.QualifiedCoordinates;

/**
 * This class wraps the JSR-179 location API for use as data producer.
 * @see app.data.FixSource
 */
public final class LocationSampler implements FixSource, LocationListener
{
	/**
	 * MIME type passed to Location.getExtraInfo to ask for raw NMEA sentences; it is only queried
	 * while useNmea is true.
	 */
	private static final String NMEA_STRING = "application/X-jsr179-location-nmea";
	private static final String GPGGA = "$GPGGA";
	private Criteria criteria = null;
	private LocationProvider provider = null;
	/**
	 * Set to 1 once setMode has registered a listener and back to 0 by reset; getStatus returns
	 * it.
	 */
	private int state = 0;
	private boolean enabled;
	private boolean useNmea;
	/**
	 * These three are passed in this order as the interval, timeout and maxAge arguments of
	 * setLocationListener, in seconds.
	 */
	private int mode = 1;
	private int interval = 1;
	private int distance = 1;
	/**
	 * current is touched only by the listener callback; previous holds the last published copy and
	 * is guarded by lock together with count.
	 */
	private PositionFix current = new PositionFix();
	private PositionFix previous = new PositionFix();
	private Object lock = new Object();
	private int count = 0;
	
	public LocationSampler(final boolean coarse, final boolean battery)
	{
		// Enable...
		this.enabled = true;
		
		// Create and configure criteria...
		this.useNmea = false;
      	// The criteria only take effect when setMode creates the provider, so changes need a reset
      	// first.
      	this.criteria = new Criteria();
        this.criteria.setSpeedAndCourseRequired(true);
        this.criteria.setAltitudeRequired(true);
        this.criteria.setPreferredPowerConsumption(Criteria.POWER_USAGE_HIGH);
        
	}

	public final void onMode(final int type, final int mode, final int strategy)
	{
		// Only the field changes; the value is used by the next setMode that creates a provider.
		this.mode = 2;
	}

	/**
	 * Does nothing while a provider exists. If getInstance throws or returns null because no
	 * provider meets the criteria, state is left unchanged and a later call tries again.
	 */
	public final void setMode(final int interval)
	{
    	// Check if Provider not yet created...
	    if (this.provider == null)
	    {
	        // Creates a LocationProvider as configured...
	        try
	        {
	          this.provider = LocationProvider.getInstance(this.criteria);
	        }
	        catch (LocationException e)
	        {
	          e.printStackTrace();
	        }

	        // Provider created successfully... 
	        if (this.provider != null)
	        {
	        	// Enable location listener...
	        	this.provider.setLocationListener(this, this.mode, this.interval, this.distance);
	        	
	        	// Update state...
	        	this.state = 1;	
	        }
	    }
	}

	public final void reset()
	{
		// Check if not available...
	    if (!this.enabled)
	    {
	    	return;
	    }
	    
	    // Disable location listener...
	    if (this.provider != null)
	    {
	    	// The listener is removed before the provider is reset, so no callback arrives for a
	    	// provider being dropped.
	    	this.provider.setLocationListener(null, 0, 0, 0);
	    	this.provider.reset();
	    	this.provider = null;
	    	Runtime.getRuntime().gc();		
	    }
	    
	    // Update state...
	    this.state = 0;
	}

	public final int getStatus()
	{
		return this.state;
	}
	
	/**
	 * Copies the last published fix into the caller's object and returns how many fixes have been
	 * published, both read under the same lock so they match.
	 */
	public final int compareFix(final PositionFix position)
	{
		synchronized (this.lock)
		{
			position.copyFrom(this.previous);
			
			return this.count;
		}
	}
	
	public final int getSatellites()
	{
		return this.count;
	}
		
	public final void providerStateChanged(LocationProvider provider, int state)
	{
	}

	public final void start()
	{
		reset();
	}
	
	public final void locationUpdated(LocationProvider provider, Location location)
	{
		// Validate location object...
		if (location == null)
		{
			return;
		}
		
		// Check location availability...
		if (!location.isValid())
		{
		    // An invalid location is not published and current is not cleared, so the fallback
		    // values stay there until the next callback overwrites them.
		    this.applyFallbackTime(location);
		    
			return;
		}
		
		// Marks the coordinate path; if the coordinates turn out null or exactly 0,0,
		// applyFallbackTime overwrites this with 2.
		this.current.fixAge = 1;

		// Get current coordinates...
		QualifiedCoordinates coordinates = location.getQualifiedCoordinates();
		
		// Process coordinates...
		if (coordinates != null && (coordinates.getLatitude() != 0.0 || coordinates.getLongitude() != 0.0))
		{
			// Assign values...
			this.current.latitude = (int) Math.floor(coordinates.getLatitude() * 1000000 + 0.5);
			// Degrees are scaled to millionths and rounded half up: 12.3456789 gives 12345679, and
			// -0.0000004 gives 0.
			this.current.longitude = (int) Math.floor(coordinates.getLongitude() * 1000000 + 0.5);
			
			final float horizontal = coordinates.getHorizontalAccuracy();
			final float vertical = coordinates.getVerticalAccuracy();
			
			float hor = horizontal;
			float ver = vertical;
			
			if (!Float.isNaN(horizontal))
			{
			    // Rounded metres; a NaN accuracy leaves the field as reset left it.
			    this.current.accuracy = (int) (horizontal + 0.5);
			}
				
			// hor and ver are NaN-free copies used only by the estimate in the non-NMEA branch.
			if (Float.isNaN(hor))
			{
			    hor = 0f;
			}
			
			if (Float.isNaN(ver))
			{
			    ver = 0f;
			}
			
			float altAcc = coordinates.getAltitude();
			
			if (Float.isNaN(altAcc))
			{
				altAcc = 0f;
			}
			
			// The cast truncates toward zero, so an altitude of -3.7 becomes -3.2 and then -3.
			this.current.altitudeAccuracy = (int) (altAcc + 0.5);
			
			float head = location.getCourse();
			
			if (Float.isNaN(head))
			{
			    head = 0f;
			}
			
			this.current.heading = (int) (head + 0.5);
						
			float spe = location.getSpeed();
			
			if (Float.isNaN(spe))
			{
			    spe = 0f;
			}
			
			// Speed in tenths: 3.46 m/s gives 34.6 + 0.5 and then 35.
			this.current.fixQuality = (int) (spe * 10 + 0.5);
			
			// Retrieve raw data...
			String nmeaString = null;
			
			// Any failure from getExtraInfo counts as no NMEA data.
			try
			{
			    if (this.useNmea)
			    {
			    	nmeaString = location.getExtraInfo(NMEA_STRING);
			    }
			}
			catch (Exception e)
			{
			}
			
			// Check if string available...
			if (nmeaString != null)
			{
				// altitude gets the integer field after the seventh comma, and speedAccuracy gets
				// the sentence time in milliseconds of the day.
				this.current.altitude = Utilities.parseNmeaAltitude(nmeaString);  
				this.current.speedAccuracy = Utilities.parseNmeaTime(nmeaString);
			}
			else
			{
			    // NMEA not available so use default...
			    Calendar calendar = Calendar.getInstance();
			    
				// Milliseconds since local midnight: 13:05:07 gives 46800000 + 300000 + 7000 =
				// 47107000. The largest value fits in an int.
				final long time = calendar.get(Calendar.HOUR_OF_DAY) * 60 * 60 * 1000 +
								  calendar.get(Calendar.MINUTE) * 60 * 1000 +
								  calendar.get(Calendar.SECOND) * 1000;			    
				
				// Update current time...
				this.current.speedAccuracy = (int) time;
				
				// Estimate from the mean accuracy...
				int altitude = -1;
				// A NaN accuracy counts as 0 here, so one missing value halves the mean.
				final float accuracy = (hor + ver) / 2f;
				
				// A mean under 20 scores 8 and one over 70 scores 3. Values between fall linearly:
				// 45 gives (55 / 10) + 0.5, which is 6. A mean of 0 keeps -1.
				if (accuracy > 0)
				{
					if (accuracy > 70)
					{
						altitude = 3;
					}					
					else if (accuracy < 20)
					{
						altitude = 8;
					}
					else
					{
						altitude = (int) ((100 - accuracy) / 10 + 0.5f);
					}
				}
				
				// Store altitude and speed...
				this.current.altitude = altitude;
				// The truncated horizontal accuracy is stored in this field.
				this.current.speed = (int) hor;
			}
		}
		else
		{
			// Fallback...
		    this.applyFallbackTime(location);
		}
		
		// Publish current fix...
		synchronized (this.lock)
		{
			// Copying under lock keeps compareFix from seeing a half-copied fix. current is
			// cleared outside the lock because only this callback uses it.
			this.previous.copyFrom(this.current);
			this.previous.timestamp = System.currentTimeMillis();
			this.count++;
		}

		this.current.reset();
	}
	
	/**
	 * Leaves the coordinates untouched and only sets fixAge, altitude and the time-of-day field.
	 */
	private void applyFallbackTime(final Location location)
	{
	    // Set values...
	    this.current.fixAge = 2;
	    this.current.altitude = -1;
	    
	    // Retrieve raw data...
		String nmeaString = null;
		
		try
		{
		    if (this.useNmea)
		    {
		    	nmeaString = location.getExtraInfo(NMEA_STRING);
		    }
		}
		catch (Exception e)
		{
		}
		
		// Check if string available...
		if (nmeaString != null)
		{
			this.current.speedAccuracy = Utilities.parseNmeaTime(nmeaString);
		}
		else
		{
	    	// Fallback to system time...
	    	Calendar calendar = Calendar.getInstance();
			long time = calendar.get(Calendar.HOUR_OF_DAY) * 60 * 60 * 1000;
			time += calendar.get(Calendar.MINUTE) * 60 * 1000;
			time += calendar.get(Calendar.SECOND) * 1000;
	    
			this.current.speedAccuracy = (int) time;
		}
	}
		
	private static class Utilities
	{
		private Utilities()
		{
		}

		/**
		 * Returns -1 when the string has no $GPGGA or too few commas. Commas are counted from the
		 * start of the whole string, not from the sentence. A field that is not an integer throws
		 * NumberFormatException out of locationUpdated.
		 */
		static final int parseNmeaAltitude(final String nmeaString)
		{
		    int startIndex = nmeaString.indexOf(GPGGA);

		    if (startIndex == -1)
		    {
		        return -1;
		    }
		    
		    // Field after the seventh comma of the string...
		    int commaCount = 0;
		    int index = 0;
		    int altitude = -1;

		    while (commaCount < 7 && index != -1)
		    {
		        index = nmeaString.indexOf(',', index);    
		        
		        if (index != -1)
		        {
		            commaCount++;
		            // Stepping past each comma makes the next search start after it, so the loop
		            // ends with index on the first character of the eighth field.
		            index++;
		        }
		    }   
		    
		    if (commaCount == 7)
		    {
		        // The field is only read if another comma closes it.
		        final int end = nmeaString.indexOf(',', index);
		        
		        if(end != -1)
		        {
		            altitude = Integer.parseInt(nmeaString.substring(index, end));
		        }
		    }
		    
		    return altitude;
		}

		/**
		 * Assumes the text right after the tag is hhmmss.sss and does not check it; subtracting 48
		 * turns each digit character into its value. For example, 123519.250 gives 43200000 +
		 * 2100000 + 19000 + 250 = 45319250.
		 */
		static final int parseNmeaTime(final String nmeaString)
		{		
		    int startIndex = nmeaString.indexOf(GPGGA);
		    
		    if(startIndex == -1)
		    {
		        return -1;
		    }
		    
		    // Skips the six-character tag and the comma after it.
		    startIndex += 7;
		    
		    // hhmmss.sss as milliseconds of the day...
		    int time = (nmeaString.charAt(startIndex++) - 48) * 10 * 60 * 60 * 1000; 
		    time += (nmeaString.charAt(startIndex++) - 48) * 60 * 60 * 1000;
		    time += (nmeaString.charAt(startIndex++) - 48) * 10 * 60 * 1000;
		    time += (nmeaString.charAt(startIndex++) - 48) * 60 * 1000;
		    time += (nmeaString.charAt(startIndex++) - 48) * 10 * 1000;
		    time += (nmeaString.charAt(startIndex++) - 48) * 1000;
		    // Skips the decimal point.
		    startIndex++;
		    time += (nmeaString.charAt(startIndex++) - 48) * 100;
		    time += (nmeaString.charAt(startIndex++) - 48) * 10;
		    time += (nmeaString.charAt(startIndex) - 48);
		    
		    return time;
		}	
	}
}
