/* Stand-in for JSR-211's ContentHandlerServer (see Registry): a queue of pending invocations. */
package javax.microedition.content;

import java.util.LinkedList;

public class ContentHandlerServer {
    private final String classname;
    private final LinkedList<Invocation> pending = new LinkedList<Invocation>();
    private RequestListener listener;

    ContentHandlerServer(String classname) {
        this.classname = classname;
    }

    public String getClassname() {
        return classname;
    }

    /** Notifies the listener, on a thread of its own, of each invocation pending. */
    public void setListener(RequestListener listener) {
        synchronized (this) {
            this.listener = listener;
        }
        notifyListener();
    }

    /** The next pending invocation, or null; with wait, blocks until one comes. */
    public synchronized Invocation getRequest(boolean wait) {
        while (wait && pending.isEmpty()) {
            try {
                wait();
            } catch (InterruptedException e) {
                return null;
            }
        }
        return pending.isEmpty() ? null : pending.removeFirst();
    }

    public boolean finish(Invocation invocation, int status) {
        invocation.setStatus(status);
        return false;
    }

    void post(Invocation invocation) {
        synchronized (this) {
            pending.add(invocation);
            notifyAll();
        }
        notifyListener();
    }

    private void notifyListener() {
        final RequestListener l;
        synchronized (this) {
            l = pending.isEmpty() ? null : listener;
        }
        if (l != null) {
            Thread t = new Thread(new Runnable() {
                public void run() {
                    l.invocationRequestNotify(ContentHandlerServer.this);
                }
            }, "content-invocation");
            t.setDaemon(true);
            t.start();
        }
    }
}
