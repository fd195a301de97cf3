/*
 * Reads the carousel data into a map from each type key to an array of string tables, which
 * getEntries hands out after readData has run; streams are served by the resource manager under
 * this loader's name.
 */
package inca.app.resource;

import app.core2.RecordStoreManager;
import app.core2.ResourceLoader;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;

public final class CarouselLoader extends ResourceLoader {

    private Hashtable entries;
	
    public CarouselLoader(RecordStoreManager callback) {
    	super(callback);
    	
    	name = "carousel";
    	path = "/carousel.bin";    	    	
    }

	protected final void readData(DataInputStream is) throws IOException {
		int count = is.readInt();
		Hashtable[] arr;
		Hashtable h;
		int count2;
		
		entries = new Hashtable();
		
		for(int i=0; i<count; i++) {
			String poiType = is.readUTF();
		
			// Layout per key: an int table count, then per table an int pair count and that many
			// UTF key/value pairs.
			arr = new Hashtable[is.readInt()];
			for(int j=0; j<arr.length; j++) {
				h = new Hashtable();	
				
				count2 = is.readInt();
				
				for(int k=0; k<count2; k++) {
					h.put(is.readUTF(), is.readUTF());
				}
				
				arr[j] = h;
			}
			entries.put(poiType, arr);
		}
	}

	public final Hashtable[] getEntries(String key) {
		// Null before readData has run; an unknown key gives null too.
		if (entries == null) {
			return null;
		}
		return (Hashtable[])entries.get(key);
	}
	
	public final InputStream openStream(String name)
	{
		return ResourceManager.getInstance().openStream(this.name, name);
	}	
}
