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
     * block still runs: handleTimer(-99), then platform shutdown, whether or not the reconnect
     * succeeded.
     */
    public void run() {
        try {
            Thread.sleep(20);
            MainApp.reconnect(owner);
            TimerThread.schedule(request);
            Thread.sleep(20);
        } catch (Exception e) {
        }
        
        try {
            owner.handleTimer(-99);
            owner.platform.shutdown();
        } catch (Exception e) {}
    }
    
    private final MainApp owner;
    private final TimerToken request;
}
