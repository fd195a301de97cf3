package app.core2;

import static org.junit.Assert.assertEquals;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import testutil.Emu;

public class TimerThreadTest {

    @BeforeClass
    public static void setUp() {
        Emu.init();
        TimerThread.start(0);
    }

    @AfterClass
    public static void tearDown() {
        TimerThread.stopAll();
    }

    /** Counts the timer callbacks per id; never asks to be scheduled again. */
    private static final class Counter implements KeyFilter {
        final int[] fired = new int[3];

        public synchronized boolean onTimer(int id) {
            fired[id]++;
            return false;
        }
    }

    @Test
    public void scheduledTokenFiresOnceAndCancelledOneNever() throws InterruptedException {
        Counter counter = new Counter();
        TimerThread.schedule(1, counter, 20);
        TimerToken cancelled = TimerThread.schedule(2, counter, 20);
        TimerThread.cancel(cancelled);
        Thread.sleep(300);
        synchronized (counter) {
            assertEquals(1, counter.fired[1]);
            assertEquals(0, counter.fired[2]);
        }
    }
}
