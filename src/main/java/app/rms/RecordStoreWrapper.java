/*
 * Adapts a MIDP RecordStore to the RecordStorage interface by turning exceptions into plain
 * results. Writes and closes return 0 on success, -3 when the store is full and -2 for any other
 * failure. Reads return null or 0 on failure, so callers cannot tell a failed read from an empty
 * result.
 */
package app.rms;

import app.core2.RecordStorage;

import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreFullException;
import javax.microedition.rms.RecordStoreNotOpenException;

public final class RecordStoreWrapper implements RecordStorage
{
    private RecordStore store;

    public RecordStoreWrapper(RecordStore recordStore, String name)
    {
        store = recordStore;
    }

    public final int updateRecord(int id, byte[] data, int offset, int size)
    {
        int r = 0;
        try
        {
            // setRecord replaces the whole record with size bytes of data taken from offset.
            store.setRecord(id, data, offset, size);
        }
        catch (RecordStoreFullException re)
        {
            // A full store gets its own code so callers can tell lack of space apart from other
            // errors such as a bad id.
            r = -3;
        }
        catch (Exception e)
        {
            r = -2;
        }
        return r;
    }

    public final int close()
    {
        int r = 0;
        try
        {
            store.closeRecordStore();
        }
        catch (Exception e)
        {
            r = -2;
        }
        return r;
    }

    public final byte[] getRecord(int id)
    {
        byte[] b = null;
        try
        {
            // Both a failed read and a record with no data give null.
            b = store.getRecord(id);
        }
        catch (Exception e)
        {
        }
        return b;
    }

    public final int addRecord(byte[] data, int offset, int numBytes)
    {
        int r = 0;
        try
        {
            store.addRecord(data, offset, numBytes);
        }
        catch (RecordStoreFullException re)
        {
            r = -3;
        }
        catch (Exception e)
        {
            r = -2;
        }
        return r;
    }

    /**
     * RecordStore counts its opens, and each closeRecordStore call undoes one. The loop keeps
     * closing, 50 ms apart, until a call throws RecordStoreNotOpenException, which ends with 0;
     * any other exception gives -2.
     */
    public final int closeUntilNotOpen()
    {
        int r = 0;
        try
        {
            while (true)
            {
                store.closeRecordStore();
                Thread.sleep(50L);
            }
        }
        catch (RecordStoreNotOpenException re)
        {
            // the store is fully closed now
        }
        catch (Exception e)
        {
            r = -2;
        }
        return r;
    }

    public final int getRecordSize(int id)
    {
        int size = 0;
        try
        {
            // A missing id or a closed store yields 0, the same as an empty record.
            size = store.getRecordSize(id);
        }
        catch (Exception e)
        {
        }
        return size;
    }

    public final int getNumRecords()
    {
        int num = 0;
        try
        {
            num = store.getNumRecords();
        }
        catch (Exception e)
        {
        }
        return num;
    }
}
