package app.map.net;

/**
 * Hears how a connection setting (the APN) was taken: refused with a code and message, or accepted
 * (onDismiss).
 */
public interface ConnectionListener {

    void onError(byte code, String message);

    void onDismiss();
}
