/*
 * Growable Entry list, grown by five when full. reset resets entries in place and keeps them in
 * their slots.
 */
package app.store;

public final class ItemList
{
	public ItemList()
	{
		reset();
	}

	public final void reset()
	{
		for (int i = 0; i < items.length; i++)
			if (items[i] != null)
				items[i].reset();

		count = 0;
		selectedIndex = -1;
		lastIndex = -1;
	}

	public final void add(Entry entry)
	{
		if (count == items.length)
		{
			Entry[] tmp = new Entry[count + 5];

			System.arraycopy(items, 0, tmp, 0, count);

			items = tmp;
		}

		items[count] = entry;
		count++;
	}

	public Entry[] items = new Entry[10];
	public int count;
	public int selectedIndex;
	public int lastIndex;
}
