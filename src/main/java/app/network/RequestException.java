package app.network;

/**
 * Thrown on network request failure.
 */
public final class RequestException extends Exception {
	/**
	 * Only msg is passed on to Exception; the request argument is not stored.
	 */
	public RequestException(NetworkRequest req, String msg) {
		super(msg);
	}
}
