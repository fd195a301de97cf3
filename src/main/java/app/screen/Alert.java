package app.screen;

import app.core.Command2;
import app.core.Component;

/**
 * The name most screens use for a DialogContainer they build themselves: the same dialog, made with
 * the same arguments.
 */
public class Alert extends DialogContainer
{
	public Alert(String message, Command2 left, Command2 right)
	{
		super(message, left, right);
	}

	public Alert(String message, boolean dismissOnClick)
	{
		super(message, dismissOnClick);
	}

	public Alert(Component content, Command2 left, Command2 right)
	{
		super(content, left, right);
	}
}
