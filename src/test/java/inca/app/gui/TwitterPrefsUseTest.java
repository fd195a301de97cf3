package inca.app.gui;

import static org.junit.Assert.assertTrue;
import static testutil.Midlet.screen;
import static testutil.Midlet.texts;

import app.core.Component;
import app.core.ComponentContainer;
import app.core.Scheduler;
import app.screen.AppScreen;
import app.screen.MainMenu;
import app.screen.ScreenManager;
import app.textfield.AutoCompleteTextField;
import inca.app.MainApp;
import inca.app.gui.screens.twitter.TwitterScreen;
import inca.app.settings.AppSettings;

import java.util.concurrent.Callable;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The map's Twitter profiles (167) and Preferences (113), and a place's Twitter actions (140), by keys on the MIDlet started headless against the stand-in server. */
// 167 is visited signed out before the details sign in.
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class TwitterPrefsUseTest {
    @BeforeClass
    public static void start() throws Exception {
        testutil.Midlet.start(60000);
        // The map's one-time roaming notice would open over whichever screen a test is on.
        AppSettings.roamingNoticePending = false;
    }

    private static void waitFor(String what, Callable<Boolean> done) throws Exception {
        long end = System.currentTimeMillis() + 15000;
        while (!done.call()) {
            assertTrue(what + "; on " + screen(), System.currentTimeMillis() < end);
            Thread.sleep(50);
        }
    }

    /** Each key once the screen takes keys again (a screen change runs a transition). */
    private static void keys(int... codes) throws Exception {
        for (int code : codes) {
            testutil.Midlet.keys(code);
            waitFor("a transition did not end", () -> !testutil.Midlet.inputBlocked());
        }
    }

    /** Options, down by that many entries, fire. */
    private static void entry(int downs) throws Exception {
        keys(Scheduler.KEY_RIGHT_SOFT);
        for (int i = 0; i < downs; i++) keys(AppScreen.keyDown);
        keys(AppScreen.keyFire);
    }

    /** The main map's entry that far down its Options. */
    private static void mapEntry(int downs) throws Exception {
        MainApp.runOnUi(() -> ScreenManager.popToScreen(101, true));
        waitFor("not on the map", () -> screen() == 101);
        entry(downs);
    }

    /** The number of entries in the current screen's Options. */
    private static int entries() {
        return ((MainMenu) ScreenManager.getCurrentScreen()).optionsMenu.getItems().size();
    }

    /** The component under c whose text holds s, or null. */
    private static Component find(Component c, String s) {
        if (!(c instanceof ComponentContainer)) return texts(c).contains(s) ? c : null;
        for (int i = 0; i < ((ComponentContainer) c).getComponentCount(); i++) {
            Component f = find(((ComponentContainer) c).getComponent(i), s);
            if (f != null) return f;
        }
        return null;
    }

    @Test
    public void oneBackLeavesTheTwitterProfiles() throws Exception {
        mapEntry(8);
        waitFor("167 did not open", () -> screen() == 167);
        waitFor("no profiles", () -> texts(ScreenManager.getCurrentScreen()).contains("Sign in"));
        Thread.sleep(500);
        // Its link (focused) opens the sign-in 166, whose Back shows 167 again.
        keys(AppScreen.keyFire);
        waitFor("166 did not open", () -> screen() == 166);
        keys(Scheduler.KEY_LEFT_SOFT);
        waitFor("166 did not close", () -> screen() == 167);
        keys(Scheduler.KEY_RIGHT_SOFT);
        waitFor("Back did not leave 167", () -> screen() == 101);
    }

    @Test
    public void thePreferencesListStartsBelowTheirTitle() throws Exception {
        mapEntry(9);
        waitFor("113 did not open", () -> screen() == 113);
        final AppScreen prefs = ScreenManager.getCurrentScreen();
        final Component title = prefs.getHeader(false).getContent();
        waitFor("no General", () -> find(prefs, "General") != null);
        Thread.sleep(500);
        int general = find(prefs, "General").getAbsoluteY();
        assertTrue("General at " + general, general >= title.getAbsoluteY() + title.getHeight());
    }

    /**
     * A place's details 140 (the map's place, '1'): "Tweets here" lists the tweets (165) signed
     * out, and again once signed in from 140 ("Tweet about this place", 166, then compose 164).
     */
    @Test
    public void signedOutAndInFromTheDetailsTweetsHereListsTheTweets() throws Exception {
        MainApp.runOnUi(() -> ScreenManager.popToScreen(101, true));
        waitFor("not on the map", () -> screen() == 101);
        keys('1');
        waitFor("140 did not open", () -> screen() == 140);
        tweetsHere();
        entry(5);
        waitFor("166 did not open", () -> screen() == 166);
        final AppScreen signIn = ScreenManager.getCurrentScreen();
        // The phone's editor fills the fields.
        MainApp.runOnUi(() -> fill(signIn, new int[1]));
        keys(Scheduler.KEY_RIGHT_SOFT);
        waitFor("no dialog", () -> ScreenManager.getOverlay() != null && texts(ScreenManager.getOverlay()).contains("Signed in"));
        keys(Scheduler.KEY_RIGHT_SOFT);
        waitFor("164 did not open", () -> screen() == 164);
        keys(Scheduler.KEY_LEFT_SOFT);
        waitFor("140 did not show", () -> screen() == 140);
        tweetsHere();
    }

    /** "Tweets here" (140's sixth entry) lists the tweets (165), and Back shows 140 with its Options. */
    private static void tweetsHere() throws Exception {
        entry(6);
        waitFor("165 did not open", () -> screen() == 165);
        waitFor("no tweets", () -> ((TwitterScreen) ScreenManager.getCurrentScreen()).getTweets().size() == 2);
        keys(Scheduler.KEY_RIGHT_SOFT);
        waitFor("140 did not show", () -> screen() == 140);
        waitFor("140 lost its Options", () -> entries() == 7);
    }

    /** User name and password, the first two text fields under c. */
    private static void fill(Component c, int[] n) {
        if (c instanceof AutoCompleteTextField) ((AutoCompleteTextField) c).setText(n[0]++ == 0 ? "lindenfan" : "secret");
        if (c instanceof ComponentContainer) {
            for (int i = 0; i < ((ComponentContainer) c).getComponentCount(); i++) fill(((ComponentContainer) c).getComponent(i), n);
        }
    }
}
