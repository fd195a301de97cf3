package app.network;

/**
 * Send HTTP requests to server.
 *
 */
public final class NetworkThread extends Thread {
	private RequestDispatcher owner;
	NetworkRequest current;
	private boolean stopped = false;
    public NetworkThread(RequestDispatcher owner, int num) {
    	super("Network thread #" + num );
        this.owner = owner;
    }

    /**
     * Dequeues under owner.lock and, when no request is returned, waits on the same lock within
     * the same hold, so a request queued in between is not missed; loops until cancel() sets
     * stopped.
     */
    public final void run() {
        while(!stopped) {
            synchronized (owner.lock) {
                current = owner.dequeue();

                // If no more requests available, wait for notify().
                if(current == null) {
                    try {
                        // Interrupts are swallowed; the loop re-checks stopped and the queue
                        // afterwards.
                        owner.lock.wait();
                    } catch (InterruptedException e) {
                    }
                    continue;
                }
            }

            if(current != null) {

                boolean process = true;

                // A non-zero connection status fails the request without opening a connection.
                byte err = owner.connection.getMode();
                if(err != 0) {
                    current.notifyError(err, "Network error");
                    process = false;
                }

                if(process) {
                    current.process();
                }

                current = null;
                synchronized (owner.lock) {
                    // Each finished request decrements the shared active count under the lock,
                    // then the loop dequeues again without waiting.
                    RequestDispatcher.activeCount--;

                    // pull next request immediately, without waiting for notify()
                    continue;
                }
            }

        }
    }
    /**
     * A thread blocked in wait() sees stopped only after it is notified.
     */
    final void cancel() {
        stopped = true;
        NetworkRequest req = current;
        if(req != null) {
            req.cancel(false, false);
        }
    }
}
