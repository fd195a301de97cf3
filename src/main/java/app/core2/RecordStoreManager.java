package app.core2;

import app.rms.RecordStoreWrapper;
import javax.microedition.rms.RecordStore;

public class RecordStoreManager
{
	/**
	 * Returns null if the store cannot be opened, for example when it is missing and create is
	 * false.
	 */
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

		return rec;
	}

	public String[] listStores()
	{
		return RecordStore.listRecordStores();
	}

	/**
	 * Returns 0 on success and -2 on any failure.
	 */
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

	public RecordStoreManager()
	{
	}
}
