/*
 * Keeps a single queue of notifications and shows at most one, the current one, on the screen
 * given by setScreen. enqueue appends and either shows the next entry or preempts the current one
 * for a higher status. showNext drops expired entries and picks the highest-status entry whose
 * bits match the screen mask. clearCurrent ends the current notification, keeping it queued when
 * it was preempted while persistent, then shows the next one.
 */
package app.screen;

import java.util.Enumeration;
import java.util.Vector;

public final class NotificationQueue
{
	private static NotificationQueue instance;
	Notification current;
	private Vector queue;
	private AppScreen screen;
	/**
	 * Screen priority taken in setScreen; a notification is eligible when getWidth() AND this mask
	 * is above 0.
	 */
	private int layerMask;
	/**
	 * Preempted persistent notification that clearCurrent leaves queued so it can be shown again.
	 */
	private Notification resumable;
	private Vector listeners;

	private NotificationQueue()
	{
		queue = new Vector();
		listeners = new Vector();
	}

	public static NotificationQueue getInstance()
	{
		if (instance == null) {
			instance = new NotificationQueue();
		}
		return instance;
	}

	public final Notification getCurrent()
	{
		return current;
	}

	/**
	 * Preempts only for a strictly higher status. Example: current status 2 and new status 3 sends
	 * state 5 and animates the current one out; a new status of 2 just waits in the queue.
	 */
	public final void enqueue(Notification notification)
	{
		queue.addElement(notification);
		if (current != null)
		{
			if ((notification.getStatus() > current.getStatus()) && (current != null))
			{
				updateState(current, 5);
				if ((current.getPhase() != 2) && current.isPersistent()) {
					resumable = current;
				}
				current.animateTo(1);
			}
		}
		else
		{
			showNext();
		}
	}

	/**
	 * force removes at once, clearing the screen if the entry was current and sending state 3.
	 * Without force, the current entry is animated out and any other entry is dropped silently.
	 */
	public final void remove(Notification notification, boolean force)
	{
		if (notification == null) {
			return;
		}
		if (force)
		{
			if (queue.contains(notification)) 
			{
				if (notification == current)
				{
					current = null;
					AppScreen screen = notification.parentLayer;
					if (screen != null) {
						screen.clearNotifications();
					}
				}
				updateState(notification, 3);
				queue.removeElement(notification);
			}
		}
		else if (notification == current) 
		{
			notification.animateTo(1);
		}
		else if (queue.contains(notification)) 
		{
			queue.removeElement(notification);
		}
	}

	public final void removeByPrefix(boolean find, String name, boolean audio)
	{
		// Walks backwards so removeElementAt does not shift entries not yet checked.
		for (int index = queue.size() - 1; index >= 0; index--)
		{
			Notification notification = (Notification) queue.elementAt(index);
			if (notification.name.startsWith(name)) 
			{
				if ((notification == current) && (notification.parentLayer != null)) {
					notification.parentLayer.clearNotifications();
				}
				if (notification == current) {
					current = null;
				}
				queue.removeElementAt(index);
			}
		}
	}



	/**
	 * A resumable current entry not in phase 3 stays queued and only the resumable mark is
	 * cleared; any other current entry leaves the queue.
	 */
	public final void clearCurrent()
	{
		if ((current == null) || ((resumable == current) && (current.getPhase() != 3))) 
		{
			resumable = null;
		}
		else {
			queue.removeElement(current);
		}
		current = null;
		showNext();
	}

	/**
	 * null is ignored. A current entry outside the new mask stops being current but stays queued.
	 */
	public final void setScreen(AppScreen newScreen)
	{
		if (newScreen == null) {
			return;
		}
		int mask = newScreen.getPriority();
		if (current != null)
		{
			if ((current.getWidth() & mask) > 0) {
				newScreen.setNotification(current);
			} else {
				current = null;
			}
		}
		screen = newScreen;
		layerMask = mask;
		showNext();
	}

	/**
	 * Does nothing while an overlay or a notification is shown. An entry expires when animDuration
	 * is nonzero and startTime plus animDuration is at or before now. Ties keep the earliest entry
	 * because the comparison is strict. Example: width 3 AND mask 2 gives 2, so it is eligible;
	 * width 1 AND mask 2 gives 0.
	 */
	private void showNext()
	{
		boolean overlay = ScreenManager.hasOverlay();
		boolean showingNotification = (screen != null) && screen.hasNotification();
		if (overlay || showingNotification) {
			return;
		}
		Notification crossfadeCandidate = null;
		long now = System.currentTimeMillis();
		for (int index = 0; index < queue.size(); index++)
		{
			Notification notification = (Notification) queue.elementAt(index);
			if ((notification.animDuration != 0) && (notification.startTime + notification.animDuration <= now)) {
				queue.removeElementAt(index);
				// the next element moved into this slot
				index--;
				continue;
			}
			if ((notification.getWidth() & layerMask) > 0) {
				if ((crossfadeCandidate == null) || (notification.getStatus() > crossfadeCandidate.getStatus())) {
					crossfadeCandidate = notification;
				}
			}
		}

		if (crossfadeCandidate != null) {
			current = crossfadeCandidate;
			screen.setNotification(current);
		}
	}

	/**
	 * Runs the entry's onStep before the current screen's display lock is set; a null entry does
	 * nothing.
	 */
	final void updateState(Notification callback, int state)
	{
		if (callback == null) {
			return;
		}
		callback.onStep(state);
		AppScreen screen = ScreenManager.getCurrentScreen();
		if (screen != null)
		{
			screen.setDisplayLock(state);
			for (Enumeration hooks = listeners.elements(); hooks.hasMoreElements();) {
				hooks.nextElement();
			}
		}
	}
}
