package inca.app;

/**
 * Keeps the phone awake while some part of the application holds a lock
 * (MainApp.acquirePowerLock / releasePowerLock). Locks nest: the screen may dim again only when
 * the last one is released.
 */
final class PowerManager {
    private final MainApp app;
    private int locks;

    PowerManager(MainApp app) {
        this.app = app;
    }

    final synchronized void lock() {
        if (locks++ == 0) {
            app.platform.setKeepScreenOn((byte) 1);
        }
    }

    final synchronized void unlock() {
        if (locks > 0 && --locks == 0) {
            app.platform.setKeepScreenOn((byte) 0);
        }
    }
}
