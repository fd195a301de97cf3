package app.network;

import app.core2.ValueListener;
import app.core2.HttpConnection2;
import app.core2.Message;
import app.core2.ItemListener;

import java.util.Enumeration;
import java.util.Vector;

/**
 * Process-wide dispatcher. Requests wait in a Vector until a worker thread takes one through
 * dequeue, and every queue change is made while holding the queue monitor.
 */
public final class RequestDispatcher implements ValueListener {

    static RequestDispatcher instance;

    public String mode = "FF";
    public static boolean active = true;
    public static String token = "";

    /**
     * Thread pool executing the HTTP exchanges.
     */
    private NetworkThread[] workers;

    /**
     * Number of requests taken from the queue.
     */
    static int activeCount = 0;

    static boolean credentialsSet = false;

    public ItemListener listener;

    /**
     * The status text of the last login reply (type 11), set by the session handler.
     */
    public String statusText;

    /**
     * Pending requests awaiting a worker.
     */
    Vector queue = new Vector();

    public int retryCount = 2;
    public int timeoutMs = 900000;
    public static int defaultPriority = -1;
    public static int requestCounter = 0;
    static boolean debugEnabled = false;

    // The queue is the one monitor: workers wait on it and new requests notify it.
    final Object lock = queue;

    static String userName;
    static String password;

    HttpConnection2 connection;

    boolean keepAlive;

    /**
     * The HTTP authentication in progress, or null.
     */
    private ResponseHandler pendingAuth = null;

    /**
     * True while requests are held until authentication completes.
     */
    private boolean waitingForAuth = false;

    private long lastActivity = 0L;

    /**
     * Creates the dispatcher with the given number of worker threads.
     */
    private RequestDispatcher(HttpConnection2 connection, int threadCount,
                              int priority, boolean keepAlive) {
        this.keepAlive = keepAlive;
        this.connection = connection;
        this.workers = new NetworkThread[threadCount];
        int thread = 0;
        while (thread < threadCount) {
            NetworkThread worker = new NetworkThread(this, thread);

            if (priority > 0) {
                worker.setPriority(priority);
            }

            this.workers[thread] = worker;
            worker.start();
            thread++;
        }
    }

    public static synchronized RequestDispatcher initialize(
            ItemListener listener2, HttpConnection2 connection2,
            String baseUrl, int retries, int timeoutMs,
            boolean keepAlive, boolean statsEnabled, boolean debug) {

        if (instance == null) {
            // Only the first call creates the instance, with two workers at priority 4. Later
            // calls keep those workers and only replace the listener and the base URL.
            instance = new RequestDispatcher(connection2, 2, 4, true);
        }
        instance.listener = listener2;

        if (baseUrl != null) {
            String base = baseUrl.trim();
            // A base URL of three or fewer characters after trimming is ignored, so the previous
            // NetworkRequest.baseUrl stays.
            if (base.length() > 3) {
                NetworkRequest.baseUrl = base;
            }
        }

        NetworkRequest.statsEnabled = statsEnabled;
        return instance;
    }

    public static synchronized RequestDispatcher getInstance() {
        if (instance == null) {
            return null;
        }
        return instance;
    }

    /**
     * Workers are cancelled first. The queue is then emptied and every thread waiting on it is
     * woken. The instance itself stays set.
     */
    public static synchronized void shutdown() {
        if (instance == null) {
            return;
        }

        RequestDispatcher inst = instance;
        for (int i = 0; i < inst.workers.length; i++) {
            inst.workers[i].cancel();
        }

        synchronized (inst.queue) {
            inst.discardPending();
            inst.queue.notifyAll();
        }
    }


    public final void submit(Message payload, ItemListener callback) {
        // Recorded before the null check, so a rejected call still resets the idle time.
        lastActivity = System.currentTimeMillis();

        if (payload == null || callback == null) {
            throw new IllegalArgumentException(
                    "Request and ItemListener must not be null");
        }

        // New requests start with the value 50, while retries built in retryWithAuth carry over
        // the source's attempt value.
        NetworkRequest pending =
                new NetworkRequest(connection, payload, callback, 50);

        synchronized (queue) {
            enqueue(pending);
        }
    }

