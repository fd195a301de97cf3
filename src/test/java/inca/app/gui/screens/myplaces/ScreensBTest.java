package inca.app.gui.screens.myplaces;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import app.core.Command2;
import app.core.event.ActionEvent;
import app.core.list.RouteList;
import app.data.PositionFix;
import app.place.Place;
import app.screen.AppScreen;
import app.screen.ScreenManager;
import app.textfield.AutoCompleteTextField;
import app.textfield.ComboBox;
import app.textfield.SelectableList;
import inca.app.LocationRepository;
import inca.app.MainApp;
import inca.app.gui.screens.navigation.ItineraryScreen;
import inca.app.gui.screens.route.RouteSummaryScreen;
import inca.app.gui.screens.settings.PreferencesScreen;
import inca.app.settings.AppSettings;
import midlet.BaseMidlet;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.concurrent.Callable;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

import server.StandInServer;

/** Step 11's jobs (My Places, sharing, route planning, preferences) on the MIDlet started headless against the stand-in server. */
public class ScreensBTest {
    private static StandInServer server;
    private static MainApp app;
    private static File outbox;

    @BeforeClass
    public static void start() throws Exception {
        server = new StandInServer(0, null);
        server.start();
        outbox = File.createTempFile("sms", ".txt");
        outbox.deleteOnExit();
        System.setProperty("sms.outbox", outbox.getPath());
        String jad = new String(Files.readAllBytes(Paths.get("navigator.jad")), StandardCharsets.UTF_8)
                .replace("127.0.0.1:8008", "127.0.0.1:" + server.port());
        File file = File.createTempFile("start", ".jad");
        file.deleteOnExit();
        Files.write(file.toPath(), jad.getBytes(StandardCharsets.UTF_8));
        System.setProperty("java.awt.headless", "true");
        Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system", "--resizableDevice", "240", "320",
            "--propertiesjad", file.getPath(), "midlet.BaseMidlet"});
        waitFor("the start did not finish", 60000, () -> {
            if (MIDletBridge.getCurrentMIDlet() instanceof BaseMidlet) {
                app = ((BaseMidlet) MIDletBridge.getCurrentMIDlet()).app;
            }
            return app != null && app.isReady();
        });
    }

    @AfterClass
    public static void stop() {
        server.stop();
    }

    private static void waitFor(String what, long ms, Callable<Boolean> done) throws Exception {
        long end = System.currentTimeMillis() + ms;
        while (!done.call()) {
            assertTrue(what, System.currentTimeMillis() < end);
            Thread.sleep(100);
        }
    }

    private static <T> T screen(final int id, final Class<T> type) throws Exception {
        return type.cast(app.createScreen(id));
    }

    private static void command(final AppScreen screen, int id) {
        final Command2 c = new Command2("", id);
        MainApp.runOnUi(() -> screen.onAction(new ActionEvent(c)));
    }

    private static Object field(Object owner, String name) throws Exception {
        Field f = owner.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(owner);
    }

    private static Place at(double lat, double lon) {
        PositionFix fix = new PositionFix();
        fix.latitude = (int) Math.round(lat * 1e6);
        fix.longitude = (int) Math.round(lon * 1e6);
        return new Place(fix);
    }

    @Test
    public void aNamedPlaceIsListedInMyPlacesAfterReloadingAndAnEmptyNameIsRefused() throws Exception {
        final SavePlaceScreen save = screen(115, SavePlaceScreen.class);
        final Place unnamed = at(52.0950, 5.1233);
        unnamed.attributes.put("CL", "unnamed");
        final AutoCompleteTextField name = (AutoCompleteTextField) field(save, "nameField");
        MainApp.runOnUi(() -> save.editPlace(false, unnamed));
        MainApp.runOnUi(() -> name.setText(""));
        command(save, 1001);
        // An unsynced place without a name is not saved (alert 114).
        assertFalse(app.locationRepository.listFor((byte) 60).contains("unnamed"));

        final Place place = at(52.0990, 5.1272);
        place.attributes.put("CL", "harbour");
        MainApp.runOnUi(() -> save.editPlace(false, place));
        MainApp.runOnUi(() -> name.setText("Harbour office"));
        command(save, 1001);
        assertTrue(app.locationRepository.save());

        LocationRepository again = new LocationRepository(app);
        again.load(app.platform.getStoreManager());
        app.locationRepository = again;
        final MyPlacesScreen places = screen(152, MyPlacesScreen.class);
        MainApp.runOnUi(() -> places.onShow((byte) 0));
        RouteList shown = ((SelectableList) field(places, "placesList")).getModel();
        boolean listed = false;
        for (int i = 0; i < shown.size(); i++) {
            listed |= "Harbour office".equals(((Place) shown.get(i)).getDisplayName());
        }
        assertTrue(listed);
    }

    @Test
    public void aPlaceSharedToTwoNumbersSendsTwoMessages() throws Exception {
        final ShareScreen share = screen(117, ShareScreen.class);
        final Place place = at(52.0990, 5.1272);
        place.synced = true;
        place.setStreetNumber("Harbour office");
        MainApp.runOnUi(() -> share.setPlace(place));
        MainApp.runOnUi(() -> share.phoneField.setText("0611111111;0622222222"));
        command(share, 1001);
        waitFor("two messages were not sent", 15000, () -> {
            String sent = new String(Files.readAllBytes(outbox.toPath()), StandardCharsets.UTF_8);
            return sent.contains("to sms://0611111111") && sent.contains("to sms://0622222222");
        });
    }

    @Test
    public void aRouteToAPlaceShowsItsLengthAndTheItineraryListsItsTurns() throws Exception {
        app.locationRepository.setOrigin(at(52.0900, 5.1100));
        app.locationRepository.setDestination(at(52.107, 5.140));
        final RouteSummaryScreen summary = screen(123, RouteSummaryScreen.class);
        MainApp.runOnUi(() -> summary.onStart());
        command(summary, 1007);
        waitFor("no route from the server", 20000, () -> app.navigationEngine.phase == 2
                && app.navigationEngine.primarySample.getRemainingLength() > 3000);
        final ItineraryScreen itinerary = screen(145, ItineraryScreen.class);
        app.navigationEngine.primarySample.startWorker();
        MainApp.runOnUi(() -> itinerary.applyDayNightTheme(true));
        final SelectableList list = (SelectableList) field(itinerary, "itineraryList");
        // world.txt: the start, left into Canal Walk, right into Station Avenue, the destination.
        waitFor("the itinerary does not list the turns", 15000, () -> list.getItemCount() == 4);
        assertTrue(ScreenManager.getCurrentScreen() == itinerary);
    }

    @Test
    public void aChangedPreferenceIsSavedAndReadBack() throws Exception {
        AppSettings.useCelsius = true;
        final PreferencesScreen prefs = screen(113, PreferencesScreen.class);
        MainApp.runOnUi(() -> prefs.onStart());
        ((ComboBox) field(prefs, "tempUnitCombo")).getModel().setSelectedIndex(1);
        command(prefs, 1001);
        assertTrue(AppSettings.saveIfDirty());
        AppSettings.useCelsius = true;
        AppSettings.loadSettings(true);
        assertFalse(AppSettings.useCelsius);
    }
}
