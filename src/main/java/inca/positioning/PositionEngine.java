/*
 * A background thread opens a fix source and reads position fixes from it about once a second. The
 * source is the data source's route tracker, or in demo mode a tracker built from the navigation
 * engine's primary sample. Each new reading passes through publishFix into bestFix, and the
 * navigation engine and sensor renderer then get the remaining wait as a time budget. Getters
 * prefer the navigation engine's cached fix and filter by age. Setting dirty makes the next cycle
 * reopen the stream, and pause, resumeTracking and requestStop coordinate with the loop through
 * pauseLock.
 */
package inca.positioning;

import app.core.Display2;
import app.data.FixSource;
import app.data.PositionFix;
import app.gps.RouteTracker;
import app.core.sensor.DataSource;
import inca.track.Renderer;

public final class PositionEngine extends Thread {
    private boolean stopRequested = false;
    private boolean paused = false;
    private Object pauseLock = new Object();
    SessionController navEngine = null;
    private Renderer sensor;
    /**
     * Index 0 is the thread priority used by start; index 1 is the mode passed to each newly
     * opened stream.
     */
    private int[] priorities;
    private DataSource dataSource;
    FixSource currentStream;
    private boolean demoMode = false;
    /**
     * Starts true so the first cycle opens a stream; the loop clears it after reopening.
     */
    private boolean dirty = true;
    private PositionFix latestFix = new PositionFix();
    private PositionFix bestFix = new PositionFix();
    private PositionFix candidateFix = new PositionFix();
    /**
     * The count last returned by compareFix; a new reading is taken only while it is below the
     * stream's getSatellites count.
     */
    private int samplesRead;
    /**
     * Counts fixAge 2 readings since the last fixAge 1 reading.
     */
    private int repeatCount;
    /**
     * Tells publishFix whether to count the status up from bestFix or to restart it at 1.
     */
    private boolean fixValid = false;
    private ExpiryTask updateTask;
    private CellLocator demoEngine;
    private Object demoLock;

    public PositionEngine(DataSource dataSource) {
        super("PositionEngine");
        new StringBuffer(80);
        this.updateTask = new ExpiryTask(this);
        this.demoLock = new Object();
        this.dataSource = dataSource;
        this.priorities = new int[]{5, 5};
    }

    public final void start() {
        if (!this.stopRequested) {
            this.setPriority(this.priorities[0]);
            super.start();
        }

    }

    public final void requestStop() {
        // Clearing paused and notifying wakes a loop parked in pauseLock.wait, so it sees the stop
        // flag and exits; an exception from the stream reset just ends the call.
        this.stopRequested = true;
        synchronized(this.pauseLock) {
            this.paused = false;
            this.pauseLock.notify();
        }
        if (this.currentStream != null) {
            try {
                this.currentStream.reset();
            } catch (Exception e) {
                return;
            }
        }
    }

    /**
     * This only sets the flag. The run loop acts on it at the end of a cycle by closing the stream
     * and waiting on pauseLock until resumeTracking or requestStop.
     */
    public final void pause() {
        this.paused = true;
    }

    public final void resumeTracking() {
        Object p = this.pauseLock;
        synchronized(p) {
            if (this.paused) {
                this.paused = false;
                this.pauseLock.notify();
            }
        }
    }

    /**
     * Acts only while the data source is available. Enabling builds a CellLocator and calls
     * getLocation once, dropping the result; getFixOrDemo later falls back to this locator.
     */
    public final void setDemoActive(boolean active) {
        if (this.dataSource.isAvailable()) {
            if (active) {
                this.demoEngine = new CellLocator(this.dataSource, this.sensor);
                this.demoEngine.getLocation();
            } else {
                this.demoEngine = null;
            }
        }
    }

