package app.core2;

/**
 * RecordStoreManager.openStore returns this type, or null when opening fails.
 */
public interface RecordStorage
{
	int write(byte[] values, int index, int value2);

	int getRecordSize(int id);

	byte[] readRecord(int id);

	int getSizeAvailable();

	int getNextRecordId();

	int getNumRecords();

	int readInto(int id, byte[] values, int index, int len);
}
