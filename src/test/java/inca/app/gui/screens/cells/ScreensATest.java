package inca.app.gui.screens.cells;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static testutil.Midlet.keys;

import app.core.Command2;
import app.core.Component;
import app.core.ComponentContainer;
import app.core.TextComponent;
import app.core2.StringUtil;
import app.core.event.ActionEvent;
import app.map.util.StringPool;
import app.place.Place;
import app.screen.AppScreen;
import app.screen.ScreenManager;
import app.ui.builder.ScreenBuilder;
import app.ui.component.ContainerComponent;
import inca.app.MainApp;
import inca.app.gui.screens.details.DetailsScreen;
import inca.app.gui.screens.search.SearchScreen;
import inca.app.resource.CountryEntry;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Vector;
import java.util.concurrent.Callable;

import org.junit.BeforeClass;
import org.junit.Test;

/** Step 10's jobs on the MIDlet started headless against the stand-in server, keys given as a user gives them. */
public class ScreensATest {
    private static MainApp app;
    private static File inbox;
    private static File outbox;

    @BeforeClass
    public static void start() throws Exception {
        inbox = Files.createTempDirectory("sms-inbox").toFile();
        outbox = File.createTempFile("sms-outbox", ".txt");
        System.setProperty("sms.inbox", inbox.getPath());
        System.setProperty("sms.outbox", outbox.getPath());
        app = testutil.Midlet.start(60000);
    }

    private static void waitFor(String what, Callable<Boolean> done) throws Exception {
        long end = System.currentTimeMillis() + 15000;
        while (!done.call()) {
            assertTrue(what, System.currentTimeMillis() < end);
            Thread.sleep(100);
        }
    }

    private static void command(AppScreen screen, int id) {
        MainApp.runOnUi(() -> screen.onAction(new ActionEvent(new Command2("", id))));
    }

    @Test
    public void aLocationSmsReceivedIsReadIntoAPlace() throws Exception {
        testutil.Midlet.locationSms(inbox, "32100000;34800000");
        Vector received = app.locationRepository.listFor((byte) 64);
        waitFor("no place was read from the SMS", () -> received.size() > 0);
        Place p = app.locationRepository.getItem(received.lastElement());
        assertEquals("Harbour Cafe", p.getSecondDescription());
        assertEquals("+4470000001", p.getSecondaryPhone());
        assertEquals(32100000, p.latitude);
        assertEquals(34800000, p.longitude);
        assertEquals(5, p.category);
    }

    @Test
    public void aLocationSmsSentCarriesThePlace() throws Exception {
        Place p = new Place((byte) 0);
        p.attributes.put("N", "Harbour Cafe");
        p.latitude = 32100000;
        p.longitude = 34800000;
        Vector numbers = new Vector();
        numbers.addElement("+4470000002");
        app.getBrowser().send(p, numbers, "See you");
        waitFor("no SMS was sent", () -> new String(Files.readAllBytes(outbox.toPath()), StandardCharsets.UTF_8)
            .contains("Harbour Cafe"));
        String sent = new String(Files.readAllBytes(outbox.toPath()), StandardCharsets.UTF_8);
        assertTrue(sent, sent.contains("to sms://+4470000002:16700"));
    }

    @Test
    public void aDetailsTemplateBuildsItsComponentsAndItsActionFiresItsCommand() throws Exception {
        // A label and an action shown in the layout (not a menu item): about (15)
        String tags = "<cont layout=\"ybox\"><label txt=\"Harbour Cafe\"/>"
            + "<button txt=\"About\" action=\"about\" isMenuItem=\"false\"/></cont>";
        ScreenBuilder builder = new ScreenBuilder();
        builder.initialize();
        ContainerComponent template = builder.readScreen(new DataInputStream(new ByteArrayInputStream(tags.getBytes("UTF-8"))));
        DetailsScreen[] screen = new DetailsScreen[1];
        MainApp.runOnUi(() -> {
            DetailsScreen details = (DetailsScreen) app.createScreen(140);
            screen[0] = details;
            details.showDetails(template);
            details.finishLayout();
            details.onStart();
        });
        ComponentContainer body = screen[0].getBodyPanel();
        assertEquals(2, body.getComponentCount());
        keys(AppScreen.keyFire);
        assertTrue(ScreenManager.getCurrentScreen() instanceof AboutScreen);
        MainApp.runOnUi(() -> ScreenManager.popToScreen(101, false));
    }

