package inca.app.resource;

import app.core2.RecordStoreManager;
import app.core2.RecordStorage;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Hashtable;

/**
 * Implements a loader of all remote images.
 */
public final class ImageLoader extends app.core2.ResourceLoader
{
	/**
	 * Loaded index mapping names to offsets in archive.
	 */
	private Hashtable offsets;	
	/**
	 * The opened record store with a downloaded dynamic images data.
	 */
	private RecordStorage archive;

	/**
	 * Instantiates a new record images loader.
	 * 
	 * @param callback callback to be notified upon loading completion
	 */
	public ImageLoader(RecordStoreManager callback)
	{
    	super(callback);
    	
    	name = "images";
    	path = null;
	}
	
	/**
	 * No resource file is read. Only the record store and its index are opened, and only on the
	 * first call.
	 */
	public final boolean load()
	{
		if (loaded) return true;

		archive = ResourceStore.openRecordStore(name);
		offsets = ResourceStore.readIndex(archive);

		// Register as the loader for images
		app.map.util.ImageLoader.setLoader(this);
		loaded = true;
		
		return true;
	}

	public final InputStream openStream(String name)
	{
		InputStream is = null;
		byte[] arr = null;

		if (offsets != null)
		{
			Integer offset = (Integer)offsets.get(name);
			if (offset != null)
			{
				arr = ResourceStore.readRecord(archive, offset.intValue());
				if (arr != null) is = new ByteArrayInputStream(arr);
			}
		}
		
		// Names missing from the index, or whose record reads as null, are looked up on the
		// classpath instead.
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
		// Requires a prior load(), which opens the archive.
		archive.close();
	}	
	
	/**
	 * Indicates if the record store could be opened.
	 * 
	 * @return true if the store's open
	 */
	public final boolean isArchiveLoaded()
	{
		return archive != null ? true : false;
	}
}
