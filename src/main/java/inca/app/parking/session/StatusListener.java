package inca.app.parking.session;

/**
 * Interface StatusListener
 * Receives the status code of a parking server request.
 */
public interface StatusListener
{
    /**
     * Gets the server's response_type, -1 when it is absent, or 3 when the request failed or the
     * response could not be parsed.
     */
    public abstract void onStatus(int status);
}
