package inca.app.gui.screens.myplaces;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import app.core.CheckBox;
import app.core.Command2;
import app.core.Display2;
import app.core.Scheduler;
import app.core.event.ActionEvent;
import app.core.list.RouteList;
import app.data.PositionFix;
import app.game.ui.GameController;
import app.map.util.StringPool;
import app.place.Place;
import app.screen.ScreenManager;
import app.textfield.AutoCompleteTextField;
import app.textfield.ComboBox;
import app.textfield.SelectableList;
import inca.app.LocationRepository;
import inca.app.MainApp;
import inca.app.gui.screens.navigation.ItineraryScreen;
import inca.app.gui.screens.navigation.PedestrianScreen;
import inca.app.gui.screens.route.RouteSummaryScreen;
import inca.app.gui.screens.settings.PreferencesScreen;
import inca.app.settings.AppSettings;
import inca.positioning.FileMetadata;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.Callable;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

/** Step 11's jobs (My Places, sharing, route planning, preferences) on the MIDlet started headless against the stand-in server. */
public class ScreensBTest {
    private static MainApp app;
    private static File outbox;
    private static File inbox;

    @BeforeClass
    public static void start() throws Exception {
        outbox = File.createTempFile("sms", ".txt");
        outbox.deleteOnExit();
        inbox = Files.createTempDirectory("sms-inbox").toFile();
        System.setProperty("sms.outbox", outbox.getPath());
        System.setProperty("sms.inbox", inbox.getPath());
        // The one-time roaming notice was seen on an earlier run (it would cover the dialogs here).
        AppSettings.roamingNoticePending = false;
        app = testutil.Midlet.start(60000);
    }

    private static void waitFor(String what, long ms, Callable<Boolean> done) throws Exception {
        long end = System.currentTimeMillis() + ms;
        while (!done.call()) {
            assertTrue(what, System.currentTimeMillis() < end);
            Thread.sleep(100);
        }
    }

    /** Runs r on the UI thread and throws here what it threw there (the event thread would die of it). */
    private static void ui(Runnable r) {
        final Throwable[] thrown = new Throwable[1];
        MainApp.runOnUi(() -> {
            try {
                r.run();
            } catch (Throwable t) {
                thrown[0] = t;
            }
        });
        if (thrown[0] != null) {
            throw new AssertionError(thrown[0]);
        }
    }

    private static <T> T screen(final int id, final Class<T> type) throws Exception {
        return type.cast(app.createScreen(id));
    }

    /** The user picks the command with this id on the screen shown. */
    private static void command(final Scheduler screen, int id) {
        final Command2 c = new Command2("", id);
        ui(() -> screen.dispatchCommand(new ActionEvent(c)));
    }

    /** Each key once the screen takes keys again (a popup or screen change runs a transition). */
    private static void keys(int... codes) throws Exception {
        for (int code : codes) {
            testutil.Midlet.keys(code);
            waitFor("a transition did not end", 5000, () -> !testutil.Midlet.inputBlocked());
        }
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
        final Place place = at(52.0990, 5.1272);
        place.attributes.put("CL", "harbour");
        final AutoCompleteTextField name = (AutoCompleteTextField) field(save, "nameField");
        ui(() -> save.editPlace(false, place));
        ui(() -> name.setText(""));
        command(save, 1001);
        // An unsynced place without a name is not saved: alert 114 asks for one.
        assertTrue(ScreenManager.hasOverlay());
        assertFalse(app.locationRepository.listFor((byte) 60).contains("harbour"));
        command(Display2.getInstance().getCurrent(), 0);

        // Nor is the placeholder text left in the field.
        ui(() -> name.setText(StringPool.getString(113)));
        command(save, 1001);
        assertTrue(ScreenManager.hasOverlay());
        assertFalse(app.locationRepository.listFor((byte) 60).contains("harbour"));
        command(Display2.getInstance().getCurrent(), 0);

        ui(() -> name.setText("Harbour office"));
        command(save, 1001);
        waitFor("the saving dialog did not close", 10000, () -> ScreenManager.getCurrentScreen() != save);
        assertTrue(app.locationRepository.save());

        LocationRepository again = new LocationRepository(app);
        again.load(app.platform.getStoreManager());
        app.locationRepository = again;
        final MyPlacesScreen places = screen(152, MyPlacesScreen.class);
        ui(() -> places.onShow((byte) 0));
        RouteList shown = ((SelectableList) field(places, "placesList")).getModel();
        boolean listed = false;
        for (int i = 0; i < shown.size(); i++) {
            listed |= "Harbour office".equals(((Place) shown.get(i)).getDisplayName());
        }
        assertTrue(listed);
    }

    @Test
    public void anOfflineUserOpensTheMenuOfMyPlaces() throws Exception {
        long login = AppSettings.lastLoginTime;
        AppSettings.lastLoginTime = -1L;
        try {
            final MyPlacesScreen places = screen(152, MyPlacesScreen.class);
            // what opening and changing its options menu calls
            ui(() -> places.afterOpen());
            ui(() -> places.onMenuChanged(0));
        } finally {
            AppSettings.lastLoginTime = login;
        }
    }

