package inca.content;

import app.core2.Callback;
import app.core2.RequestSink;
import app.core2.SensorSink;

import javax.microedition.content.ContentHandlerServer;
import javax.microedition.content.Invocation;
import javax.microedition.content.Registry;
import javax.microedition.content.RequestListener;

public class ContentRequestHandler implements RequestSink, RequestListener
{
	// Private Members...	
	private ContentHandlerServer server;
	private Callback listener;
	private SensorSink connection;

	// RequestListener Methods... 
	public void invocationRequestNotify(ContentHandlerServer server)
	{
		// Notify listener...
		if (this.listener != null)
		{
			// Told before the request is fetched, so it runs even if fetching fails.
			this.listener.requestReceived();
		}
		
		// Fetch request and its arguments...
		final Invocation invocation = server.getRequest(false);
		// Finished as OK straight after the hand-off, so the status never reflects whether the
		// request succeeded.
		final String[] args = invocation.getArgs();
	
		// Spawn request...
		new RequestThread(this, args).start();
	
		// Finish with status OK...
		server.finish(invocation, Invocation.OK);
	}

	// Public Methods...
	public final void register(SensorSink connection, String constant, Callback listener)
	{
		try
		{
	        this.listener = listener;
	        this.connection = connection;
	        
	        // Get server for the content handler id...
			this.server = Registry.getServer(constant);
			// Set last, so no notification can arrive before the connection is stored.
			this.server.setListener(this);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		} 
	}

	// Static Package-Private Methods...	
	static SensorSink getConnection(final ContentRequestHandler source)
	{
		return source.connection;
	}
}
