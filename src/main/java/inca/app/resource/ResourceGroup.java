package inca.app.resource;

import app.core2.RecordStorage;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;

/**
 * Keeps information on a single group of downloadable resources.
 */
public final class ResourceGroup
{
	/**
	 * The group's symbolic name.
	 */
	private final String name;
	/**
	 * The group's description string, representing the version.
	 */
	private String description;
	/**
	 * Records in this group, identified by their names.
	 */
	String[] records;
	/**
	 * Total amount of records in this group.
	 */
	int count;
	/**
	 * Indicates if there were any changes during a recent update.
	 */
	boolean dirty = false;
	/**
	 * Repository for this group's records.
	 */
	RecordStorage store;
	
	/**
	 * Creates a new record groups.
	 * 
	 * @param name the group's name
	 */
	public ResourceGroup(String name)
	{
		// The public form always reads the stored state through ResourceStore.loadVersion. copy
		// uses the private form to skip that.
		this(name, true);
	}
	
	/**
	 * Creates a group, optionally loading its records.
	 * 
	 * @param name the group's name
	 * @param loadRecords if true then records are loaded from the store
	 */
	private ResourceGroup(String name, boolean loadRecords)
	{
		description = "";
		this.name = name;

		if (loadRecords)
		{
			count = 0;
			// Initial capacity is 20, and put grows the array by 20 whenever it is full.
			records = new String[20]; 
			ResourceStore.loadVersion(this, false);
		}
	}

	/**
	 * Saves all downloaded records to repository.
	 * 
	 * @param dirty if true, the record index and the description are
	 * 	written to the store
	 * @return true upon successful completion
	 */
	public final boolean save(boolean dirty)
	{
		boolean res = true;
		int error = 0;

		if (dirty)
		{
			ResourceManager.getInstance().invalidate(name);
			
			try
			{
				ByteArrayOutputStream baos;
				DataOutputStream os;
				int i;
	
				// Update record #2 with the index
				baos = new ByteArrayOutputStream();
				os = new DataOutputStream(baos);
				for(i = 0; i < count; i++)
				{
					os.writeUTF(records[i]);
				}
				os.close();
				
				byte arr[] = baos.toByteArray();
				error = store.updateRecord(2, arr, 0, arr.length);
				
				// Update record #1 with the version string
				if (error == 0)
				{
					baos = new ByteArrayOutputStream();
					os = new DataOutputStream(baos);
					os.writeUTF(description == null ? "" : description);
					os.close();
				
					arr = baos.toByteArray();
					error = store.updateRecord(1, arr, 0, arr.length);
				}
			}
			catch(Exception e)
			{
				// Any exception while building or writing counts as error -2.
				error = -2;
			}
	
			if (error != 0)
			{
				// -3 marks the downloader cancelled, which makes its current response count as a
				// failure.
				if (error == -3)
				{
					ContentDownloader.getInstance().cancelled = true;
				}
				res = false;
			}
		}
		
		// Close the store
		if (store != null)
		{
			if (store.close() != 0)
			{
				res = false;
			}
		}
		
		return res;
	}
	
	/**
	 * Puts or updates a record with the given data.
	 * 
	 * @param name record name
	 * @param data record data
	 */
	public final void put(String name, byte[] data)
	{
		// An existing name is rewritten in its own slot and count stays the same.
		int i = -1;
		
		for(int k = 0; k < count; k++)
		{
			if (name.equals(this.records[k]))
			{
				i = k;
				break;
			}
		}
		
		if (i != -1)
		{
			// Reuse the record that's already called that way
			ResourceStore.writeRecord(store, data, i);
			return;
		}

		// Reallocate the array if necessary
		if (count == this.records.length)
		{
			int sz = this.records.length;
			String[] arr = this.records;
			this.records = new String[sz + 20];
			System.arraycopy(arr, 0, this.records, 0, sz);
		}
		
		// Now store that record in the last one
		this.records[count] = name;
		ResourceStore.writeRecord(store, data, count);
		count++;
	}

	/**
	 * Puts or updates a record with the given data at a specific record index.
	 * 
	 * @param name record name
	 * @param data record data
	 * @param index record storage index
	 */
	public final void putAt(String name, byte[] data, int index)
	{
		// Indices past the array are ignored. count rises only when a previously empty slot is
		// filled.
		if (index < records.length)
		{
			if(records[index] == null)
			{
				count++;	
			}
			records[index] = name;
			
			ResourceStore.writeRecord(store, data, index);
			
		}
	}
	
	/**
	 * Gets the resource group's description from the last load operation.
	 * 
	 * @return description if found or empty string
	 */
	public final String getDescription()
	{
		if (description == null) return "";
		return description;
	}

	/**
	 * Sets the description string.
	 * 
	 * @param description new description string
	 */
	public final void setDescription(String description)
	{
		this.description = description;
	}

	/**
	 * Gets the resource group's name.
	 * 
	 * @return resource group name
	 */
	public final String getName()
	{
		return name;
	}	
	
	/**
	 * Creates a copy of this record group.
	 * 
	 * @return newly allocated copy
	 */
	public final Object copy()
	{
		// The copy gets its own records array but no store and a default dirty flag.
		ResourceGroup newObj = new ResourceGroup(name, false);
		newObj.description = description;
		newObj.records = new String[records.length];
		System.arraycopy(records, 0, newObj.records, 0, records.length);
		newObj.count = count;
		return newObj;
	}
}