    @Test
    public void aPlaceSharedToTwoNumbersSendsTwoMessagesThatItsReceiverReadsBack() throws Exception {
        final ShareScreen share = screen(117, ShareScreen.class);
        final Place place = at(52.0990, 5.1272);
        place.synced = true;
        place.setStreetNumber("Harbour office");
        ui(() -> share.setPlace(place));
        ui(() -> share.phoneField.setText("0611111111;0622222222"));
        command(share, 1001);
        waitFor("two messages were not sent", 15000, () -> {
            String sent = new String(Files.readAllBytes(outbox.toPath()), StandardCharsets.UTF_8);
            return sent.contains("to sms://0611111111") && sent.contains("to sms://0622222222");
        });
        // The message comes to a phone of the program (port 16700), which asks the server for the place.
        String text = new String(Files.readAllBytes(outbox.toPath()), StandardCharsets.UTF_8).split("\n")[1];
        File port = new File(inbox, "16700");
        port.mkdirs();
        Files.write(new File(port, "1").toPath(), ("sms://+4470000003\n" + text).getBytes(StandardCharsets.UTF_8));
        waitFor("the shared place was not received", 15000, () -> {
            for (Object key : app.locationRepository.listFor((byte) 64)) {
                if ("+4470000003".equals(app.locationRepository.getItem(key).getSecondaryPhone())) {
                    return true;
                }
            }
            return false;
        });
    }

    @Test
    public void aRouteToAPlaceComesFromTheServerAndTheItineraryListsItsTurns() throws Exception {
        app.locationRepository.setOrigin(at(52.0900, 5.1100));
        app.locationRepository.setDestination(at(52.107, 5.140));
        final RouteSummaryScreen summary = screen(123, RouteSummaryScreen.class);
        ui(() -> summary.onStart());
        command(summary, 1007);
        waitFor("the route was not shown", 20000, () -> ScreenManager.getCurrentScreen() instanceof PedestrianScreen);
        // world.txt: Harbour Road, Canal Walk and Station Avenue, about 3.1 km.
        int length = app.navigationEngine.primarySample.getRemainingLength();
        assertTrue(String.valueOf(length), length > 3000 && length < 3300);
        command((PedestrianScreen) ScreenManager.getCurrentScreen(), 1004);
        final ItineraryScreen itinerary = (ItineraryScreen) ScreenManager.getCurrentScreen();
        final SelectableList list = (SelectableList) field(itinerary, "itineraryList");
        // The route worker fills the list a turn at a time.
        waitFor("the itinerary does not list the turns", 15000, () -> {
            String rows = "";
            for (int i = 0; i < list.getItemCount(); i++) {
                rows += ((FileMetadata) list.getModel().get(i)).path + "\n";
            }
            return rows.contains("turn left onto Canal Walk") && rows.contains("turn right onto Station Avenue");
        });
    }

    /** By keys: fire changes the focused option (a combo box by its list, a check box), Save keeps both. */
    @Test
    public void preferencesChangedByKeysAreSavedAndReadBack() throws Exception {
        AppSettings.routePreference = 0;
        AppSettings.avoidFlags = 0;
        // As the map's options entry 1008 opens them.
        ui(() -> app.createScreen(113).onStart());
        // The route preference's list, its second entry; down twice to "avoid highways", checked;
        // options, Save (the first entry).
        keys(-5, -2, -5, -2, -2, -5, -7, -5);
        waitFor("the preferences did not close", 5000, () -> !(ScreenManager.getCurrentScreen() instanceof PreferencesScreen));
        assertTrue(AppSettings.saveIfDirty());
        AppSettings.loadSettings(true);
        ui(() -> app.createScreen(113).onStart());
        PreferencesScreen again = (PreferencesScreen) ScreenManager.getCurrentScreen();
        assertEquals(1, ((ComboBox) field(again, "routePreferenceCombo")).getModel().getSelectedIndex());
        assertTrue(((CheckBox) field(again, "avoid1Check")).isChecked());
        keys(-6);
        assertFalse(ScreenManager.getCurrentScreen() instanceof PreferencesScreen);
    }

    /** Rebuilding the preferences (as Defaults does) keeps one of each menu entry. */
    @Test
    public void preferencesRebuiltKeepTheirMenu() throws Exception {
        ui(() -> app.createScreen(113).onStart());
        final PreferencesScreen prefs = (PreferencesScreen) ScreenManager.getCurrentScreen();
        int entries = prefs.optionsMenu.getItems().size();
        ui(() -> prefs.refreshSettings());
        assertEquals(entries, prefs.optionsMenu.getItems().size());
        keys(-6);
    }

    @Test
    public void aListLeftWithBackKeepsTheChoiceItHad() throws Exception {
        AppSettings.routePreference = 0;
        ui(() -> app.createScreen(113).onStart());
        ComboBox combo = (ComboBox) field(ScreenManager.getCurrentScreen(), "routePreferenceCombo");
        // The route preference's list, down to its second entry, then Back.
        keys(-5, -2, -6);
        assertEquals(0, combo.getModel().getSelectedIndex());
        keys(-6);
        assertFalse(ScreenManager.getCurrentScreen() instanceof PreferencesScreen);
    }

    @Test
    public void aComboBoxListShowsOverTheScreenItOpensFrom() throws Exception {
        ui(() -> app.createScreen(113).onStart());
        // The route preference's list opens at the top: the rows of Preferences below it stay seen.
        keys(-5);
        final Image image = Image.createImage(240, 320);
        ui(() -> new GameController(Display2.getInstance()).paint(image.getGraphics()));
        int[] rows = new int[240 * 100];
        image.getRGB(rows, 0, 240, 0, 180, 240, 100);
        int inked = 0;
        for (int i = 0; i < rows.length; i++) {
            inked += (rows[i] & 0xffffff) != 0xffffff ? 1 : 0;
        }
        keys(-6, -6);
        assertTrue("Preferences painted under the list", inked > 0);
    }
}
