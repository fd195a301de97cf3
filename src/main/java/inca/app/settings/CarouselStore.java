package inca.app.settings;

import app.ui.carousel.PropertyStore;
import app.core2.RecordStorage;
import app.core2.RecordStoreManager;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Enumeration;

/**
 * PropertyStore that persists its key/value pairs to the
 * "carousel_store" RecordStorage.
 */
public final class CarouselStore extends PropertyStore {
	/** Store to use for persistence. */
	private RecordStoreManager store;
	
	/** Set to true when the map has changed since the last save. */
	private boolean dirty = false;
	
	/**
	 * Constructor.
	 * 
	 * @param store Store to use for persistence
	 */
	public CarouselStore(RecordStoreManager store) {
		// Only keeps the reference; nothing is read until load() is called.
		this.store = store;
	}		
	
	/**
	 * Set a property value.
	 * 
	 * @param name Name of the property
	 * @param value Value of the property
	 */
	@Override
	public final void put(String name, String value) {
		super.put(name, value);
		
		// flag map needs to be saved
		dirty = true;
	}

	/**
	 * Remove a property from the store.
	 * 
	 * @param name Name of the property to remove
	 */
	@Override
	public final void remove(String name) {
		super.remove(name);
		
		// flag map needs to be saved
		dirty = true;
	}
	
	/**
	 * Save the properties to the record store.
	 * 
	 * @return false if nothing had changed, otherwise true
	 */
	public final boolean save() {
		// if nothing has changed return
		if (!dirty)
			return false;
			
		RecordStorage recordStore = null;
		try {
			// open the settings store
			recordStore = store.openStore("carousel_store", true);
			
			// if the store is empty, create some records
			if (recordStore.getNumRecords() == 0) {
				// Creates records 1 and 2 on first save so the setRecord calls below have targets;
				// an existing store is assumed to hold both.
				recordStore.addRecord(null, 0, 0);
				recordStore.addRecord(null, 0, 0);
			}
						
			// create data output stream
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			DataOutputStream dos = new DataOutputStream(baos);
			
			// write header
			dos.writeInt(0);
			
			// save header
			byte[] data1 = baos.toByteArray();
			// Record 1 holds only the format version, 0; load() reads record 2 only when this is
			// 0.
			recordStore.updateRecord(1, data1, 0, data1.length);
			
			// close output stream
			dos.close();
			
			// create data output stream
			baos = new ByteArrayOutputStream();
			dos = new DataOutputStream(baos);						
	
			// write the properties to the stream
			synchronized (map) {
				// write number of items
				dos.writeInt(map.size());
		
				// write key value pairs
				Enumeration keys = map.keys();		
				// Layout of record 2 is the pair count followed by key then value for each pair,
				// which is the order load() reads back.
				while (keys.hasMoreElements()) {
					// write the key
					String key = (String) keys.nextElement();
					dos.writeUTF(key);
					
					// write the value
					String value = (String) map.get(key);
					dos.writeUTF(value);
				}				
				
				// reset flag
				dirty = false;
			}
			
			// save properties
			byte[] data2 = baos.toByteArray();
			recordStore.updateRecord(2, data2, 0, data2.length);
			
			// close output stream
			dos.close();

		} catch (Exception ignore) {
			// failed to save store
			dirty = true;
		} finally {
			// close the store
			if (recordStore != null) {
				recordStore.close();
			}
		}
		
		// Returns true whenever the map was dirty, even if writing threw; dirty is then set again.
		return true;
	}	

	/**
	 * Load the properties from the record store.
	 */
	public final void load() {
		// Any read error is swallowed; if it happens after map.clear(), the map keeps only the
		// pairs read so far.
		try {
			// open store
			RecordStorage recordStore = store.openStore("carousel_store", false);
			
			// did it open ok?
			if (recordStore != null) {
				// load the version
				byte[] data1 = recordStore.getRecord(1);
				// A missing header record or a version other than 0 leaves the map untouched.
				if (data1 != null) {
					ByteArrayInputStream bais = new ByteArrayInputStream(data1);
					DataInputStream dis = new DataInputStream(bais);
					int version = dis.readInt();
					dis.close();
					
					// version 0?
					if (version == 0) {
						// read the rest of the data
						byte[] data2 = recordStore.getRecord(2);
						ByteArrayInputStream baos2 = new ByteArrayInputStream(data2);
						DataInputStream dos2 = new DataInputStream(baos2);
						
						// lock for-modification
						synchronized (map) {
							// clear properties
							map.clear();
							
							// read all properties
							int num = dos2.readInt();
							// A count of zero or less reads no pairs and leaves the map empty.
							for (int i = 0; i < num; i++) {
								// name
								String name = dos2.readUTF();
								
								// value
								String value = dos2.readUTF();
								
								// add to map
								map.put(name, value);
							}
						}
						
						// close input stream
						dos2.close();
					}
				}
				
				// close the store
				recordStore.close();
			}
		} catch (Exception ignore) {
			// failed to open store
		}
	}
}
