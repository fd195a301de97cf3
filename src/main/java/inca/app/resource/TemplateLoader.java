package inca.app.resource;

import app.core2.RecordStoreManager;
import app.core2.RecordStorage;
import app.core2.ResourceLoader;
import app.map.util.HyphenCache;
import app.map.util.StringPool;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;

/**
 * Implements a loader of client template resources.
 */
public final class TemplateLoader extends ResourceLoader
{
	/**
	 * Loaded index mapping names to offsets in archive.
	 */
	private Hashtable offsets;	
	/**
	 * The opened record store with a downloaded dynamic image data.
	 */
	private RecordStorage archive;
	/**
	 * Map of names to filter basename.
	 */
	private Hashtable filterMap;
	
	/**
	 * Instantiates a new templates loader.
	 * 
	 * @param callback loading completion callback
	 */
	public TemplateLoader(RecordStoreManager callback)
	{
    	super(callback);
    	
    	name = "ctemplate";
    	path = null;
	}

	/**
	 * Reopens the store and rereads the index on every call, and registers this loader with
	 * HyphenCache each time.
	 */
	public final boolean load()
	{
		archive = ResourceStore.openRecordStore(name);
		offsets = ResourceStore.readIndex(archive);

		// There should always be an index
		if (offsets == null)
		{
			offsets = new Hashtable(0); 
		}

		// Register as the cache's loader
		HyphenCache.setLoader(this);
		// offsets is already set here, so the openStream call in loadFilterMap does not re-enter
		// load.
		loaded = true;
		
		// Read filter names mapping
		loadFilterMap();
		
		return true;
	}
	
	/**
	 * Loads the filter name map.
	 */
	private void loadFilterMap()
	{
		filterMap = new Hashtable();
		try
		{
			// Resolves to "/ctemplate/filterMap.bin". The layout is an int count then
			// name/base-name pairs. A read error keeps the pairs read so far.
			InputStream is = openStream("filterMap.bin");
			if (is != null)
			{
				DataInputStream dis = new DataInputStream(is);
				int count = dis.readInt();
				
				for(int i=0; i<count; i++)
				{
					String name = dis.readUTF();
					String baseName = dis.readUTF();
					filterMap.put(name, baseName);
				}
				
				dis.close();
			}
		}
		catch(Exception e) {}
	}
	
	/**
	 * Maps an arbitrary image name to a name to be used for filters. 
	 * 
	 * @param name image name
	 * @return filter-related name, or the given name if it is not mapped
	 */
	public final String mapName(String name)
	{
		// Lookup uses the lower-cased name, so the map's keys must be lower case.
		String value = (String)filterMap.get(name.toLowerCase());
		if (value == null) {
			return name;
		}
		return value;
	}
	
	/**
	 * Resolves a label key sent in server items: a key of decimal digits is a StringPool id and
	 * gives its text; any other key is shown as it is.
	 */
	public final String resolve(String key)
	{
		if (key == null || key.length() == 0)
		{
			return key;
		}
		for (int i = 0; i < key.length(); i++)
		{
			if (key.charAt(i) < '0' || key.charAt(i) > '9')
			{
				return key;
			}
		}
		return StringPool.getString(Integer.parseInt(key));
	}

	public final InputStream openStream(String name)
	{
		if (offsets == null)
		{
			load();
		}
		
		byte[] arr = null;

		// Normalize the separators of relative names
		if (!name.startsWith("/"))
		{
			name = name.replace('\\', '/');
		}
		name = "/ctemplate/" + name;

		// Read the record by its name		
		Integer offset = (Integer)offsets.get(name);
		if (offset != null)
		{
			arr = ResourceStore.readRecord(archive, offset.intValue());
		}
		
		InputStream is = null;
		if (arr != null)
		{
			is = new ByteArrayInputStream(arr);
		}
		else
		{
			is = getClass().getResourceAsStream(name);
			
			// Treat empty JAR resources as missing
			try
			{
				if (is != null && is.available() <= 0)
				{
					is = null;
				}
			}
			catch(IOException e) {}
		}
		return is;
	}
	
	protected final void readData(DataInputStream is)
	{
		// Do nothing upon data load
	}

	/**
	 * Drops the current record index for this loader.
	 */
	public final void clearIndex()
	{
		// The next openStream reloads the store, index and filter map and registers with
		// HyphenCache again.
		offsets = null;
	}
	
	/**
	 * Closes the underlying record store.
	 */
	public final void release()
	{
		// Requires a prior load(), which opens the archive.
		archive.close();
	}
}
