package inca.app.gui.screens.purchase;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import app.core.Command2;
import app.core.Component;
import app.core.ComponentContainer;
import app.core.ImageComponent;
import app.core.Scheduler;
import app.core.TextComponent;
import app.core.event.ActionEvent;
import app.map.util.ServerParams;
import app.map.util.StringPool;
import app.place.Place;
import app.screen.AppScreen;
import app.screen.PopUpScreen;
import app.screen.ScreenManager;
import app.screen.Widget;
import app.textfield.AutoCompleteTextField;
import app.ui.carousel.Carousel;
import app.ui.carousel.CarouselComponent;
import app.ui.carousel.CarouselLayout;
import inca.app.MainApp;
import inca.app.gui.screens.cells.LocationAdScreen;
import inca.app.gui.screens.map2.MapScreen;
import inca.app.gui.screens.pango.PangoActivateDeactivateParkingScreen;
import inca.app.gui.screens.pango.PangoParkingInfoScreen;
import inca.app.gui.screens.pango.PangoScreen;
import inca.app.gui.screens.twitter.TweetComposeScreen;
import inca.app.gui.screens.twitter.TwitterDetailScreen;
import inca.app.gui.screens.twitter.TwitterLoadingScreen;
import inca.app.gui.screens.twitter.TwitterScreen;
import inca.app.gui.screens.twitter.TwitterSignInScreen;
import inca.app.gui.screens.twitter2.TwitterProfilesScreen;
import inca.app.settings.AppSettings;
import inca.protocol.PacketHandler;
import inca.session.SessionInfo;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.Callable;

import org.junit.BeforeClass;
import org.junit.Test;

/** Step 12's jobs (purchase, parking, Twitter, carousel widgets) on the MIDlet started headless against the stand-in server. */
public class ScreensCTest {
    private static MainApp app;

    @BeforeClass
    public static void start() throws Exception {
        File readings = File.createTempFile("sensors", ".txt");
        readings.deleteOnExit();
        Files.write(readings.toPath(), "battery_charge 80\nnetwork_field_intensity 60\n".getBytes(StandardCharsets.UTF_8));
        System.setProperty("sensor.readings", readings.getPath());
        System.setProperty("microedition.sensor.version", "1.0");
        app = testutil.Midlet.start(60000);
        // The map's one-time roaming notice would open over whichever screen a test is on.
        AppSettings.roamingNoticePending = false;
    }

    private static void waitFor(String what, Callable<Boolean> done) throws Exception {
        long end = System.currentTimeMillis() + 15000;
        while (!done.call()) {
            AppScreen on = ScreenManager.getCurrentScreen();
            assertTrue(what + "; on " + on + ":\n" + texts(on), System.currentTimeMillis() < end);
            Thread.sleep(100);
        }
    }

    private static <T> T waitForScreen(final Class<T> type) throws Exception {
        waitFor(type.getSimpleName() + " did not open", () -> type.isInstance(ScreenManager.getCurrentScreen()));
        return type.cast(ScreenManager.getCurrentScreen());
    }

    /** The texts shown in c and its children. */
    private static String texts(Component c) {
        StringBuilder s = new StringBuilder();
        if (c instanceof ImageComponent && ((ImageComponent) c).getText() != null) {
            s.append(((ImageComponent) c).getText()).append('\n');
        } else if (c instanceof TextComponent) {
            s.append(((TextComponent) c).getText()).append('\n');
        }
        if (c instanceof ComponentContainer) {
            ComponentContainer p = (ComponentContainer) c;
            for (int i = 0; i < p.getComponentCount(); i++) {
                s.append(texts(p.getComponent(i)));
            }
        }
        return s.toString();
    }

    private static <T> T find(Component c, Class<T> type, int nth) {
        java.util.List<Component> out = new java.util.ArrayList<>();
        collect(c, type, out);
        return type.cast(out.get(nth));
    }

    private static void collect(Component c, Class<?> type, java.util.List<Component> out) {
        if (type.isInstance(c)) {
            out.add(c);
        }
        if (c instanceof ComponentContainer) {
            ComponentContainer p = (ComponentContainer) c;
            for (int i = 0; i < p.getComponentCount(); i++) {
                collect(p.getComponent(i), type, out);
            }
        }
    }

    private static void command(final AppScreen screen, int id) {
        final Command2 c = new Command2("", id);
        MainApp.runOnUi(() -> screen.onAction(new ActionEvent(c)));
    }

