package inca.app.resource;

import app.core2.RecordStoreManager;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Hashtable;

/**
 * Base class for resource loaders backed by a record store archive.
 * The archive index is loaded lazily on first access.
 */
public class ArchiveLoader extends app.core2.ResourceLoader
{
	/**
	 * Loaded index mapping names to offsets in archive.
	 */
	private Hashtable offsets;	
	/**
	 * The opened record store with a downloaded dynamic image data.
	 */
	private app.core2.RecordStorage archive;

	/**
	 * Instantiates a new archive loader.
	 * 
	 * @param name the loader's resource name
	 * @param callback callback to be notified upon loading completion
	 */
	protected ArchiveLoader(RecordStoreManager callback, String name)
	{
    	super(callback);
    	
    	this.name = name;
    	path = null;
	}
	
	/**
	 * Reopens the store and rereads the index on every call. There is no loaded guard.
	 */
	public final boolean load()
	{
		archive = ResourceStore.openRecordStore(name);
		offsets = ResourceStore.readIndex(archive);

		// There should always be an index
		if (offsets == null)
		{
			// An empty index lets openStream look names up without null checks. Every name then
			// falls back to the classpath.
			offsets = new Hashtable(0); 
		}
		
		loaded = true;
		return true;
	}

	public final InputStream openStream(String name)
	{
		// Loads lazily if load() was never called.
		if (offsets == null) 
		{
			load();
		}
		
		InputStream is = null;
		byte[] arr = null;

		Integer offset = (Integer)offsets.get(name);
		if (offset != null)
		{
			arr = ResourceStore.readRecord(archive, offset.intValue());
			is = new ByteArrayInputStream(arr);
		}
		
		if (arr == null)
		{
			is = getClass().getResourceAsStream(name);
		}
		return is;
	}
	
	protected final void readData(DataInputStream is)
	{
		// Do nothing upon data load
	}
	
	/**
	 * Closes the underlying record store.
	 */
	public final void release()
	{
		// Does nothing if no store was opened.
		if (archive != null)
		{
			archive.close();
		}
	}	
}
