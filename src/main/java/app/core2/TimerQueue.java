/*
 * Circular doubly linked ring of timer tokens sorted by fire time, guarded by a monitor shared
 * with TimerThread. enqueue sets fireTime to now plus the token's priority delay and inserts it
 * after tokens with equal times. waitForNext blocks until the head is due or the queue is
 * signalled. remove unlinks a token and can wake the waiter. shutdown empties the ring and waits
 * while the owner still runs.
 */
package app.core2;

final class TimerQueue
{

	TimerQueue(TimerThread timerThread, Object monitor)
	{
		owner = timerThread;
		head = null;
		this.monitor = monitor;
	}

	final long enqueue(TimerToken timer, boolean notify)
	{
		if (timer == null)
			return 0L;

		// A linked token is unlinked first, so it is never in the ring twice.
		if (timer.next != null)
			remove(timer, false);

		timer.fireTime = System.currentTimeMillis() + timer.priority;

		synchronized (monitor)
		{
			if (head == null)
			{
				timer.next = timer;
				timer.prev = timer;
				head = timer;
			}
			else
			{
				int ct = 0;
				TimerToken list = head;

				// find the first token that fires later, keeping the ring sorted
				while ((timer.fireTime >= list.fireTime) && (++ct > 0))
				{
					if ((list = list.next) == head)
						break;
				}

				timer.next = list;
				timer.prev = list.prev;

				list.prev.next = timer;
				list.prev = timer;

				// ct stays 0 only when the token fires before the head. With head times 100 and
				// 200 and a new time of 50, it becomes the new head.
				if (ct == 0)
					head = timer;
			}

			final long fireTime = head.fireTime;

			if (notify)
				monitor.notifyAll();

			return fireTime;
		}
	}

	final void remove(TimerToken t, boolean notify)
	{
		synchronized (monitor)
		{
			// An unlinked token only has its links cleared.
			if ((t.next == null) || (t.prev == null))
			{
				t.prev = null;
				t.next = null;
				return;
			}

			if (head == t)
			{
				if (head == t.next)
					head = null;
				else
					head = t.next;
			}

			t.prev.next = t.next;
			t.next.prev = t.prev;
			t.prev = null;
			t.next = null;

			if (notify)
				monitor.notifyAll();
		}
	}

	final TimerToken waitForNext(long time)
	{
		synchronized (monitor)
		{
			try
			{
				if (head == null)
				{
					monitor.wait();
				}
				else
				{
					long timeout;

					if ((timeout = head.fireTime - time) > 0L)
						monitor.wait(timeout);
				}
			}
			catch (InterruptedException e)
			{
			}
		}

		return head;
	}

	final void shutdown(boolean notify)
	{
		synchronized (monitor)
		{
			head = null;

			monitor.notifyAll();

			if (TimerThread.isRunning(owner))
			{
				try
				{
					monitor.wait();
				}
				catch (Exception e)
				{
				}
			}
		}
	}

	private TimerToken head;
	private final TimerThread owner;
	private Object monitor;
}
