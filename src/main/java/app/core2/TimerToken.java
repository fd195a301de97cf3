/*
 * Timer queue node: an id, a delay in priority, a fire time and ring links; it counts as linked
 * while next is non-null.
 */
package app.core2;

public final class TimerToken
{
	public TimerToken(int id)
	{
		this.id = id;
	}

	public final boolean isLinked()
	{
		if (next != null)
			return true;

		return false;
	}

	public int id;

	protected long fireTime;

	TimerToken prev;
	TimerToken next;
	KeyFilter listener;

	public int priority;
}
