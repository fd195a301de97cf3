/*
 * Mutable record entry; reset sets id to 0 and every record field to -1.
 */
package app.store;

public final class Entry
{
	public int id;
	public short recordId;
	public byte recordDel;
	public short recordSize;
	public byte recordStat;

	public Entry()
	{
		reset();
	}

	public final void reset()
	{
		id = 0;
		recordId = -1;
		recordDel = -1;
		recordSize = -1;
		recordStat = -1;
	}
}
