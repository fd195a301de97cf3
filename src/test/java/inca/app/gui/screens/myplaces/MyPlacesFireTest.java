package inca.app.gui.screens.myplaces;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static testutil.Midlet.keys;
import static testutil.Midlet.screen;

import app.core.Scheduler;
import app.place.Place;
import app.screen.AppScreen;
import app.screen.ScreenManager;
import inca.app.MainApp;
import inca.app.settings.AppSettings;

import java.util.concurrent.Callable;

import org.junit.Test;

/** Fire on a row of My Places 152 selects the row, as Options, Select does: its place opens on the map (116). */
public class MyPlacesFireTest {

    private static void waitFor(String what, Callable<Boolean> done) throws Exception {
        long end = System.currentTimeMillis() + 15000;
        while (!done.call()) {
            assertTrue(what, System.currentTimeMillis() < end);
            Thread.sleep(100);
        }
    }

    /** The time out fails it where the fire's exception ends the event thread (the keys' wait then never ends). */
    @Test(timeout = 120000)
    public void fireOnARowOpensItsPlace() throws Exception {
        // The one-time roaming notice was seen on an earlier run (it would take the keys here).
        AppSettings.roamingNoticePending = false;
        MainApp app = testutil.Midlet.startInNewHome(60000);
        Place[] at = new Place[1];
        waitFor("no place under the cursor", () -> {
            MainApp.runOnUi(() -> at[0] = app.getCurrentLocation());
            return at[0].getDisplayName().length() > 0;
        });
        // Options, the third item: save the place under the cursor (115), then Options, Save.
        keys(Scheduler.KEY_RIGHT_SOFT, AppScreen.keyDown, AppScreen.keyDown, AppScreen.keyFire);
        AppScreen save = ScreenManager.getCurrentScreen();
        assertEquals(115, save.screenIndex);
        waitFor("the name field did not open", () -> !save.getScrollable(true).isDisplayable()
            && !testutil.Midlet.inputBlocked());
        keys(Scheduler.KEY_RIGHT_SOFT, AppScreen.keyFire);
        waitFor("the saving dialog did not close", () -> screen() == 101);
        // '0', the third entry: My Places; fire on its one row
        keys('0');
        waitFor("the curtain's slide did not end", () -> !ScreenManager.getCurrentScreen().getScrollable(false).isDisplayable());
        keys(AppScreen.keyDown, AppScreen.keyDown, AppScreen.keyFire);
        waitFor("My Places did not open", () -> screen() == 152);
        keys(AppScreen.keyFire);
        waitFor("fire on the row did not open its place", () -> screen() == 116);
        assertTrue(testutil.Midlet.texts(ScreenManager.getCurrentScreen()).contains(at[0].getDisplayName() + "|"));
    }
}