    /**
     * Cancels pending and in-flight requests carrying the given payload.
     * When {@code checkOnly} is true, in-flight requests are left running
     * and -1 is returned if one is found; queued ones are still cancelled.
     */
    public final int cancel(Message payload, boolean checkOnly) {
        if (payload == null) {
            return 0;
        }

        int active = 0;
        synchronized (queue) {
            for (int i = 0; i < workers.length; i++) {
                NetworkRequest running = workers[i].current;
                // Payloads are matched by identity, not equals.
                if (running != null && running.payload == payload) {
                    if (!checkOnly) {
                        running.cancel(false, true);
                    } else {
                        active = -1;
                    }
                }
            }

            // Matching queued requests are cancelled in place and are not removed from the queue
            // here.
            if (queue.size() > 0) {
                Enumeration pending = queue.elements();
                while (pending.hasMoreElements()) {
                    NetworkRequest p =
                            (NetworkRequest) pending.nextElement();
                    if (p.payload == payload) {
                        p.cancel(false, true);
                    }
                }
            }
        }
        return active;
    }


    public final void clearQueue() {
        synchronized (queue) {
            queue.removeAllElements();
        }
    }

    final void enqueue(NetworkRequest pending) {
        synchronized (queue) {
            queue.addElement(pending);
            // One request was added, so one waiting worker is woken.
            queue.notify();
        }
    }

    /**
     * Removes and returns the highest-priority pending request.
     */
    final NetworkRequest dequeue() {
        NetworkRequest next = null;
        synchronized (queue) {
            // While authentication holds the queue, every caller gets null even when requests are
            // queued.
            if (!waitingForAuth) {
                int best = Integer.MIN_VALUE;
                int size = queue.size();
                for (int i = 0; i < size; i++) {
                    NetworkRequest candidate =
                            (NetworkRequest) queue.elementAt(i);

                    // While an authentication task is pending, exclusive requests are skipped and
                    // stay queued.
                    boolean eligible =
                            pendingAuth == null
                                    || !candidate.payload.persistent;

                    // The highest nextAttempt wins. Because of the strict comparison, the
                    // earliest-queued request wins a tie.
                    if (eligible && candidate.nextAttempt > best) {
                        next = candidate;
                        best = candidate.nextAttempt;
                    }
                }

                if (next != null) {
                    queue.removeElement(next);
                    // Counts requests handed out; nothing shown here decrements it.
                    activeCount++;
                }
            }
        }
        return next;
    }

    private void discardPending() {
        synchronized (queue) {
            queue.removeAllElements();
        }
    }


    /**
     * A copy of the request is always queued again, even when an authentication wait is already in
     * progress. Without an Authorization header and with a stored password, the copy retries
     * without prompting. Otherwise the queue is held and the connection is asked to authenticate,
     * with the stored user name only when the header was present.
     */
    final void retryWithAuth(NetworkRequest source) {
        synchronized (queue) {
            if (!waitingForAuth) {
                if (source.connection.getHeader("Authorization") == null) {
                    if (password != null) {
                        credentialsSet = true;
                    } else {
                        waitingForAuth = true;
                        connection
                                .request(this, null, false);
                    }
                } else {
                    waitingForAuth = true;
                    connection
                            .request(this, userName, true);
                }
            }

            enqueue(new NetworkRequest(connection,
                    source.payload, source.callback, source.attempt));
        }
    }

    /**
     * Starts the HTTP authentication exchange if not already running.
     */
    final void startAuth(Message authRequest,
                         ItemListener authCallback) {
        // Guarded by the queue monitor, so at most one ResponseHandler runs until clearAuthTask
        // clears it.
        synchronized (lock) {
            if (pendingAuth == null) {
                pendingAuth = new ResponseHandler(
                        this, authRequest, authCallback);
                connection.setCommandListener(pendingAuth);
            }
        }
    }

    /**
     * Stores the given credentials and releases the queue.
     */
    public final void onValue(String user, String pass) {
        synchronized (queue) {
            userName = user;
            password = pass;
            credentialsSet = true;
            waitingForAuth = false;
            // The hold is lifted, so all waiting workers are woken.
            queue.notifyAll();
        }
    }

    /**
     * Releases the hold placed on the queue while authenticating.
     */
    public final void onRefresh() {
        synchronized (queue) {
            waitingForAuth = false;
            queue.notifyAll();
        }
    }

    /**
     * Sets NetworkRequest.statsIntervalMs; no priority value changes.
     */
    public static void setDefaultPriority(int interval) {
        NetworkRequest.statsIntervalMs = interval;
    }

    /**
     * Returns how long the dispatcher has been idle, in milliseconds.
     */
    public final long getIdleTime() {
        // Measured from the last submit. Before any submit, lastActivity is 0, so this returns the
        // current epoch time.
        return System.currentTimeMillis() - lastActivity;
    }

    /**
     * Clears the in-flight authentication task; always returns null.
     */
    static ResponseHandler clearAuthTask(RequestDispatcher self,
                                         ResponseHandler task) {
        // The task argument is not consulted; the pending slot is always cleared.
        self.pendingAuth = null;
        return null;
    }
}
