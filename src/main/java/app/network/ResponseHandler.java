package app.network;

import app.ui.http.HttpRequest;
import app.ui.http.ResponseListener;
import app.ui.http.ResponseSink;

/**
 * Wraps an HttpRequest and its ResponseListener and reports back to the dispatcher.
 */
final class ResponseHandler implements ResponseSink {
    private HttpRequest request;
    private ResponseListener listener;
    private final RequestDispatcher owner;

    public ResponseHandler(RequestDispatcher owner, HttpRequest request, ResponseListener listener) {
        this.owner = owner;
        this.listener = listener;
        this.request = request;
    }

    /**
     * Clears the dispatcher's auth task under its lock, then wakes every thread waiting on that
     * lock.
     */
    public final void release() {
        synchronized (owner.lock) {
            RequestDispatcher.clearAuthTask(owner, null);
            owner.lock.notifyAll();
        }
    }

    /**
     * Cancels the request with the dispatcher first, then reports the error to the listener.
     */
    public final void fail(byte code, String message) {
        owner.cancel(request, false);
        listener.onError(request, code, message);
    }
}
