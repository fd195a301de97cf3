/*
 * Listener told when something becomes enabled or disabled.
 */
package app.core2;

public interface Style
{
	void onEnabled(boolean flag);
}
