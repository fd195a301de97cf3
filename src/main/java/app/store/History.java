/*
 * Ten preallocated frames plus an int history and range fields; reset resets every frame and
 * clears counters, ranges and dirty, but keeps depth and the history array.
 */
package app.store;

public final class History
{
	public Frame[] frames = new Frame[10];
	public int size;
	public int[] history;
	public int position;
	public int mark;
	public int fromIndex;
	public int toIndex;
	public boolean dirty;
	public int depth;

	public History()
	{
		for (int i = 0; i < frames.length; i++)
			frames[i] = new Frame();

		size = 0;
		history = new int[20];
		position = 0;
		fromIndex = -1;
		toIndex = -1;
		dirty = false;
		depth = 0;
	}

	public final void reset()
	{
		for (int i = 0; i < frames.length; i++)
			frames[i].reset();

		size = 0;
		position = 0;
		fromIndex = -1;
		toIndex = -1;
		// mark is -1 after reset but 0 after construction.
		mark = -1;
		dirty = false;
	}
}
