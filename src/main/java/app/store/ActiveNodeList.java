/*
 * Growable int set on an array, grown 100 slots at a time. add skips values already present, and
 * lookups scan linearly up to size.
 */
package app.store;

public final class ActiveNodeList
{
	public int[] values = new int[100];
	public int size = 0;

	public final void clear()
	{
		// Arrays grown past 100 are dropped back to the starting size.
		if (values.length > 100)
			values = new int[100];

		size = 0;
	}

	public final void add(int v)
	{
		if (!contains(v))
		{
			if (size >= values.length)
				grow();

			values[size] = v;
			size++;
		}
	}

	public final boolean contains(int v)
	{
		boolean contained = false;

		for (int i = 0; i < size; i++)
		{
			if (v == values[i])
			{
				contained = true;
				break;
			}
		}

		return contained;
	}

	public final int indexOf(int v)
	{
		int index = -1;

		for (int i = 0; i < size; i++)
		{
			if (v == values[i])
			{
				index = i;
				break;
			}
		}

		return index;
	}

	private void grow()
	{
		final int[] tmp = values;
		values = new int[tmp.length + 100];

		System.arraycopy(tmp, 0, values, 0, tmp.length);
	}

	public final void mergeInto(ActiveNodeList other)
	{
		int s = size + other.size;

		// Grows other first so the copy cannot overflow. Sizes 150 and 60 give 210, which grows a
		// 100-slot array to 300.
		while (s >= other.values.length)
			other.grow();

		for (int i = 0; i < size; i++)
		{
			if (!other.contains(values[i]))
			{
				other.values[other.size] = values[i];
				other.size++;
			}
		}
	}
}
