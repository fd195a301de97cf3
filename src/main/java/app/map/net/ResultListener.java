package app.map.net;

/**
 * Hears a Session's course: started, failed (status and message), done (ok or not), and each data
 * message, answering whether it was taken.
 */
public interface ResultListener {

    void onSessionStart(Session session);

    void onSessionError(Session session, byte status, String message);

    void onSessionDone(Session session, boolean ok);

    boolean onSessionData(Session session, byte messageId, byte[] data);
}
