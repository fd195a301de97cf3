package inca.app.resource;

import app.core2.RecordStoreManager;
import app.core2.ResourceLoader;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;

/**
 * Implements the customization-related resources loader.
 */
public final class CustomizationLoader extends ResourceLoader
{
	/**
	 * Loaded key-value pairs.
	 */
	private Hashtable values;
	
	/**
	 * Instantiates a new customization loader.
	 * 
	 * @param callback loading completion callback 
	 */
    public CustomizationLoader(RecordStoreManager callback)
    {
    	super(callback);
    	
    	name = "customization";
    	path = "/customization.bin";    	    	
    	
    	// Created once and added to on every read. A later read overrides matching keys and keeps
    	// all others.
    	values = new Hashtable();
    }

	protected final void readData(DataInputStream is) throws IOException
	{
		int count;
		int i;
		String key;
		String value;
		
		// Read values
		count = is.readInt();
		for(i = 0; i < count; i++)
		{
			key = is.readUTF();
			value = is.readUTF();
			values.put(key, value);
		}
	}

	/**
	 * Gets a value of a customization parameter in string representation.
	 * 
	 * @param key parameter name
	 * @return parameter value or null if not found
	 */
	public final String getString(String key)
	{
		return (String)values.get(key);
	}

	public final InputStream openStream(String name)
	{
		return ResourceManager.getInstance().openStream(this.name, name);
	}

	/**
	 * Gets a value of a boolean customization parameter.
	 * 
	 * @param key parameter name
	 * @return parameter value or false if not found
	 */
	public final boolean getBoolean(String key)
	{
		String v = getString(key);
		if (v != null)
		{
			// Any other text, such as "yes" or "1", gives false.
			return v.equalsIgnoreCase("true");
		}
		return false;
	}
	
	/**
	 * Gets a value of a units customization parameter.
	 * 
	 * @param key parameter name
	 * @return parameter value (0 metric, 1 yards, 3 feet) or 0 if not found
	 */
	public final byte getUnits(String key)
	{
		String v = getString(key);
		if (v == null)
		{
			return 0;
		}
		
		// Unrecognised text such as "miles" falls back to 0, the same as metric. The value 2 is
		// never returned.
		byte units = 0; // default
		if (v.equalsIgnoreCase("metric"))
		{
			units = 0;
		}
		else if(v.equalsIgnoreCase("yards"))
		{
			units = 1;
		}
		else if (v.equalsIgnoreCase("feet"))
		{
			units = 3;
		}
		return units;
	}
	
	/**
	 * Gets a value of a numeric customization parameter.
	 * 
	 * @param key parameter name
	 * @return parameter value or zero if not found
	 */
	public final int getInt(String key)
	{
		String v = getString(key);
		if (v == null)
		{
			return 0;
		}
		int result = 0;
		try
		{
			// Text like "12a" throws here and is swallowed. The result is 0, which cannot be told
			// apart from a missing key or an explicit "0".
			result = Integer.valueOf(v).intValue();
		}
		catch (Exception e) {}
		return result;
	}
}
