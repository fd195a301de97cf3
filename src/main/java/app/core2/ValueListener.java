/*
 * Listener for key/value updates and for a refresh notice.
 */
package app.core2;

public interface ValueListener
{
	void onValue(String key, String value);

	void onRefresh();
}
