/*
 * A named thread whose only work is to pass its request to NetworkRequest.releaseResources.
 */
package app.network;

final class RequestThread extends Thread {
    private final NetworkRequest request;

    RequestThread(NetworkRequest req, String name) {
        super(name);
        this.request = req;
    }

    public final void run() {
        NetworkRequest.releaseResources(this.request);
    }
}
