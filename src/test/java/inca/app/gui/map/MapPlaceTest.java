package inca.app.gui.map;

import static inca.app.gui.map.MapBrowseTest.onEventThread;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static testutil.Midlet.keys;

import app.core.Command2;
import app.core.Component;
import app.core.ComponentContainer;
import app.core.TextComponent;
import app.place.Place;
import app.screen.AppScreen;
import app.screen.MainMenu;
import app.screen.ScreenManager;
import inca.app.MainApp;
import inca.app.gui.screens.details.DetailsScreen;
import inca.app.settings.AppSettings;

import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Vector;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.Predicate;

import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.app.ui.Message;

/** A place of the main map (screen 101) called, its details (140) and the map's help page, keys pressed on the emulator's display. */
public class MapPlaceTest {
    private static MainApp app;
    /** The URLs the program asked the device to handle (a call, a page), as headless MicroEmulator reports them. */
    private static final BlockingQueue<String> requests = new LinkedBlockingQueue<>();

    @BeforeClass
    public static void start() throws Exception {
        // the phone's file system (the tile cache) in a folder of this run: the places as the stand-in serves them now
        System.setProperty("user.home", Files.createTempDirectory("home").toString());
        Message.addListener((level, title, text, e) -> {
            if (text.startsWith("MIDlet requests")) requests.add(text.substring(text.lastIndexOf(' ') + 1));
        });
        app = testutil.Midlet.start(120000);
    }

    /** Opens the screen's options menu by its soft key, goes down to the first entry accepted and fires it. */
    static void pickOption(MainMenu screen, Predicate<Command2> entry) {
        keys(-7);
        for (int i = 0; !entry.test(screen.getItemAt(i)); i++) {
            if (screen.getItemAt(i) != AppScreen.spaceCommand) keys(AppScreen.keyDown);
        }
        keys(AppScreen.keyFire);
    }

    /** The main map centred on the town's centre (a place of the stand-in), the first-run notice closed. */
    static MapCanvas mapOnTheTown() throws Exception {
        return mapOn(app, 52093100, 5118200);
    }

    /** The main map centred on a point (in microdegrees), the first-run notice closed. */
    static MapCanvas mapOn(MainApp app, int latitude, int longitude) throws Exception {
        MapCanvas map = app.getMapController();
        for (int i = 0; i < 50 && app.autoRefresh; i++) Thread.sleep(100);
        Place town = new Place((byte) 11);
        town.latitude = latitude;
        town.longitude = longitude;
        town.packLocation();
        onEventThread(() -> {
            ScreenManager.hideOverlay();
            ScreenManager.popToScreen(101, false);
            app.runMapAction(new MapAction(town, 2, (byte) 1));
            return null;
        });
        return map;
    }

    @Test
    public void sendCallsTheFocusedPlace_key1OpensItsDetails_nameAddressPhoneActionsAndBack() throws Exception {
        MapCanvas map = mapOnTheTown();
        Place focused = null;
        for (int i = 0; i < 50 && ((focused = map.pickPoint(true)) == null || focused.getPhoneNumber() == null); i++) Thread.sleep(100);
        assertEquals("+3110555010", focused.getPhoneNumber());
        // the send key works once the map's balloon shows the place
        String call = null;
        for (int i = 0; i < 20 && call == null; i++) {
            keys(AppScreen.defaultKeyFlags);
            call = requests.poll(500, TimeUnit.MILLISECONDS);
        }
        assertEquals("tel:+3110555010", call);
        // the balloon in the map's header shows the place's name at the height it needs
        Component balloon = ScreenManager.getCurrentScreen().getHeader(false).getContent();
        for (int i = 0; i < 20 && balloon.getHeight() == 0; i++) Thread.sleep(100);
        assertTrue(balloon.getHeight() > 0 && balloon.getHeight() == balloon.getPreferredHeight());

        keys('1');
        DetailsScreen details = (DetailsScreen) ScreenManager.getCurrentScreen();
        ComponentContainer body = details.getBodyPanel();
        List<String> shown = new ArrayList<>();
        for (int i = 0; i < body.getComponentCount(); i++) shown.add(((TextComponent) body.getComponent(i)).getText());
        assertEquals(Arrays.asList("Harbour Fish Restaurant", "14 Harbour Road", "+3110555010"), shown);
        List<Integer> actions = new ArrayList<>();
        for (int i = 0; i < details.getCount(); i++) actions.add(details.getItemAt(i).getType());
        assertEquals(Arrays.asList(13353, 13354, 13445, 13355, 13357, 23, 23), actions);
        pickOption(details, c -> c.getType() == 13445);
        assertEquals("tel:+3110555010", requests.poll(5, TimeUnit.SECONDS));
        keys(-6);
        assertEquals(101, testutil.Midlet.screen());
        // drive to it: the place becomes the route's destination
        keys('1');
        pickOption((MainMenu) ScreenManager.getCurrentScreen(), c -> c.getType() == 13353);
        assertEquals("Harbour Fish Restaurant", app.locationRepository.destination.getName());
        // driving is not bought: the purchase screen (126) comes once the server has sent its packages
        for (int i = 0; i < 100 && testutil.Midlet.screen() != 126; i++) Thread.sleep(100);
        assertEquals(126, testutil.Midlet.screen());
        onEventThread(() -> { app.stopNavigation(true); return null; });
    }

    @Test
    public void theHelpEntryOfTheMapOpensTheHelpPageUnderItsBase() throws Exception {
        mapOnTheTown();
        pickOption((MainMenu) ScreenManager.getCurrentScreen(), c -> c.getId() == 2555);
        String page = requests.poll(5, TimeUnit.SECONDS);
        assertTrue(page, AppSettings.helpUrl.startsWith("http://") && page.startsWith(AppSettings.helpUrl + "?hId=101&ver="));
    }

    @Test
    public void theAddressListsPlaceUnderTheCursorTakesTheFocusWhileARouteListIsOnTheMapToo() throws Exception {
        // south-east of the town, where the map has no place of its own
        MapCanvas map = mapOn(app, 52090000, 5125000);
        Place center = new Place((byte) 11);
        center.latitude = 52090000;
        center.longitude = 5125000;
        Place here = new Place((byte) 11);
        here.latitude = 52090000;
        here.longitude = 5125000;
        here.packLocation();
        Place away = new Place((byte) 11);
        away.latitude = 52091000;
        away.longitude = 5128000;
        away.packLocation();
        Vector addresses = new Vector();
        addresses.addElement(here);
        // a route list's place (as RouteListScreen lists it) fitted on the map, then an address list's (AddressListScreen) at the cursor
        assertEquals(1, onEventThread(() -> app.filterPlaces(center, new Place[] {away}, (byte) 2)).size());
        assertEquals(1, onEventThread(() -> app.filterPlaces(center, addresses, (byte) 1)).size());
        Place focused = null;
        for (int i = 0; i < 100 && (focused = map.pickPoint(true)) != here; i++) Thread.sleep(100);
        assertSame(here, focused);
    }
}
