package inca.app.gui.screens.myplaces;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static testutil.Midlet.keys;
import static testutil.Midlet.texts;

import app.core.Command2;
import app.core.Scheduler;
import app.core.event.ActionEvent;
import app.core.list.RouteList;
import app.map.util.StringPool;
import app.place.Place;
import app.screen.AppScreen;
import app.screen.ScreenManager;
import app.textfield.AutoCompleteTextField;
import app.textfield.SelectableList;
import inca.app.MainApp;
import inca.app.settings.AppSettings;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Save place 115, My Places 152 and Share 117 from the main map, keys given as a user gives them. The
 * map's entries that sit in its curtain (My Places 1016) are its commands sent to the screen.
 */
public class PlacesByKeysTest {
    private static MainApp app;
    private static File inbox;

    @BeforeClass
    public static void start() throws Exception {
        inbox = Files.createTempDirectory("sms-inbox").toFile();
        System.setProperty("sms.inbox", inbox.getPath());
        // The one-time roaming notice was seen on an earlier run (it would take the keys here).
        AppSettings.roamingNoticePending = false;
        app = testutil.Midlet.start(60000);
    }

    @After
    public void backToTheMap() {
        MainApp.runOnUi(() -> ScreenManager.popToScreen(101, false));
    }

    private static void waitFor(String what, Callable<Boolean> done) throws Exception {
        long end = System.currentTimeMillis() + 15000;
        while (!done.call()) {
            assertTrue(what, System.currentTimeMillis() < end);
            Thread.sleep(100);
        }
    }

    private static void command(int id) {
        MainApp.runOnUi(() -> ScreenManager.getCurrentScreen().onAction(new ActionEvent(new Command2("", id))));
    }

    private static Object field(Object owner, String name) throws Exception {
        Field f = owner.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(owner);
    }

    /** Clears the focused name field (caret to the end, then clear) and types letters on keys 2, 3, ... */
    private static String retype(AutoCompleteTextField name, int letters) throws Exception {
        // the screen takes keys once its curtain (the name field's) has slid open
        SavePlaceScreen save = (SavePlaceScreen) ScreenManager.getCurrentScreen();
        waitFor("the name field did not open", () -> !save.getScrollable(true).isDisplayable()
            && !testutil.Midlet.inputBlocked());
        for (int i = name.getText().length(); i > 0; i--) {
            keys(AppScreen.keyRight);
        }
        for (int i = name.getText().length(); i > 0; i--) {
            keys(Scheduler.KEY_CLEAR);
        }
        for (int i = 0; i < letters; i++) {
            keys('2' + i);
        }
        assertEquals(letters, name.getText().length());
        return name.getText();
    }

    @Test
    public void insertWithAnEmptyNumberPutsTheLabelInTheMessage() throws Exception {
        // Options, the fourth item: share the place under the cursor (1003).
        keys(Scheduler.KEY_RIGHT_SOFT, AppScreen.keyDown, AppScreen.keyDown, AppScreen.keyDown, AppScreen.keyFire);
        ShareScreen share = (ShareScreen) ScreenManager.getCurrentScreen();
        // Its options menu's first item is Insert while the number is empty.
        keys(Scheduler.KEY_RIGHT_SOFT, AppScreen.keyFire);
        assertEquals(StringPool.getString(212), ((AutoCompleteTextField) field(share, "messageField")).getText());
    }

    @Test
    public void aPlaceSavedUnderATypedNameIsRenamedAndDeletedInMyPlaces() throws Exception {
        testutil.Midlet.locationSms(inbox, "52094000;5121000");
        waitFor("no place was received", () -> app.locationRepository.listFor((byte) 64).size() > 0);
        // Options, the third item: save the place under the cursor (1002).
        keys(Scheduler.KEY_RIGHT_SOFT, AppScreen.keyDown, AppScreen.keyDown, AppScreen.keyFire);
        SavePlaceScreen save = (SavePlaceScreen) ScreenManager.getCurrentScreen();
        String typed = retype((AutoCompleteTextField) field(save, "nameField"), 2);
        keys(Scheduler.KEY_RIGHT_SOFT, AppScreen.keyFire);
        waitFor("the saving dialog did not close", () -> ScreenManager.getCurrentScreen() != save);
        command(1016);
        MyPlacesScreen places = (MyPlacesScreen) ScreenManager.getCurrentScreen();
        RouteList shown = ((SelectableList) field(places, "placesList")).getModel();
        assertEquals(2, shown.size());
        Place saved = (Place) shown.get(0);
        SelectableList list = (SelectableList) field(places, "placesList");
        String[] row = new String[1];
        MainApp.runOnUi(() -> row[0] = texts(list.getDataSource().getItem(list, saved, 0, true)));
        assertTrue("the row does not show the typed name: " + row[0], row[0].startsWith(typed + " "));
        // Options, the third item: save it under another name (115 again).
        keys(Scheduler.KEY_RIGHT_SOFT, AppScreen.keyDown, AppScreen.keyDown, AppScreen.keyFire);
        SavePlaceScreen rename = (SavePlaceScreen) ScreenManager.getCurrentScreen();
        String renamed = retype((AutoCompleteTextField) field(rename, "nameField"), 1);
        keys(Scheduler.KEY_RIGHT_SOFT, AppScreen.keyFire);
        waitFor("the saving dialog did not close", () -> ScreenManager.getCurrentScreen() == places);
        assertEquals(renamed, saved.getDisplayName());
        // Options, the fifth item: delete it, then Yes; the received place stays.
        keys(Scheduler.KEY_RIGHT_SOFT, AppScreen.keyDown, AppScreen.keyDown, AppScreen.keyDown, AppScreen.keyDown,
            AppScreen.keyFire, Scheduler.KEY_RIGHT_SOFT);
        assertEquals(0, app.locationRepository.listFor((byte) 60).size());
        assertEquals(1, app.locationRepository.listFor((byte) 64).size());
    }
}
