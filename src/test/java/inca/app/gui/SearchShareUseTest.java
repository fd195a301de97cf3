package inca.app.gui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static testutil.Midlet.keys;
import static testutil.Midlet.screen;

import app.core.BaseImage;
import app.core.Command2;
import app.core.Display2;
import app.core.Scheduler;
import app.core.event.ActionEvent;
import app.curtain.Curtain;
import app.map.MapObject;
import app.map.Tile;
import app.map.util.ImageLoader;
import app.map.util.StringPool;
import app.place.Place;
import app.screen.AppScreen;
import app.screen.ScreenManager;
import inca.app.MainApp;
import inca.app.gui.map.MapCanvas;
import inca.app.gui.screens.details.DetailsScreen;
import inca.app.gui.screens.search.SearchScreen;
import inca.app.settings.AppSettings;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.Vector;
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

    @Test
    public void shareNamesAPlaceFromSearchByItsNameOnceItsAddressIsLookedUp() throws Exception {
        // '0', the search (120): "cafe" typed on the keypad, Search (1201), the first result (140)
        keys('0');
        waitFor("the curtain's slide did not end", () -> !ScreenManager.getCurrentScreen().getScrollable(false).isDisplayable());
        keys(AppScreen.keyFire);
        waitFor("the search did not open", () -> screen() == 120);
        SearchScreen search = (SearchScreen) ScreenManager.getCurrentScreen();
        for (int[] letter : new int[][] {{'2', '2', '2'}, {'2'}, {'3', '3', '3'}, {'3', '3'}}) {
            keys(letter);
            Thread.sleep(700);
        }
        MainApp.runOnUi(() -> search.onAction(new ActionEvent(new Command2("", 1201))));
        waitFor("no result", () -> search.getResultCount() > 0);
        keys(AppScreen.keyDown, AppScreen.keyFire);
        waitFor("the details did not open", () -> screen() == 140);
        Place cafe = ((DetailsScreen) ScreenManager.getCurrentScreen()).getContext();
        // Options, Share (117): the place is looked up, and keeps its name
        keys(Scheduler.KEY_RIGHT_SOFT, AppScreen.keyDown, AppScreen.keyDown, AppScreen.keyDown, AppScreen.keyDown,
            AppScreen.keyFire);
        assertEquals(117, screen());
        waitFor("the address lookup did not answer", () -> cafe.synced);
        waitFor("117 names no place", () -> testutil.Midlet.texts(ScreenManager.getCurrentScreen()).contains("|Market "));
        String shown = testutil.Midlet.texts(ScreenManager.getCurrentScreen());
        assertTrue(shown, shown.contains("|Market Corner Cafe|"));
    }

    /** The places the main map's tiles draw with the saved pin (as its draw asks them for their icon). */
    private static Set<Place> savedPins() throws Exception {
        BaseImage saved = ImageLoader.loadImage("/i/map/pins/pin_saved.png", true);
        Field tiles = MapCanvas.class.getDeclaredField("tiles");
        tiles.setAccessible(true);
        Field place = MapObject.class.getDeclaredField("tile");
        place.setAccessible(true);
        Set<Place> pins = new HashSet<>();
        for (Tile tile : (Tile[]) tiles.get(app.getMapController())) {
            for (int layer = 0; tile != null && tile.objects != null && layer < tile.objects.length; layer++) {
                for (int i = 0; tile.objects[layer] != null && i < tile.objects[layer].length; i++) {
                    // a layer's array may hold empty slots past its objects
                    if (tile.objects[layer][i] == null) continue;
                    Place p = (Place) place.get(tile.objects[layer][i]);
                    if (p.getIcon((byte) 2) == saved) pins.add(p);
                }
            }
        }
        return pins;
    }

    /** A named place not yet saved is under the map's cursor. */
    private static boolean aNewPlaceUnderTheCursor() {
        Place[] at = new Place[1];
        MainApp.runOnUi(() -> at[0] = app.getCurrentLocation());
        return at[0].getDisplayName().length() > 0 && !app.locationRepository.listFor((byte) 60).contains(at[0].getClassName());
    }

    /** Options, the third item: save the named place under the cursor (115), then Options, Save. */
    private static void saveTheCursorPlace() throws Exception {
        waitFor("no place to save under the cursor", SearchShareUseTest::aNewPlaceUnderTheCursor);
        keys(Scheduler.KEY_RIGHT_SOFT, AppScreen.keyDown, AppScreen.keyDown, AppScreen.keyFire);
        AppScreen save = ScreenManager.getCurrentScreen();
        assertEquals(115, save.screenIndex);
        waitFor("the name field did not open", () -> !save.getScrollable(true).isDisplayable()
            && !testutil.Midlet.inputBlocked());
        keys(Scheduler.KEY_RIGHT_SOFT, AppScreen.keyFire);
        waitFor("the saving dialog did not close", () -> screen() == 101);
    }

    @Test
    public void aDeletedPlaceLeavesNoPinOnTheMap() throws Exception {
        saveTheCursorPlace();
        // the map's arrows move the cursor on to another place
        for (int i = 0; i < 20 && !aNewPlaceUnderTheCursor(); i++) {
            keys(i % 3 == 2 ? AppScreen.keyUp : AppScreen.keyLeft);
            Thread.sleep(300);
        }
        saveTheCursorPlace();
        Vector saved = app.locationRepository.listFor((byte) 60);
        assertEquals(2, saved.size());
        Place deleted = app.locationRepository.getItem(saved.elementAt(0));
        Place kept = app.locationRepository.getItem(saved.elementAt(1));
        waitFor("the map draws no pin of each saved place", () -> new HashSet<>(Arrays.asList(deleted, kept)).equals(savedPins()));
        // '0', the third entry: My Places; its Options' fifth item deletes the first row, Yes
        keys('0');
        waitFor("the curtain's slide did not end", () -> !ScreenManager.getCurrentScreen().getScrollable(false).isDisplayable());
        keys(AppScreen.keyDown, AppScreen.keyDown, AppScreen.keyFire);
        waitFor("My Places did not open", () -> screen() == 152);
        keys(Scheduler.KEY_RIGHT_SOFT, AppScreen.keyDown, AppScreen.keyDown, AppScreen.keyDown, AppScreen.keyDown,
            AppScreen.keyFire, Scheduler.KEY_RIGHT_SOFT);
        assertEquals(1, saved.size());
        // Options, Select: the other place on the map (116)
        keys(Scheduler.KEY_RIGHT_SOFT, AppScreen.keyFire);
        waitFor("the place did not open", () -> screen() == 116);
        waitFor("the deleted place's pin stays on the map", () -> Collections.singleton(kept).equals(savedPins()));
    }
}
