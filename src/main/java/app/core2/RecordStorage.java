/*
 * Record store access: add, read, size and update records by id, count them, close.
 */
package app.core2;

public interface RecordStorage
{
	int addRecord(byte[] data, int offset, int numBytes);

	int getRecordSize(int id);

	byte[] getRecord(int id);

	int close();

	int closeUntilNotOpen();

	int getNumRecords();

	int updateRecord(int id, byte[] data, int offset, int size);
}
