/*
 * Runs one due timer token: unlinks it from its timer's queue, then calls its listener with the
 * token id.
 */
package app.core2;

final class ExpiryTask implements Runnable
{
	ExpiryTask(TimerThread timerThread)
	{
		timer = timerThread;
	}

	public final void run()
	{
		if (!entry.isLinked())
			return;

		try
		{
			TimerThread.getQueue(timer).remove(entry, false);

			removed = entry.listener.onTimer(entry.id);

			// If the listener returns true, the token is queued again, now plus its delay.
			if (removed)
				TimerThread.getQueue(timer).enqueue(entry, false);

			return;
		}
		catch (Throwable e)
		{
			return;
		}
	}

	private boolean removed;
	TimerToken entry;
	private final TimerThread timer;
}