    public final void setDemoMode(boolean demo) {
        // The run loop builds the demo stream from navEngine.primarySample, so the navigation
        // engine must be set first. A real change marks the engine dirty so the next cycle swaps
        // streams, and notifies demoLock so awaitDemoFix rechecks the flag.
        if (demo && this.navEngine == null) {
            throw new RuntimeException("Demo mode cannot be activated without setting navigation engine");
        } else {
            if (this.demoMode != demo) {
                this.demoMode = demo;
                this.dirty = true;
                Object lock = this.demoLock;
                synchronized(lock) {
                    this.demoLock.notify();
                }
            }

        }
    }

    public final boolean isDemoMode() {
        return this.demoMode;
    }

    public final void markDirty() {
        this.dirty = true;
    }

    public final void setSensor(Renderer sensor) {
        this.sensor = sensor;
    }

    public final PositionFix getLatestFix() {
        return this.latestFix;
    }

    /**
     * With withNav and a navigation engine, the cached fix wins unless its fixAge is 0; otherwise
     * bestFix is used, again giving null when its fixAge is 0.
     */
    public final PositionFix getNavFix(boolean withNav) {
        PositionFix fix = null;
        if (withNav && this.navEngine != null && (fix = this.navEngine.cache).fixAge == 0) {
            fix = null;
        }

        PositionFix result = fix;
        if (fix == null) {
            result = this.bestFix;
            if (result.fixAge == 0) {
                result = null;
            }
        }

        return result;
    }

    /**
     * Same preference as getNavFix, but each candidate must also be fresh. With timestamp 10000
     * and maxAgeMs 2000, a check at 11500 accepts it, while one at 12500 rejects it and falls back
     * to bestFix under the same test.
     */
    public final PositionFix getRecentFix(int maxAgeMs, boolean withNav) {
        PositionFix fix = null;
        if (withNav && this.navEngine != null) {
            SessionController nav = this.navEngine;
            int maxAge = maxAgeMs;
            SessionController controller = nav;
            PositionFix navFix = nav.cache;
            if (navFix.fixAge != 0 && navFix.timestamp + maxAge >= System.currentTimeMillis()) {
                fix = navFix;
            } else {
                fix = null;
            }
        }

        PositionFix result = fix;
        if (fix == null) {
            PositionFix best = this.bestFix;
            if (best.fixAge != 0 && best.timestamp + maxAgeMs >= System.currentTimeMillis()) {
                result = best;
            } else {
                result = null;
            }
        }

        return result;
    }

    public final PositionFix getFixOrDemo(int maxAgeMs) {
        boolean allowDemo = true;
        PositionFix fix;
        // The navigation engine is always allowed here, and the demo locator answers only when no
        // fresh fix exists.
        if ((fix = this.getRecentFix(maxAgeMs, allowDemo)) == null && this.demoEngine != null) {
            fix = this.demoEngine.getLocation();
        }

        return fix;
    }

    /** A fix no older than maxAgeMs (the demo position when there is none), or null. */
    public final PositionFix getFix(int maxAgeMs) {
        return this.getFixOrDemo(maxAgeMs);
    }

    public final PositionFix getFix(int maxAgeMs, boolean withNav) {
        return this.getRecentFix(maxAgeMs, withNav);
    }

    public final PositionFix getFix(boolean withNav) {
        return this.getNavFix(withNav);
    }

    /** True while no fix has been had. */
    public final boolean isEmpty() {
        return this.getNavFix(false) == null;
    }

    /** True when the fix source runs but its latest reading has no fix (status 2). */
    public final boolean isSignalLost() {
        return this.isAvailable() && this.latestFix.fixAge == 2;
    }

    /** True while a fix source is open and reading. */
    public final boolean isAvailable() {
        return !this.isStreamDone();
    }

    /** Waits up to timeoutMs for a fix of that age; null when none came. */
    public final PositionFix waitFix(int timeoutMs) {
        // The timeout also serves as the maximum fix age. Polling every 250 ms lets the wait run
        // up to that much past the deadline; a stop request or an interrupt ends it early with
        // null.
        long end = System.currentTimeMillis() + timeoutMs;
        PositionFix fix;
        while ((fix = this.getFixOrDemo(timeoutMs)) == null && !this.stopRequested
                && System.currentTimeMillis() < end) {
            try {
                Thread.sleep(250L);
            } catch (InterruptedException e) {
                break;
            }
        }
        return fix;
    }

