/*
 * Consumer that takes an array of strings and returns a string.
 */
package app.core2;

public interface SensorSink
{

	String accept(String[] values);
}