    @Test
    public void aSearchTypedOnTheSearchScreenListsTheServersPlacesAndOpensADetails() throws Exception {
        // The main map's search command opens the screen; "hotel" typed the multi-tap way, then Search
        command(ScreenManager.getCurrentScreen(), 1014);
        SearchScreen screen = (SearchScreen) ScreenManager.getCurrentScreen();
        keys('4', '4', '6', '6', '6', '8', '3', '3', '5', '5', '5');
        command(screen, 1201);
        waitFor("no places came back", () -> screen.getResultCount() > 0);
        assertEquals(1, screen.getResultCount());
        assertEquals("Station Hotel", screen.getResultPlace(0).getDisplayName());
        keys(AppScreen.keyDown, AppScreen.keyFire);
        assertTrue(ScreenManager.getCurrentScreen() instanceof DetailsScreen);
        MainApp.runOnUi(() -> ScreenManager.popToScreen(101, false));
    }

    @Test
    public void theCountryPickerNarrowsToTheTypedPrefix() throws Exception {
        MainApp.runOnUi(() -> app.createScreen(139).onStart());
        ChangeCountryScreen screen = (ChangeCountryScreen) ScreenManager.getCurrentScreen();
        // "un": United States and United Kingdom, not Israel
        keys('8', '8', '6', '6');
        assertEquals("un", screen.countryList.getText().toLowerCase());
        int n = screen.countryPicker.getItemCount();
        assertEquals(2, n);
        for (int i = 0; i < n; i++) {
            assertTrue(((CountryEntry) screen.countryPicker.getModel().getItemAt(i)).name.startsWith("United"));
        }
        assertEquals(-1, ChangeCountryScreen.headerIndex);
        MainApp.runOnUi(() -> ScreenManager.popToScreen(101, false));
    }

    /** Another application's invocation as the content handler hands it on, the first-run notice closed first. */
    private static void invoke(String request) throws Exception {
        waitFor("the map did not check roaming", () -> !app.autoRefresh);
        MainApp.runOnUi(ScreenManager::hideOverlay);
        app.accept(StringUtil.parseParams(request));
    }

    /** The first text in the component's tree (a dialog's message). */
    private static String text(Component c) {
        if (c instanceof TextComponent) return ((TextComponent) c).getText();
        for (int i = 0; c instanceof ComponentContainer && i < ((ComponentContainer) c).getComponentCount(); i++) {
            String t = text(((ComponentContainer) c).getComponent(i));
            if (t != null) return t;
        }
        return null;
    }

    @Test
    public void anInvokedDestinationOpensOnItsPlace_aMalformedLatitudeIsRefused() throws Exception {
        invoke("ACTION=DESTINATION|LAT=52.0991|LON=5.1191");
        assertEquals(116, testutil.Midlet.screen());
        assertEquals(52099100, app.locationRepository.selectedPlace.latitude);
        MainApp.runOnUi(() -> ScreenManager.popToScreen(101, false));
        invoke("ACTION=DESTINATION|LAT=52.0x91|LON=5.1191");
        assertEquals(StringPool.getString(654), text(ScreenManager.getOverlay()));
        keys(-7);
        assertEquals(101, testutil.Midlet.screen());
    }

    @Test
    public void anInvokedLocationMessageShowsItsTextAndOnOkSendsItToItsNumber() throws Exception {
        invoke("ACTION=LOCATION_MSG|TEL=+3110555077|DESCRIPTION=Meet me here");
        assertEquals("Meet me here", text(ScreenManager.getOverlay()));
        keys(-7);
        waitFor("no SMS was sent", () -> new String(Files.readAllBytes(outbox.toPath()), StandardCharsets.UTF_8)
            .contains("to sms://+3110555077\nMeet me here"));
        assertEquals(101, testutil.Midlet.screen());
    }
}