    /** Each key once the screen takes keys again (a screen change runs a transition). */
    private static void keys(int... codes) throws Exception {
        for (int code : codes) {
            testutil.Midlet.keys(code);
            waitFor("a transition did not end", () -> !testutil.Midlet.inputBlocked());
        }
    }

    /**
     * Car navigation, which the login did not grant, opens the packages (126); by keys: the
     * package's details (157), its terms and OK buy it; the stand-in's note (127) leads to the
     * confirmation 128 (start action 2), whose account id goes back in request 3; the stand-in
     * answers unpaid, the message screen (127) says so, and the package stays not owned; the
     * packages' Close then leads back to where the buy began, whose mode offers them again.
     */
    @Test
    public void anUngrantedModeOffersThePackagesWhoseBuyIsRefusedUnpaid() throws Exception {
        final AppScreen from = ScreenManager.getCurrentScreen();
        MainApp.runOnUi(() -> {
            app.locationRepository.destination = new Place((byte) 0);
            app.navigationType = 11;
            assertNull(app.startNavigating());
        });
        waitForScreen(PurchaseScreen.class);
        keys(-5);
        PackageDetailScreen details = waitForScreen(PackageDetailScreen.class);
        assertTrue(texts(details), texts(details).contains("Turn-by-turn navigation"));
        // The terms command (right soft key), then OK in the terms dialog.
        keys(-7, -7);
        final DetailScreen note = waitForScreen(DetailScreen.class);
        assertTrue(texts(note), texts(note).contains("Confirm the purchase"));
        keys(-7);
        final ConfirmScreen confirm = waitForScreen(ConfirmScreen.class);
        MainApp.runOnUi(() -> find(confirm, AutoCompleteTextField.class, 0).setText("0612345678"));
        // Its menu: Exit, OK.
        keys(-7, AppScreen.keyDown, -7);
        waitFor("the answer did not come", () -> ScreenManager.getCurrentScreen() instanceof DetailScreen
            && ScreenManager.getCurrentScreen() != note);
        String message = texts(ScreenManager.getCurrentScreen());
        assertTrue(message, message.contains("not active") && message.contains("Account: 0612345678"));
        keys(-7);
        waitForScreen(PurchaseScreen.class);
        assertFalse(app.getUpdateManager().routeGroups[0].getEntries()[0].visible);
        assertFalse(AppSettings.driveEnabled);
        keys(-6);
        waitFor("Close did not lead back", () -> ScreenManager.getCurrentScreen() == from);
        MainApp.runOnUi(() -> assertNull(app.startNavigating()));
        waitForScreen(PurchaseScreen.class);
        keys(-6);
        waitFor("Close did not lead back", () -> ScreenManager.getCurrentScreen() == from);
    }

    /**
     * Opens the map's carousel widget of that id by keys: the left soft key shows the carousel, the
     * right arrow brings the widget to its centre and fire opens it.
     */
    private static void openWidget(final String id) throws Exception {
        MainApp.runOnUi(() -> app.showMainMenu(true));
        waitFor("the map is not shown", () -> ScreenManager.getCurrentScreen() instanceof MapScreen);
        final Carousel carousel = ScreenManager.getCurrentScreen().getCurrentForm();
        final CarouselLayout layout = (CarouselLayout) carousel.getLayout();
        waitFor("the carousel did not close", () -> !carousel.isHighlighted() && !layout.isAnimating());
        String name = null;
        for (Widget w : carousel.getWidgets()) {
            if (id.equals(w.getWidgetId())) {
                name = w.componentName();
            }
        }
        keys(Scheduler.KEY_LEFT_SOFT);
        for (int i = 0; i <= carousel.getWidgets().length; i++) {
            waitFor("the carousel did not come to rest", () -> !layout.isAnimating());
            if (name.equals(centre(carousel))) {
                keys(AppScreen.keyFire);
                return;
            }
            keys(AppScreen.keyRight);
        }
        throw new AssertionError(id + " never came to the carousel's centre");
    }

    /** The title of the carousel's item drawn in its centre. */
    private static String centre(Carousel carousel) {
        java.util.List<Component> items = new java.util.ArrayList<>();
        collect(carousel, CarouselComponent.class, items);
        for (Component c : items) {
            if (c.getX() + c.getWidth() / 2 == carousel.getWidth() / 2) {
                return ((CarouselComponent) c).getLabel();
            }
        }
        return null;
    }

