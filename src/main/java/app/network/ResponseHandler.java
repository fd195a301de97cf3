/*
 * Relays events for one message and listener to the dispatcher. A timeout clears the auth task and
 * wakes lock waiters; a command cancels the message, then reports code and text.
 */
package app.network;

import app.core2.CommandListener;
import app.core2.ItemListener;
import app.core2.Message;

/**
 * Wraps an HttpRequest and its ResponseListener and reports back to the dispatcher.
 */
final class ResponseHandler implements CommandListener {
    private Message request;
    private ItemListener listener;
    private final RequestDispatcher owner;

    public ResponseHandler(RequestDispatcher owner, Message request, ItemListener listener) {
        this.owner = owner;
        this.listener = listener;
        this.request = request;
    }

    public final void onTimeout() {
        synchronized (owner.lock) {
            RequestDispatcher.clearAuthTask(owner, null);
            owner.lock.notifyAll();
        }
    }

    /**
     * The cancel runs before the listener is told.
     */
    public final void onCommand(byte code, String message) {
        owner.cancel(request, false);
        listener.onMessage(request, code, message);
    }
}
