/*
 * Keeps per-key most-recently-used string lists (Pool objects) in a Hashtable and persists them in
 * the record store "user_entries". addEntry moves or inserts a value at the front and marks the
 * table dirty. save writes only when dirty: record 1 holds version 0, and record 2 holds each key
 * with its list. load replaces the table only when that version is 0, and every table access locks
 * on entries.
 */
package inca.app.clientapi;

import app.core2.RecordStorage;
import app.core2.RecordStoreManager;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Enumeration;
import java.util.Hashtable;

public final class UserEntries {

    private Hashtable entries;
    private RecordStoreManager store;
    private boolean dirty;

    public UserEntries(RecordStoreManager store) {
        this.store = store;
        entries = new Hashtable();
    }

    /**
     * Values that are null or have two characters or fewer after trimming are ignored. A new key
     * gets an empty pool first.
     */
    public final void addEntry(String key, String value) {
        if (value == null) {
            return;
        }
        value = value.trim();
        if (value.length() <= 2) {
            return;
        }
        synchronized (entries) {
            Pool pool = (Pool) entries.get(key);
			if (pool == null) {
				pool = new Pool(this);
				entries.put(key, pool);
			}
			
			boolean updated = false;
			int index = -1;
			for (int i = 0; i < pool.count; ++i) {
				// Matching is exact and case-sensitive on the trimmed value.
				if (pool.names[i].equals(value)) {
					index = i;
					break;
				}
			}
			// Found further down: the entries above it shift one slot, so ["b","a","c"] plus "c"
			// becomes ["c","b","a"]. At index 0 nothing changes and dirty is left as it was.
			if (index > 0) {
				System.arraycopy(pool.names, 0, pool.names, 1, index);
				pool.names[0] = value;
				updated = true;
			} else if (index < 0) {
				// On a full pool the count is reduced first, so the last entry drops off. With
				// capacity 3, ["x","y","z"] plus "w" becomes ["w","x","y"].
				if (pool.count == pool.names.length) {
					pool.count--;
				}
				if (pool.count > 0) {
					System.arraycopy(pool.names, 0, pool.names, 1, pool.count);
				}
				pool.names[0] = value;
				pool.count++;
				updated = true;
			}
            dirty = dirty || updated;
        }
    }

    /**
     * Creates and registers an empty pool on first access, so the result is never null. It is the
     * live pool, and later addEntry calls change it in place.
     */
    public final Pool getEntry(String key) {
        synchronized (entries) {
            Pool pool = (Pool) entries.get(key);
			if (pool == null) {
				pool = new Pool(this);
				entries.put(key, pool);
			}
			
			return pool;
        }
    }

    /**
     * Returns false without touching storage when nothing changed. Otherwise it returns true even
     * when writing failed; in that case the catch sets dirty back to true so a later save retries.
     */
    public final boolean save() {
        if (!dirty) {
            return false;
        }
        RecordStorage store = null;
        try {
            store = this.store.openStore("user_entries", true);
            // A fresh store gets two empty records so that records 1 and 2 exist to be updated
            // below.
            if (store.getNumRecords() == 0) {
                store.addRecord(null, 0, 0);
				store.addRecord(null, 0, 0);
			}
			
			ByteArrayOutputStream byteOut = new ByteArrayOutputStream();
			DataOutputStream dataOut = new DataOutputStream(byteOut);	
			dataOut.writeInt(0);
			byte[] data = byteOut.toByteArray();
			store.updateRecord(1, data, 0, data.length);
			dataOut.close();
			
			byteOut = new ByteArrayOutputStream();
			dataOut = new DataOutputStream(byteOut);
			synchronized (entries) {
				
				dataOut.writeInt(entries.size());
				Enumeration keyList = entries.keys();
				while (keyList.hasMoreElements()) {
					String key = (String) keyList.nextElement();
					dataOut.writeUTF(key);
					Pool pool = (Pool) entries.get(key);
					int count = pool.count;
					String[] names = pool.names;
					
					dataOut.writeInt(count);
                    for (int i = 0; i < count; ++i) {
                        dataOut.writeUTF(names[i]);
                    }
                }
                // Cleared while still holding the lock, right after serializing. If the record
                // update that follows throws, the catch marks the table dirty again.
                dirty = false;
            }
			data = byteOut.toByteArray();
			store.updateRecord(2, data, 0, data.length);
			dataOut.close();
			
        } catch (Exception e) {
            dirty = true;
        } finally {
            if (store != null) {
                store.close();
            }
        }
        return true;
    }

    /**
     * A missing store leaves the table untouched, and any exception is swallowed. Because the
     * table is cleared before reading, a failure partway through leaves only the keys read so far.
     */
    public final void load() {
        RecordStorage store = null;
        try {
            store = this.store.openStore("user_entries", false);
            if (store != null) {
				byte[] data = store.getRecord(1);
				if (data != null) {	
					ByteArrayInputStream bIn = new ByteArrayInputStream(data);
					DataInputStream dIn = new DataInputStream(bIn);
					int version = dIn.readInt();
					dIn.close();
					
					if (version == 0) {
						data = store.getRecord(2);
						ByteArrayInputStream in = new ByteArrayInputStream(data);
						DataInputStream dataIn = new DataInputStream(in);						
						synchronized (entries) {
							entries.clear();
							int keys = dataIn.readInt();
							for (int n = 0; n < keys; ++n) {
								String key = dataIn.readUTF();
								Pool pool = new Pool(this);
								int count = dataIn.readInt();
								for (int i = 0; i < count; ++i) {
									// Names are stored before count is set. A stored count larger
									// than the pool's array throws here and ends the load.
									pool.names[i] = dataIn.readUTF();
								}
								pool.count = count;
								entries.put(key, pool);
							}
						}
						dataIn.close();
					}
                }
            }
        } catch (Exception e) {
        } finally {
            if (store != null) {
                store.close();
            }
        }
    }
}
