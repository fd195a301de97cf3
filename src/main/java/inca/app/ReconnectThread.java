package inca.app;

import app.core2.TimerToken;
import app.core2.TimerThread;

/**
 * Reconnection helper thread. Reconnects, schedules the given timer, then quits.
 */
final class ReconnectThread extends Thread {
    
    ReconnectThread(MainApp app, TimerToken r) {
        this.owner = app;
        this.request = r;
    }
    
    /**
     * Short pauses surround the reconnect. Errors in the first block are ignored, and the second
     * block still runs: the exit timeout's work (-77), then platform shutdown, whether or not the
     * reconnect succeeded.
     */
    public void run() {
        try {
            Thread.sleep(20);
            MainApp.releaseResources(owner);
            TimerThread.cancel(request);
            Thread.sleep(20);
        } catch (Exception e) {
        }
        
        try {
            owner.onTimer(-77);
            owner.platform.shutdown();
        } catch (Exception e) {}
    }
    
    private final MainApp owner;
    private final TimerToken request;
}
