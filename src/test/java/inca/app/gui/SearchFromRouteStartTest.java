package inca.app.gui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static testutil.Midlet.keys;
import static testutil.Midlet.screen;

import app.core.Display2;
import app.core.Scheduler;
import app.screen.AppScreen;
import app.screen.ScreenManager;
import inca.app.settings.AppSettings;

import java.util.concurrent.Callable;

import org.junit.Test;

/** The search a route start asks for a place (its listener): Back shows the route start again. */
public class SearchFromRouteStartTest {

    private static void waitFor(String what, Callable<Boolean> done) throws Exception {
        long end = System.currentTimeMillis() + 15000;
        while (!done.call()) {
            assertTrue(what, System.currentTimeMillis() < end);
            Thread.sleep(100);
        }
    }

    @Test
    public void backOnTheSearchOfTheNoGpsScreenShowsItAgain() throws Exception {
        // The one-time roaming notice was seen on an earlier run (it would take the keys here).
        AppSettings.roamingNoticePending = false;
        testutil.Midlet.start(60000);
        boolean walk = AppSettings.walkEnabled;
        AppSettings.walkEnabled = true;
        try {
            // '1': the details of the place the balloon names (140); Options, the second item: Walk here
            waitFor("the details did not open", () -> {
                keys('1');
                return screen() == 140;
            });
            keys(Scheduler.KEY_RIGHT_SOFT, AppScreen.keyDown, AppScreen.keyFire);
            // without a position the walk waits on 118, its curtain open on Search, which asks 118 for the start
            waitFor("the no-GPS screen did not open", () -> screen() == 118);
            waitFor("the curtain's slide did not end", () -> !ScreenManager.getCurrentScreen().getScrollable(true).isDisplayable());
            keys(AppScreen.keyFire);
            waitFor("the search did not open", () -> screen() == 120);
            keys(Scheduler.KEY_LEFT_SOFT);
            assertEquals(118, screen());
            assertSame("the display does not show 118", ScreenManager.getCurrentScreen(), Display2.getInstance().getCurrent());
        } finally {
            AppSettings.walkEnabled = walk;
        }
    }
}
