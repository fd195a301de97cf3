/*
 * Downloads an image for each entry in the owning handler's tweet list on a worker thread and
 * stores the decoded image back on that entry. run walks the list in order and passes each entry's
 * getLocale() value as the URL to downloadResource. Each result, including null on failure, goes
 * to setProxy, and the screen is scrolled to the top after every entry. Each download overwrites
 * the connection and request fields, so one instance fetches one URL at a time.
 */
package inca.app.handlers;

import app.core2.HttpConnection2;
import app.core2.HttpResponse;
import inca.session.SessionInfo;
import app.core.BaseImage;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Vector;

final class ImageLoader implements Runnable {

	private HttpConnection2 connection;
	private HttpResponse request;

	/**
	 * Runs on the thread started by TwitterLoginHandler.loadUserImage. The list is fetched once,
	 * but its size is read on every pass.
	 */
	public final void run() {
		Vector items = TwitterLoginHandler.getScreen(owner).getTweets();

		for (int i = 0; i < items.size(); i++) {
			SessionInfo inf = (SessionInfo)items.elementAt(i);
			inf.setProxy(downloadResource(inf.getLocale()));
			TwitterLoginHandler.getScreen(owner).scrollToTop();
		}
	}

	/**
	 * Returns an image only for HTTP 200 with a fully read body. Any other status, or any
	 * Throwable, is logged and yields null.
	 */
	private BaseImage downloadResource(String url) {
		DataInputStream in = null;
		ByteArrayOutputStream out = null;

		try {
			connection = TwitterLoginHandler.getScreen(owner).getScreenManager().getConnectionProvider();
			request = connection.open(url, 2, true);
			request.setHeader("User-Agent", "MapClient");

			int responseCode = request.getResponseCode();
			if (responseCode == 200) {
				in = new DataInputStream(request.openInputStream());
				byte[] buffer;
				// A length of -1 means the size is unknown. Otherwise exactly that many bytes are
				// read, and readFully throws EOFException if the stream ends early, which ends in
				// a null result.
				int length = (int)request.getLength();
				if (length != -1) {
					buffer = new byte[length];
					in.readFully(buffer);
				} else {
					// length unknown: read until end of stream
					out = new ByteArrayOutputStream();
					int ich;
					while ((ich = in.read()) != -1)
						out.write(ich);
					buffer = out.toByteArray();
					out.close();
					out = null;
				}
				in.close();
				in = null;
				return BaseImage.fromBytes(buffer, 0, buffer.length);
			} else
				System.out.println("got error from server on url " + url);
		} catch (IOException e) {
			e.printStackTrace();
		} catch (SecurityException s) {
			s.printStackTrace();
		} catch (Throwable t) {
			t.printStackTrace();
		} finally {
			// Both streams are set to null after a normal close, so these closes run only when
			// reading stopped part way.
			if (in != null)
				try {
					in.close();
				} catch (IOException e) {
				}
			if (out != null)
				try {
					out.close();
				} catch (IOException e) {
				}
		}
		return null;
	}

	private final TwitterLoginHandler owner;

	ImageLoader(TwitterLoginHandler owner) {
		this.owner = owner;
	}

}
