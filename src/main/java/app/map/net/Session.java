package app.map.net;

/**
 * A connection session with the server (the APN screen's way out): it sends its request, and the
 * listener hears how it starts, the data it gets and how it ends.
 */
public interface Session {

    void send(ResultListener listener);
}
