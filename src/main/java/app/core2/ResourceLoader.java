/*
 * Base for one-shot resource loading. load gets a stream for path from the subclass, wraps it in a
 * DataInputStream and hands it to readData. It marks the loader loaded only when that finishes.
 * Later calls return true at once. A null stream or any exception leaves loaded false.
 */
package app.core2;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

public abstract class ResourceLoader
{
	public static final String[] RESOURCE_DIRS =
	{
	    "text", "images", "sounds", "languages", "countries",
	    "charset", "fonts", "ctemplate", "customization",
	    "carousel", "dictionary", "lwuit"
	};

	protected ResourceLoader(RecordStoreManager store)
	{
		this.host = store;
	}

	public boolean load()
	{
		if (loaded)
			return true;

		try
		{
			DataInputStream input = null;
			InputStream inputStream = openStream(path);
			new StringBuffer().append("Loading ").append(path).toString();

			if (inputStream != null)
			{
				input = new DataInputStream(inputStream);

				try
				{
					readData(input);
				}
				finally
				{
					// Closed in finally, so the stream is released even when readData throws.
					input.close();
				}

				loaded = true;
			}
		}
		catch (Exception e)
		{
		}

		return loaded;
	}

	public void unload()
	{
	}

	public abstract InputStream openStream(String s);

	protected abstract void readData(DataInputStream dataInputStream) throws IOException;

	protected RecordStoreManager host;
	protected String path;
	public String name;

	public boolean loaded = false;
}
