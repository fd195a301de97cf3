package app.core2;

import java.io.InputStream;
import java.io.OutputStream;

/**
 * Stream access plus metadata such as size and last modification.
 */
public interface HttpResponse
{
	int size();

	OutputStream openOutput();

	void flush();

	InputStream openInput();

	void rename(String url, String name);

	long lastModified();

	void setName(String name);

	String readText(String mode);
}
