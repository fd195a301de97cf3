package inca.content;

import app.core2.SensorSink;
import app.core2.StringUtil;

/**
 * Hands the first request argument to the handler's connection on its own thread.
 */
final class RequestThread extends Thread
{
	// Private Members...
	private final ContentRequestHandler handler;
	private final String[] args;
	
	// Constructor...
	RequestThread(ContentRequestHandler handler, String[] args)
	{
		this.handler = handler;
		this.args = args;
	}

	public final void run()
	{
		// Any exception, such as an empty argument array, ends the thread after its stack trace is printed.
		try
		{
			// Fetch connection of the handler...
			final SensorSink connection = ContentRequestHandler.getConnection(this.handler);

			// Delegate request to connection...
			connection.accept(StringUtil.parseParams(this.args[0]));
		}
		catch (Exception e)
		{
			// request failed...	
			e.printStackTrace();
		}
	}
}
