package inca.app.resource;

import app.font.BitmapFont;
import app.map.data.LoadListener;
import app.map.data.ResourceLoader;

import java.io.DataInputStream;
import java.io.InputStream;

public final class FontLoader extends ResourceLoader {
    
	protected FontLoader(LoadListener callback) {
		super(callback);
    	
    	resourceName = "fonts";
    	resourcePath = "/fonts/font_params.bin";    	    	
    	// The font ranges are read through this loader.
    	BitmapFont.resourceLoader = this;
	}

	public final InputStream openStream(String name)
	{
		return ResourceManager.getInstance().openStream(resourceName, name);
	}
	
	/**
	 * The cache is cleared only after the new parameters are in place, so nothing built from the
	 * old parameters is reused.
	 */
	protected final void readData(DataInputStream is)
	{
		BitmapFont.readFontParams(is);
		BitmapFont.clearCache();
	}
}
