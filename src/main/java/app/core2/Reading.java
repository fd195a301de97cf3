/*
 * Mutable holder for one int value, zero until set, with getter and setter.
 */
package app.core2;

public class Reading
{
	final public void setValue(int value)
	{
		this.value = value;
	}

	final public int getValue()
	{
		return value;
	}

	public Reading()
	{

	}

	private int value;

}