    final boolean needsReset() {
        return this.dirty;
    }

    /**
     * Returns how many milliseconds setLevel took, so the caller can subtract it from the budget.
     */
    private static int timeSample(Renderer r, int deadline) {
        long start = System.currentTimeMillis();
        r.setLevel(deadline);
        return (int)(System.currentTimeMillis() - start);
    }

    public final void run() {
        long idleMs = 0L;
        // An empty fix is published after 1500 ms without a reading; after that the limit drops to
        // 1000 ms until a real reading restores it.
        int fixExpiry = 1500;
        this.currentStream = null;

        while(!this.stopRequested) {
            try {
                long cycleStart = System.currentTimeMillis();
                // A reset drops the best fix, stops navigation and sensor, and replaces the
                // stream. Failures while opening are swallowed, leaving currentStream null, so
                // cycles idle until the next reset.
                if (this.dirty) {
                    this.fixValid = false;
                    this.bestFix = new PositionFix();
                    if (this.navEngine != null) {
                        this.navEngine.stop();
                    }

                    if (this.sensor != null) {
                        this.sensor.stop();
                    }

                    try {
                        if (this.currentStream != null) {
                            this.currentStream.reset();
                            this.currentStream = null;
                        }

                        if (this.demoMode) {
                            this.currentStream = new RouteTracker(this.navEngine.primarySample.session, this.navEngine.primarySample.guide);
                        } else {
                            this.currentStream = this.dataSource.openRouteTracker();
                        }

                        if (this.currentStream != null) {
                            this.currentStream.setMode(this.priorities[1]);
                        }
                    } catch (Throwable e) {
                    }

                    this.dirty = false;
                    this.samplesRead = 0;
                }

                long waitMs;
                if (this.currentStream != null && this.samplesRead < this.currentStream.getSatellites()) {
                    PositionFix fix = new PositionFix();
                    // compareFix fills the new fix and returns the updated count, so each sample
                    // is read once.
                    this.samplesRead = this.currentStream.compareFix(fix);
                    this.latestFix = fix;
                    this.publishFix();
                    cycleStart = System.currentTimeMillis();
                    // Aims just past one second after the fix's timestamp: a timestamp of 5000
                    // read at 5200 gives 805 ms.
                    waitMs = this.latestFix.timestamp + 1005L - cycleStart;
                    fixExpiry = 1500;
                    idleMs = 0L;
                } else {
                    // With no new sample, an empty fix stamped now is published once the last fix
                    // is older than the expiry.
                    long elapsed = cycleStart - this.latestFix.timestamp;
                    if (elapsed >= (long)fixExpiry) {
                        PositionFix fix = new PositionFix();
                        fix.timestamp = cycleStart;
                        this.latestFix = fix;
                        this.publishFix();
                        fixExpiry = 1000;
                    }

                    // Idle back-off grows 50, 100, and so on up to 500 ms, and drops to 0 when a
                    // reading arrives.
                    if (idleMs < 500L) {
                        idleMs += 50L;
                    }
                    waitMs = idleMs;
                }

                cycleStart = System.currentTimeMillis();
                // Keeps 50 ms in reserve. With waitMs 805 the budget is 755; if navigation takes
                // 200, the sensor gets 555, since it runs only above 300.
                int timeBudget = (int)waitMs - 50;
                if (this.navEngine != null && timeBudget > 0) {
                    timeBudget -= timeSample(this.navEngine, timeBudget);
                }

                if (this.sensor != null && timeBudget > 300) {
                    timeSample(this.sensor, timeBudget);
                }

                long actualMs = System.currentTimeMillis();
                long sleepMs = waitMs - (actualMs - cycleStart);
                cycleStart = System.currentTimeMillis();
                // A floor of 50 ms keeps the loop from spinning when the renderers used up the
                // wait.
                if (sleepMs < 50L) {
                    sleepMs = 50L;
                }

                try {
                    Thread.sleep(sleepMs);
                } catch (InterruptedException e) {
                }
            } catch (Throwable e) {
                // Any error abandons the rest of the cycle, but the pause check still runs before
                // the next one.
                Object lock = this.pauseLock;
                synchronized(lock) {
                    if (this.paused) {
                        this.stopStream();

                        try {
                            this.pauseLock.wait();
                        } catch (InterruptedException ie) {
                        }
                    }
                    continue;
                }
            }

            // Pausing releases the stream through stopStream, which sets dirty so resuming reopens
            // it.
            Object lock = this.pauseLock;
            synchronized(lock) {
                if (this.paused) {
                    this.stopStream();

                    try {
                        this.pauseLock.wait();
                    } catch (InterruptedException e) {
                    }
                }
            }
        }

    }

