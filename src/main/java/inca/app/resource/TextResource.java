/*
 * Reads "/text.bin" through the inherited load and hands all its bytes to StringPool.load;
 * openStream fetches other files stored under the "text" name.
 */
package inca.app.resource;

import app.map.util.StringPool;

import app.core2.RecordStoreManager;
import app.core2.ResourceLoader;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

public final class TextResource extends ResourceLoader {

public TextResource(RecordStoreManager host) {
	super(host);
	name = "text";
	path = "/text.bin";
}

// public methods
public final InputStream openStream(String resourceName) {

	return ResourceManager.getInstance().openStream(name, resourceName);
}

// methods (protected)
protected final void readData(DataInputStream dis) throws IOException {

	ByteArrayOutputStream out = new ByteArrayOutputStream();

	byte[] buffer = new byte[1024];
	int bytesRead;
	// The stream is copied whole in 1 KB chunks; a read of 0 or -1 stops it.
	while ((bytesRead = dis.read(buffer)) > 0) {
		out.write(buffer, 0, bytesRead);
	}
	out.close();
	
	StringPool.load(out.toByteArray());
}
}
