/*
 * Single-method listener that is handed an int value through onProgress.
 */
package app.core2;

public interface Callback2
{
	void onProgress(int value);
}
