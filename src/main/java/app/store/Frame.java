/*
 * Reusable mutable record of index, range, grid, label and child-list fields, put back to defaults
 * by reset.
 */
package app.store;

public final class Frame
{
	public byte mode;
	public short code;
	public int startIndex;
	public int endIndex;
	public int parentIndex;
	public String label;
	public int[] buffer;
	public int count;
	public int minValue;
	public int maxValue;
	public ItemList children;
	public boolean visible;
	public boolean enabled;
	public int rowStart;
	public int rowEnd;
	public int colStart;
	public int colEnd;
	public int weight;
	public int lineNo;

	public Frame()
	{
		// Created before reset, which calls children.reset.
		children = new ItemList();
		buffer = new int[20];

		reset();
	}

	public final void reset()
	{
		mode = 0;
		code = 0;
		startIndex = -1;
		endIndex = -1;
		// Min at Integer.MAX_VALUE and max at Integer.MIN_VALUE mark an empty range.
		minValue = 0x7fffffff;
		maxValue = 0x80000000;
		label = null;
		count = 0;
		parentIndex = -1;
		rowStart = -1;
		rowEnd = -1;
		colStart = -1;
		colEnd = -1;
		visible = true;
		enabled = false;

		// buffer, weight and lineNo keep their values across reset.
		children.reset();
	}
}
