/*
 * Loads the font parameter file into BitmapFont and registers itself as BitmapFont's resource
 * loader when constructed, so its reads go through the resource manager under the name "fonts".
 */
package inca.app.resource;

import app.font.BitmapFont;
import app.core2.RecordStoreManager;
import app.core2.ResourceLoader;

import java.io.DataInputStream;
import java.io.InputStream;

public final class FontLoader extends ResourceLoader {
    
	protected FontLoader(RecordStoreManager callback) {
		super(callback);
    	
    	name = "fonts";
    	path = "/fonts/font_params.bin";    	    	
    	// The font ranges are read through this loader.
    	BitmapFont.resourceLoader = this;
	}

	public final InputStream openStream(String name)
	{
		return ResourceManager.getInstance().openStream(this.name, name);
	}
	
	protected final void readData(DataInputStream is)
	{
		BitmapFont.readFontParams(is);
		// The cache is cleared only after the new parameters are in place.
		BitmapFont.clearCache();
	}
}
