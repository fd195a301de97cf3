/*
 * Opens an input stream for a resource chosen by an int id.
 */
package app.core2;

import java.io.InputStream;

public interface StreamSource
{
	InputStream openStream(int id);
}
