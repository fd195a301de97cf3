/*
 * Source of readings by id, configured with an int array, then started and closed.
 */
package app.core2;

public interface SensorSource
{
	void configure(int arr[]);

	void start();

	void close();

	Reading getReading(int id);
}
