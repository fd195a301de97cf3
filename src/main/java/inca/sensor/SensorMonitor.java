/*
 * Keeps JSR-256 sensor connections open and caches the latest reading of each of four sensor kinds
 * for polling. configure must run first: it maps each requested type index to a sensor name and
 * stores the first matching SensorInfo. start then runs run on a new thread, which opens a
 * connection for each found sensor and registers this object as its DataListener. dataReceived
 * matches the calling connection to its slot, builds a Reading and stores it in the cached field
 * for that type, and getReading returns that field. close removes the listeners and closes the
 * connections.
 */
package inca.sensor;

import app.core2.Reading;
import app.core2.SensorSource;

import java.io.IOException;
import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.io.Connection;
import javax.microedition.io.Connector;
import javax.microedition.sensor.ChannelInfo;
import javax.microedition.sensor.Data;
import javax.microedition.sensor.DataListener;
import javax.microedition.sensor.SensorConnection;
import javax.microedition.sensor.SensorInfo;
import javax.microedition.sensor.SensorManager;

/**
 * A SensorMonitor keeps live connections to sensors and caches
 * their latest readings for periodic sampling.
 */
public final class SensorMonitor implements SensorSource, Runnable, DataListener 
{

	private SensorInfo[] sensorInfos;
	/**
	 * Index order shared by configure, dataReceived and getReading: 0 acceleration, 1 battery
	 * charge, 2 network intensity, 3 charger state.
	 */
	private static String[] SENSOR_TYPES = {"acceleration","battery_charge","network_field_intensity","charger_state"};
	/**
	 * Written by sensor callbacks and read by getReading; each stays null until its sensor first
	 * delivers data.
	 */
	private AccelerationReading acceleration = null; 
	private Reading networkIntensity = null;
	private Reading batteryCharge = null;
	private Reading chargerState = null;
	
	/**
	 * connections, types, sensorInfos and listeners are parallel arrays indexed by slot, all sized
	 * by configure.
	 */
	private SensorConnection[] connections;
	private int[] types;
	
	private Vector listeners[];
	/**
	 * True while run is opening connections, so a second start returns at once.
	 */
	private boolean connecting=false;
	private boolean supported=false;
	private boolean emulated=false;


	/**
	 * Class constructor.
	 */
	public SensorMonitor() {
		super();
		// The emulator flag changes which value array the acceleration branch checks; supported
		// requires a non-empty sensor API version, and without it configure and start do nothing.
		String value=System.getProperty("polaris.emulator");
		if (value!=null)
			if (value.equals("true"))
				emulated=true;
		value=System.getProperty("microedition.sensor.version");
		if (value!=null)
			if (value.length()>0)
				supported=true;
		
	}

	/**
	 * Look up the first sensor of each type in {@code type}.
	 */
    public final void configure (int[] type)
    {
    	// Each element of type must be 0 to 3. A slot with no matching sensor keeps a null
    	// SensorInfo and run skips it. The fresh arrays drop any open connections, so call close
    	// before configuring again.
    	if(!supported) return;

    	this.connecting = false;

		sensorInfos = new SensorInfo[type.length];
		types = new int[type.length];
		
		for (int i = 0; i < type.length; i++) {
			String url = SENSOR_TYPES[type[i]];
			sensorInfos[i]=null;
			SensorInfo[] info = SensorManager.findSensors(url, null);
			if (info != null && info.length!=0)
				sensorInfos[i]=info[0];
			types[i]=type[i];
		}
		
		listeners=new Vector[type.length];

		connections = new SensorConnection[type.length];
	}


    public final void start()
    {
    	if(!supported) return;
		Thread trd = new Thread(this);
		trd.start();
	}
    
