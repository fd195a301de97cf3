package app.core2;

/**
 * Prefetches by an array of ids, then returns single Readings by id.
 */
public interface SensorSource
{
	void prefetch(int arr[]);

	void compact();

	void clearAll();

	Reading getEntry(int id);
}