    @Test
    public void parkingIsStartedInAZoneOfTheServerAndStoppedThroughTheCarouselsParkingWidget() throws Exception {
        AppSettings.trafficMode = 0;   // the first use
        openWidget("parking");
        // 163: the server's disclaimer; fire accepts it and the one vehicle's start step opens.
        assertTrue(texts(waitForScreen(PangoScreen.class)).contains("charged by the zone operator"));
        keys(AppScreen.keyFire);
        PangoActivateDeactivateParkingScreen start = waitForScreen(PangoActivateDeactivateParkingScreen.class);
        assertTrue(texts(start.getHeader(false)), texts(start.getHeader(false)).contains("AB-123-CD"));
        // The city is the server's current one; down to the zone box, its list, its first zone.
        keys(AppScreen.keyDown, AppScreen.keyFire);
        waitFor("the zone list did not open", () -> ScreenManager.getCurrentScreen() instanceof PopUpScreen);
        keys(Scheduler.KEY_RIGHT_SOFT);
        waitFor("the zone list did not close", () -> ScreenManager.getCurrentScreen() == start);
        keys(Scheduler.KEY_RIGHT_SOFT);
        PangoParkingInfoScreen active = waitForScreen(PangoParkingInfoScreen.class);
        assertTrue(texts(active), texts(active).contains("Zone: Centre"));
        keys(AppScreen.keyFire);
        // Parking is active now: the widget opens the stop step of the vehicle.
        openWidget("parking");
        waitFor("the stop step did not open", () -> ScreenManager.getCurrentScreen() instanceof PangoActivateDeactivateParkingScreen
            && texts(ScreenManager.getCurrentScreen()).contains("Centre"));
        keys(Scheduler.KEY_RIGHT_SOFT);
        PangoParkingInfoScreen stopped = waitForScreen(PangoParkingInfoScreen.class);
        assertTrue(texts(stopped), texts(stopped).contains("Parking stopped"));
    }

    /** The text of the dialog shown, once one is shown. */
    private static String dialog() throws Exception {
        waitFor("no dialog", () -> ScreenManager.getOverlay() != null && !(ScreenManager.getOverlay() instanceof TwitterLoadingScreen));
        return texts(ScreenManager.getOverlay());
    }

    /**
     * By keys from the profiles screen (167, as the map's Twitter entry opens it): a missing and a
     * wrong password are refused, lindenfan / secret signs in and 167 names the user; a tweet is
     * posted (the place details' "post") and the place's tweet list (its "moretweets") shows it
     * with its avatar.
     */
    @Test
    public void signedInByKeysATweetIsPostedAndListedWithItsAvatar() throws Exception {
        MainApp.runOnUi(() -> app.createScreen(167).onStart());
        final TwitterProfilesScreen profiles = waitForScreen(TwitterProfilesScreen.class);
        waitFor("no profiles", () -> texts(profiles).contains(StringPool.getString(721)));
        keys(-5);
        final TwitterSignInScreen signIn = waitForScreen(TwitterSignInScreen.class);
        // The phone's editor fills the fields.
        final AutoCompleteTextField user = find(signIn, AutoCompleteTextField.class, 0);
        final AutoCompleteTextField password = find(signIn, AutoCompleteTextField.class, 1);
        MainApp.runOnUi(() -> user.setText("lindenfan"));
        keys(-7);
        assertEquals(StringPool.getString(729) + "\n", dialog());
        keys(-7);
        MainApp.runOnUi(() -> password.setText("wrong"));
        keys(-7);
        assertEquals(StringPool.getString(709) + "\n", dialog());
        keys(-7);
        MainApp.runOnUi(() -> password.setText("secret"));
        keys(-7);
        assertTrue(dialog(), dialog().contains(ServerParams.serverName));
        keys(-7);
        waitFor("the user is not named", () -> texts(profiles).contains(StringPool.getString(721) + "lindenfan"));

        // A place's details run its "l;post" and "l;moretweets" actions (BaseDetailsScreen, action 23).
        final AppScreen details = app.createScreen(140);
        final Place place = new Place();
        place.latitude = 52093100;
        place.longitude = 5118200;
        place.attributes.put("FD", "Harbour Road 14, Lindenport");
        MainApp.runOnUi(() -> new TwitterDetailScreen().handle("l;post", place, details));
        final TweetComposeScreen compose = waitForScreen(TweetComposeScreen.class);
        MainApp.runOnUi(() -> find(compose, AutoCompleteTextField.class, 0).setText("Sunny at the harbour"));
        // Options, the send entry (after the input mode's).
        keys(-7, -2, -5);
        waitFor("the tweet was not posted", () -> !(ScreenManager.getCurrentScreen() instanceof TweetComposeScreen));
        MainApp.runOnUi(() -> new TwitterDetailScreen().handle("l;moretweets", place, details));
        final TwitterScreen list = waitForScreen(TwitterScreen.class);
        // after the tweets world.txt starts with
        waitFor("the list has no tweet with its avatar", () -> list.getTweets().size() == 3
            && ((SessionInfo) list.getTweets().lastElement()).getProxy() != null);
        SessionInfo tweet = (SessionInfo) list.getTweets().lastElement();
        assertEquals("lindenfan: Sunny at the harbour", tweet.getToken() + ": " + tweet.getName());
        MainApp.runOnUi(() -> ScreenManager.popToScreen(101, false));
    }