    /**
     * Unlike closeStream, it also drops the reference and sets dirty; if reset throws, both stay
     * unchanged.
     */
    private void stopStream() {
        if (this.currentStream != null) {
            try {
                this.currentStream.reset();
                this.dirty = true;
                this.currentStream = null;
            } catch (Exception e) {
            }
        }

    }

    /**
     * A fixAge 1 reading becomes bestFix, with status counting good fixes in a run: 1 for the
     * first, then the previous status plus one. The fourth fixAge 2 reading since the last good
     * fix ends the run. Every call then restarts the navigation engine and, when a sensor is set,
     * registers updateTask at phase 1 on the display.
     */
    private void publishFix() {
        if (this.latestFix.fixAge == 1) {
            this.repeatCount = 0;
            this.candidateFix = this.latestFix;
            if (this.fixValid) {
                this.candidateFix.status = this.bestFix.status + 1;
            } else {
                this.candidateFix.status = 1;
                this.fixValid = true;
            }

            this.bestFix = this.candidateFix;
        } else if (this.latestFix.fixAge == 2 && this.repeatCount++ >= 3) {
            this.fixValid = false;
        }

        if (this.navEngine != null) {
            this.navEngine.start();
        }

        if (this.sensor != null) {
            this.updateTask.phase = 1;
            Display2.getInstance().register(this.updateTask);
        }

    }

    /**
     * Blocks during demo mode until the route tracker has started and delivered a fixAge 1
     * reading. A successful start2 goes straight to reading; otherwise each try waits up to one
     * second on demoLock. Expects currentStream to be the demo RouteTracker.
     */
    final void awaitDemoFix() {
        if (this.demoMode) {
            RouteTracker demoStream = (RouteTracker)this.currentStream;
            boolean started = false;

            while(this.demoMode) {
                if (!started) {
                    started = demoStream.start2();
                    if (started) {
                        continue;
                    }
                } else if (this.samplesRead < this.currentStream.getSatellites()) {
                    PositionFix fix = new PositionFix();
                    this.samplesRead = this.currentStream.compareFix(fix);
                    this.latestFix = fix;
                    if (this.latestFix.fixAge == 1) {
                        return;
                    }
                }

                Object lock = this.demoLock;
                synchronized(lock) {
                    try {
                        this.demoLock.wait(1000L);
                    } catch (InterruptedException e) {
                    }
                }
            }

        }
    }

    public final boolean isStreamDone() {
        return this.currentStream == null || this.currentStream.getStatus() == 0;
    }

    public final void closeStream() {
        // Resets the stream but keeps the reference and leaves dirty unchanged.
        if (this.currentStream != null) {
            this.currentStream.reset();
        }

    }

    public final int getSampleCount() {
        int count = 0;
        if (this.currentStream != null) {
            count = this.currentStream.getSatellites();
        }

        return count;
    }

    static Renderer sensorOf(PositionEngine engine) {
        return engine.sensor;
    }
}
