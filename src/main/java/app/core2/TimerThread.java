package app.core2;

import app.core.Display2;

/**
 * Single timer thread. Tokens are scheduled through static methods, and due ones are handed to the
 * display thread via runAndWait.
 */
public final class TimerThread extends Thread
{
	public static final TimerToken schedule(TimerToken t, KeyFilter listener, int delayMs)
	{
		// Before start() nothing is scheduled and null is returned.
		if (instance == null)
			return null;

		// Generated ids count down from -1.
		if (t == null)
			t = new TimerToken(--idCounter);

		t.listener = listener;
		// Delays under 5 ms are raised to 5, so 0 becomes 5.
		t.priority = delayMs < 5 ? 5 : delayMs;

		instance.queue.enqueue(t, true);

		return t;
	}

	public static final TimerToken schedule(int id, KeyFilter listener, int delayMs)
	{
		TimerToken token;
		token = null;

		if (instance != null)
		{
			token = new TimerToken(id);
			token.listener = listener;
			token.priority = delayMs < 5 ? 5 : delayMs;

			instance.queue.enqueue(token, true);
		}

		return token;
	}

	/**
	 * Schedules t again from now; the same as schedule.
	 */
	public static final TimerToken restart(TimerToken t, KeyFilter listener, int delayMs)
	{
		return schedule(t, listener, delayMs);
	}

	public static final void cancel(TimerToken t)
	{
		// Tokens that are not linked are ignored.
		if ((instance != null) && (t != null) && (t.next != null))
			instance.queue.remove(t, true);
	}

	public static final void start(int value)
	{
		if (instance == null)
		{
			instance = new TimerThread();

			// 7 is above Thread.NORM_PRIORITY, which is 5.
			instance.setPriority(7);
			instance.start();
		}
	}

	public static final boolean stopAll()
	{
		boolean val = false;

		if ((instance != null) && (instance.isAlive()))
		{
			val = true;
			instance.running = false;
			instance.queue.shutdown(true);
			// Cleared so a later start() creates a new thread.
			instance = null;
		}

		return val;
	}

	private TimerThread()
	{
		super("AppTimer");

		lock = new Object();
		queue = new TimerQueue(this, lock);
		running = true;
	}

	public final void run()
	{
		while (running)
		{
			try
			{
				TimerToken next;
				long currentTime = System.currentTimeMillis();

				if ((next = queue.waitForNext(currentTime)) == null)
					continue;

				long timeout;
				// Due when at most 1 ms remains; otherwise the loop waits again.
				if ((timeout = next.fireTime - currentTime) > 1 || !running)
					continue;

				// One ExpiryTask is reused: the thread waits until the display thread has run it, so
				// a due token is handed off once and not again before it is unlinked.
				expiryTask.entry = next;

				Display2.getInstance().runAndWait(expiryTask);
			}
			catch (Throwable th)
			{
			}
		}

		// Releases shutdown(), which may be waiting on this lock.
		synchronized (lock)
		{
			lock.notifyAll();
		}
	}

	static TimerQueue getQueue(TimerThread thread)
	{
		return thread.queue;
	}

	static boolean isRunning(TimerThread timer)
	{
		return timer.running;
	}

	private TimerQueue queue;
	private Object lock;
	private boolean running = true;
	private ExpiryTask expiryTask = new ExpiryTask(this);

	private static int idCounter = 0;
	private static TimerThread instance;
}
