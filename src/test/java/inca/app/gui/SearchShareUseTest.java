package inca.app.gui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static testutil.Midlet.keys;
import static testutil.Midlet.screen;

import app.core.Display2;
import app.core.Scheduler;
import app.curtain.Curtain;
import app.map.util.StringPool;
import app.screen.AppScreen;
import app.screen.ScreenManager;
import inca.app.MainApp;
import inca.app.settings.AppSettings;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;

/** Search 120, Share 117 and My Places 152 used by keys from the main map, as a new user does. */
public class SearchShareUseTest {
    private static MainApp app;
    private static File outbox;

    @BeforeClass
    public static void start() throws Exception {
        outbox = File.createTempFile("sms-outbox", ".txt");
        outbox.delete();
        System.setProperty("sms.outbox", outbox.getPath());
        // The one-time roaming notice was seen on an earlier run (it would take the keys here).
        AppSettings.roamingNoticePending = false;
        app = testutil.Midlet.startInNewHome(60000);
    }

    @After
    public void backToTheMap() {
        MainApp.runOnUi(() -> ScreenManager.popToScreen(101, true));
    }

    private static void waitFor(String what, Callable<Boolean> done) throws Exception {
        long end = System.currentTimeMillis() + 15000;
        while (!done.call()) {
            assertTrue(what, System.currentTimeMillis() < end);
            Thread.sleep(100);
        }
    }

    @Test
    public void backOnSearchShowsTheMapWhichTakesKeys() throws Exception {
        // '0' opens the map's curtain, its first entry the search
        keys('0');
        waitFor("the curtain's slide did not end", () -> !ScreenManager.getCurrentScreen().getScrollable(false).isDisplayable());
        keys(AppScreen.keyFire);
        waitFor("the search did not open", () -> screen() == 120);
        keys(Scheduler.KEY_LEFT_SOFT);
        assertEquals(101, screen());
        assertSame("the display does not show the map", ScreenManager.getCurrentScreen(), Display2.getInstance().getCurrent());
        Curtain curtain = ScreenManager.getCurrentScreen().getScrollable(false);
        keys('0');
        assertTrue("'0' did not open the map's curtain", curtain.isVisible());
        waitFor("the curtain's slide did not end", () -> !curtain.isDisplayable());
        keys('0');
        waitFor("the curtain did not close", () -> !curtain.isVisible());
    }

    @Test
    public void theSendKeySendsToTheTypedNumberAndReportsAnEmptyOne() throws Exception {
        // Options, the fourth item: share the place under the cursor (117).
        keys(Scheduler.KEY_RIGHT_SOFT, AppScreen.keyDown, AppScreen.keyDown, AppScreen.keyDown, AppScreen.keyFire);
        assertEquals(117, screen());
        keys(Display2.getInstance().getKeyFlags());
        assertTrue("no message for the empty number",
            testutil.Midlet.texts(Display2.getInstance().getCurrent()).contains(StringPool.getString(357) + "|"));
        keys(Scheduler.KEY_RIGHT_SOFT);
        waitFor("the message did not close", () -> Display2.getInstance().getCurrent() == ScreenManager.getCurrentScreen());
        keys('0', '6', '1', '2', '3', Display2.getInstance().getKeyFlags());
        waitFor("nothing was sent", () -> testutil.Midlet.texts(Display2.getInstance().getCurrent()).contains(StringPool.getString(289) + "|"));
        assertTrue(new String(Files.readAllBytes(outbox.toPath()), StandardCharsets.UTF_8).startsWith("to sms://06123:"));
        keys(Scheduler.KEY_RIGHT_SOFT);
    }
}
