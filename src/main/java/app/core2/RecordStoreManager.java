/*
 * Wraps the MIDP RecordStore API: opens named stores as RecordStorage wrappers, lists and deletes
 * stores, and counts records. Failures come back as null, -2 or 0, not as exceptions.
 */
package app.core2;

import app.rms.RecordStoreWrapper;
import javax.microedition.rms.RecordStore;

public class RecordStoreManager
{
	public RecordStorage openStore(String storeName, boolean create)
	{
		RecordStoreWrapper rec = null;

		try
		{
			RecordStore recordStore = RecordStore.openRecordStore(storeName, create);

			rec = new RecordStoreWrapper(recordStore, storeName);
		}
		catch (Exception e)
		{
		}

		// Null when the store is missing and create is false, or when opening fails.
		return rec;
	}

	public String[] listStores()
	{
		return RecordStore.listRecordStores();
	}

	public int deleteStore(String name)
	{
		int code = 0;

		try
		{
			RecordStore.deleteRecordStore(name);
		}
		catch (Exception e)
		{
			code = -2;
		}

		return code;
	}

	/**
	 * The number of records in the named store; 0 when it is missing or cannot be read.
	 */
	public int recordCount(String name)
	{
		RecordStorage store = openStore(name, false);

		if (store == null)
			return 0;

		int count = store.getNumRecords();
		// The store is closed before returning, so counting leaves it closed.
		store.close();
		return count;
	}

	public RecordStoreManager()
	{
	}
}
