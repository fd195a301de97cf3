package inca.app.resource;

import app.core.config.ResourceConfig;
import app.screen.Themes;
import app.core2.RecordStoreManager;
import app.core2.ResourceLoader;

import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Hashtable;

/**
 * Loads the theme file (/theme.res, app.core.resource.ResourceReader's layout) and hands its
 * tables to ResourceConfig.
 */
public final class LwuitLoader extends ResourceLoader
{
	/**
	 * Instantiates a new LWUIT loader.
	 * 
	 * @param callback loading completion callback
	 */
	protected LwuitLoader(RecordStoreManager callback)
	{
		super(callback);

		name = "lwuit";
		path = "/theme.res";
	}

	public final InputStream openStream(String name)
	{
		return ResourceManager.getInstance().openStream(this.name, name);
	}

	protected final void readData(DataInputStream is)
	{
		int i;
		
		// Load themes
		app.screen.ResourceLoader loader = app.screen.ResourceLoader.load(is, getClass());
		// Each theme named in Themes.themeNames is looked up in the resource file and passed on in
		// that order. A missing name throws in getTable, which leaves the group not loaded.
		for(i=0; i<Themes.themeNames.length; i++)
		{
			Hashtable theme = loader.getTable(Themes.themeNames[i]);
			ResourceConfig.getInstance().addTheme(theme);
		}
	}

}