    /** The map carousel's widget of that id, opened as the carousel opens it and shown on the map. */
    private static Widget shownWidget(String id) throws Exception {
        openWidget(id);
        final AppScreen map = ScreenManager.getCurrentScreen();
        waitFor(id + " is not shown", () -> map.getWidget() != null && id.equals(map.getWidget().getWidgetId())
            && map.getWidget().isVisible());
        return map.getWidget();
    }

    @Test
    public void theCarouselsWeatherWidgetShowsTheServersWeatherOfThePlace() throws Exception {
        AppSettings.useCelsius = true;
        final Widget weather = shownWidget("weather");
        // world.txt: Lindenport is at 18 degrees now (the widget shows the current temperature).
        waitFor("no weather shown: " + texts(weather), () -> texts(weather).contains("18 \u00b0C"));
    }

    @Test
    public void theCarouselsPhoneDataWidgetShowsTheBatteryOfTheSensors() throws Exception {
        // The JSR-256 stand-in's battery reading (start) reaches PhoneStatus, and the widget's label,
        // which the carousel shows under its icon, is the charge.
        assertEquals(80, app.phoneStatus.getBatteryLevel());
        assertEquals("80%", shownWidget("phoneData").getLabel());
    }

    @Test
    public void theServersAdvertIsABannerOnTheMapAndKey3OpensItsDetailsEachReportedToTheServer() throws Exception {
        // The map shows the advert of the login reply each time it comes back (BaseScreen.onResume):
        // here back from the parking disclaimer, declined.
        AppSettings.trafficMode = 0;
        openWidget("parking");
        waitForScreen(PangoScreen.class);
        keys(Scheduler.KEY_RIGHT_SOFT);
        waitFor("no advert banner on the map", () -> ScreenManager.getCurrentScreen() instanceof MapScreen
            && texts(ScreenManager.getCurrentScreen()).contains("Harbour Fish Restaurant"));
        keys('3');
        LocationAdScreen ad = waitForScreen(LocationAdScreen.class);
        assertTrue(texts(ad), texts(ad).contains("14 Harbour Road, Lindenport"));
        // Reports "status slot company place": shown on the map (0, slot 1), details opened (2, 4).
        java.util.List<String> reports = testutil.Midlet.server.session(PacketHandler.getInstance().sessionId).reports;
        waitFor("reports: " + reports, () -> reports.contains("0 1 1 1") && reports.contains("2 1 1 1")
            && reports.contains("4 1 1 1"));
    }

    @Test
    public void theMapReportsItsAdvertBannerShownOnceEachTimeItComesBack() throws Exception {
        MainApp.runOnUi(() -> app.showMainMenu(true));
        final AppScreen map = waitForScreen(MapScreen.class);
        // The banners that earlier resumes queued show one after another; wait for a second without.
        long end = System.currentTimeMillis() + 90000;
        for (int gone = 0; gone < 10; gone = texts(map).contains("Harbour Fish Restaurant") ? 0 : gone + 1) {
            assertTrue("the advert banners stay on the map", System.currentTimeMillis() < end);
            Thread.sleep(100);
        }
        java.util.List<String> reports = testutil.Midlet.server.session(PacketHandler.getInstance().sessionId).reports;
        final int shown = java.util.Collections.frequency(reports, "0 1 1 1");
        // The about screen (149) over the map and back: the map resumes and shows the banner once.
        MainApp.runOnUi(() -> app.createScreen(149).onStart());
        MainApp.runOnUi(() -> ScreenManager.popScreen(true));
        waitFor("no advert banner on the map", () -> texts(map).contains("Harbour Fish Restaurant")
            && java.util.Collections.frequency(reports, "0 1 1 1") > shown);
        Thread.sleep(1500);
        assertEquals(reports.toString(), shown + 1, java.util.Collections.frequency(reports, "0 1 1 1"));
    }
}
