package app.core2;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Stream access plus metadata such as the status code and the content length.
 */
public interface HttpResponse
{
	int getResponseCode() throws IOException;

	OutputStream openOutputStream() throws IOException;

	void close() throws IOException;

	InputStream openInputStream() throws IOException;

	void setHeader(String key, String value) throws IOException;

	long getLength() throws IOException;

	void setMethod(String method) throws IOException;

	String getHeader(String key);
}
