/*
 * Reads and writes resources kept in record stores opened through a shared host set by setStore,
 * which must be called before the other methods. The first three records of a store form a header:
 * a version string in record 1 and a key index in record 2. Data records get the ids that
 * buildIndex and writeRecord assign. loadVersion and clearRecords prepare a resource group's
 * store, and readResourceBytes looks one resource up through the index. Most read methods turn
 * failures into null or false.
 */
package inca.app.resource;

import app.core2.RecordStoreManager;
import app.core2.RecordStorage;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;

public class ResourceStore {
    // host
    private static RecordStoreManager store;

    // sets the host used to open record stores
    public static void setStore(RecordStoreManager store) {
        ResourceStore.store = store;
    }

    public static void loadVersion(ResourceGroup resGroup, boolean scratch) {
        try {
            // The store is opened without creating it; a store lacking a version string is reset
            // through clearRecords before reading.
            resGroup.store = store.openStore(resGroup.getName(), false);

            String desc = null;
            if (resGroup.store != null) {
                if (!hasContent(resGroup.store)) {
                    clearRecords(resGroup);
                }

                byte[] buffer = resGroup.store.getRecord(1);
                if (buffer != null) {
                    DataInputStream dis = new DataInputStream(new ByteArrayInputStream(buffer));
                    desc = dis.readUTF();
                    dis.close();
                }
            }
            // With no stored version, the bundled "/<group name>.ver" file supplies it; desc stays
            // null if neither exists.
            if (desc == null) {
                // read from resources
                String path = (new StringBuffer()).append("/").append(resGroup.getName()).append(".ver").toString();
                InputStream is = resGroup.getClass().getResourceAsStream(path);
                if (is != null) {
                    DataInputStream dis = new DataInputStream(is);
                    desc = dis.readUTF();
                    is.close();
                }
            }

            resGroup.setDescription(desc);

        } catch (Exception e) {
            // anything went wrong, reset the group
            resGroup.records = new String[0];
            resGroup.count = 0;
        }
    }

    public static Hashtable readIndex(RecordStorage rs) {
        Hashtable index = null;
        try {
            // read resource index
            if (rs != null) {
                index = buildIndex(rs);
            }
        } catch (Exception e) {}
        return index;
    }

    public static RecordStorage openRecordStore(String rmsName) {
        RecordStorage rs = null;
        try {
            rs = store.openStore(rmsName, false);
        } catch (Exception e) {}
        return rs;
    }

    public static byte[] readResourceBytes(String rmsName, String resPath) {
        byte[] buffer = null;
        RecordStorage rs = null;

        try {
            rs = store.openStore(rmsName, false);

            if (rs != null) {
                // read resource index
                Hashtable index = buildIndex(rs);

                // read specific resource
                Integer pos = (Integer)index.get(resPath);
                // Unknown paths, a missing store or any read error give null; the store is closed
                // in every case where it was opened.
                if (pos != null) {
                    buffer = rs.getRecord(pos.intValue());
                }
            }
        } catch (Exception e) {}

        if (rs != null) {
            rs.close();
        }

        return buffer;
    }

    public static byte[] readRecord(RecordStorage rs, int id) {
        byte[] buffer = null;
        if (rs != null) {
            buffer = rs.getRecord(id);
        }
        return buffer;
    }

    private static Hashtable buildIndex(RecordStorage rs) throws IOException {
        // The key count is the record count minus two, and key i maps to record id i + 3, so with
        // 5 records keys 0 to 2 map to records 3 to 5. The capacity keeps the fill near 0.7, under
        // Hashtable's 0.75 load factor, so filling causes no rehash.
        int index = rs.getNumRecords() - 3 + 1;
        Hashtable indexTable = new Hashtable(10 * index / 7);

        byte[] buffer = rs.getRecord(2);
        if (buffer != null) {
            DataInputStream indexStream = new DataInputStream(new ByteArrayInputStream(buffer));
            for (int i = 0; i < index; i++) {
                String key = indexStream.readUTF();
                indexTable.put(key, new Integer(i + 3));
            }
            indexStream.close();
        }

        return indexTable;
    }

    public static void writeRecord(RecordStorage rs, byte[] buffer, int pos) {
        pos = pos + 3; // index (first 3 records are reserved)
        int error = 0;
        int i = rs.getNumRecords();
        // Appends empty records until the store holds pos records and stops at the first nonzero
        // error code; with 3 records and pos 5, two records are added.
        while ((i++ < pos) && (error = rs.addRecord(null, 0, 0)) == 0) {}

        if (error == 0) {
            // write data
            error = rs.updateRecord(pos, buffer, 0, buffer.length);
        }

        // Error code -3 from growing or updating marks the content download as cancelled; other
        // errors are dropped.
        if ((error != 0) && (error == -3)) {
            ContentDownloader.getInstance().cancelled = true;
        }
    }

    public static boolean hasData(String resource) {
        boolean has = false;
        RecordStorage store = null;
        try {
            store = ResourceStore.store.openStore(resource, false);
            if (store != null) {
                has = hasContent(store);
            }
        } catch (Exception e) {}

        if (store != null) {
            store.close();
        }

        return has;
    }

    private static boolean hasContent(RecordStorage store) {
        boolean has = false;

        try {
            byte[] buffer = store.getRecord(1);
            if (buffer != null) {
                DataInputStream dis = new DataInputStream(new ByteArrayInputStream(buffer));
                String ver = dis.readUTF();
                dis.close();
                // Content means record 1 holds a non-empty version string.
                if (ver.length() > 0) {
                    has = true;
                }
            }
        } catch (Exception e) {}

        return has;
    }

    public static void clearRecords(ResourceGroup resGroup) {
        try {
            // A dirty group is left untouched.
            if (!resGroup.dirty) {
                boolean clear = false;
                boolean success = false;

                if (resGroup.store == null) {
                    clear = true;
                } else if (resGroup.store.getNumRecords() == 0 && store.recordCount(resGroup.getName()) == 0) {
                    clear = true;
                }

                if (clear) {
                    resGroup.store = store.openStore(resGroup.getName(), true);
                    if (resGroup.store != null) {
                        // reserve the 3 header records
                        resGroup.store.addRecord(null, 0, 0);
                        resGroup.store.addRecord(null, 0, 0);
                        resGroup.store.addRecord(null, 0, 0);

                        resGroup.dirty = true;
                        success = true;
                    }
                }

                if (!success) {
                    String sErrorText = (new StringBuffer()).append("ResourceStoreManager.clearResourceRMS: RMS ")
                                .append(resGroup.getName()).append(" failed to clear").toString();
                    throw new Exception(sErrorText);
                }
            }
        } catch (Throwable thrown) {
            // sneakyThrow never returns; writing throw here lets the compiler accept the method's
            // end while the original Throwable propagates unchanged.
            throw sneakyThrow(thrown);
        }
    }

    // rethrows a checked exception without declaring it
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