    public final void dataReceived(SensorConnection cnn, Data[] data, boolean isDataLost) {
    	int i=0;
    	// Finds the slot of the calling connection by identity; types[i] then gives its sensor
    	// kind.
    	int len=connections.length;
		for (i=0;i<len;i++)
			if (connections[i]==cnn)
				break;
		int type=types[i];
    	Reading reading = null;
    	Data[] dta = data;

		switch (type) {
	        case 3:
	        	reading=new Reading();
	    		// The cache is only replaced when the first Data holds at least one int value;
	    		// otherwise the previous reading is kept.
	    		if (dta.length>0 ) {
	    			int[] i_val = dta[0].getIntValues();
	    			if (i_val.length>0) {
	    				reading.setValue(i_val[0]);
	    				chargerState = reading;
	    			}
	    		}
	        break;
	        case 1:
	        	reading=new Reading();
	    		if (dta.length>0 ) {
	    			int[] i_val = dta[0].getIntValues();
	    			if (i_val.length>0) {
	    				reading.setValue(i_val[0]);
	    				batteryCharge = reading;
	    			}
	    		}
	        break;
	        case 2:
	        	reading=new Reading();
	    		if (dta.length>0 ) {
	    			int[] i_val = dta[0].getIntValues();
	    			if (i_val.length>0) {
	    				reading.setValue(i_val[0]);
	    				networkIntensity = reading;
	    			}
	    		}
	        	break;
	        	
	        case 0:
	        	// A new, empty AccelerationReading is cached on every callback, even when the data
	        	// is empty.
	        	AccelerationReading am=new AccelerationReading();

	        	int len1 = dta.length;
				for(int k=0; k < len1; k++)
				{
					ChannelInfo c_info = dta[k].getChannelInfo();

					if (emulated && dta[k].getDoubleValues() != null || dta[k].getIntValues() != null) {
						// axis values are read but not stored
						if (emulated) {
							dta[k].getDoubleValues();
						} else {
							dta[k].getIntValues();
						}
						if (!c_info.getName().equals("axis_x") && !c_info.getName().equals("axis_y")) {
							c_info.getName().equals("axis_z");
						}
					}
					
				}   				
				acceleration=am;
				reading=am;
	        	break;
	    }

    	if (this.listeners!= null)
    		if (this.listeners[i] != null)
    			if (!this.listeners[i].isEmpty() && reading!=null) {
    				Enumeration en = this.listeners[i].elements();

    				while(en.hasMoreElements()) {
    					en.nextElement();
    				}

    			}
    	
	}


    /**
     * Polling method to return the latest reading of the given sensor type.
     */
    public final Reading getReading(final int type) {
 	   

    	Reading reading = null;

        // An unknown type returns null, as does a known type before its first callback.
        switch (type) {
    	        case 0:
    	        	reading=this.acceleration;
    	        	break;
    	        case 1:
    	        	reading=this.batteryCharge;
    	        	break;
    	        case 2:
    	        	reading=this.networkIntensity;
    	        	break;
    	        case 3:
    	        	reading=this.chargerState;
    	        	break;
    	        	
        }

    	return reading;
    }
    
    public final void run() 
    {
    	int i=0;
    	if(this.connecting) return;
    	if( sensorInfos==null || connections ==null) return;
        
        int len_connections = connections.length;
        
        this.connecting = true;
        try {
	        for( i = 0; i < len_connections; i++) {
	            
	            // Slots already open or without a sensor are skipped, so a second run after a
	            // failure only opens the missing ones.
	            if( sensorInfos[i] != null && connections[i] == null) {
	                connections[i] = (SensorConnection)Connector.open( sensorInfos[i].getUrl());
	                String text="sensor created for sensor ID: "+i;
	                
	                // The second argument is the JSR-256 buffer size: each callback carries up to
	                // three values per channel.
	                connections[i].setDataListener( this, 3);
	               
	            }    
	        }
        }catch (IOException e) {
        	// The IOException ends the loop at slot i; connections opened earlier stay open and
        	// keep sending data.
        	e.printStackTrace();
        	String text="error in creating sensoor connection:"+e.getMessage()+" , for is:"+i;
        	
        }finally {
    		// Cleared even after a failure, so a later start can try again.
    		this.connecting=false;
    	}
        

    }
 
   

	/**
     * Close all the sensor connections that are active.
     */
    public final void close()
    {
    	// Does nothing before configure.
    	if(connections== null) return;
        int lengthConnections= connections.length;        
        for (int i =0; i< lengthConnections; i++) {
            
            if (connections[i] != null) {
                // The listener is removed before closing. A close that throws leaves the slot
                // non-null, so run will not reopen it and a later close tries again.
                connections[i].removeDataListener();
                try {
                    ((Connection)connections[i] ).close();
                    connections[i]=null;
                } catch (IOException e) {
                	e.printStackTrace();
                	String text="error while closing connection for sensor id:"+i;
                
                }
            }
        }
    }
}
