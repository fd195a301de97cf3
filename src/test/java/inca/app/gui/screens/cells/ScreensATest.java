package inca.app.gui.screens.cells;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import app.core.ComponentContainer;
import app.core.WrapperPanel;
import app.place.Place;
import app.screen.ScreenManager;
import app.ui.builder.ScreenBuilder;
import app.ui.component.ContainerComponent;
import inca.app.MainApp;
import inca.app.gui.screens.details.DetailsScreen;
import inca.app.gui.screens.search.SearchScreen;
import inca.app.resource.CountryEntry;
import inca.track.ResourceListener;
import midlet.BaseMidlet;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Vector;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

import server.StandInServer;

/** Step 10's jobs on the MIDlet started headless against the stand-in server (as StartTest starts it). */
public class ScreensATest {
    private static StandInServer server;
    private static MainApp app;
    private static File inbox;
    private static File outbox;

    @BeforeClass
    public static void start() throws Exception {
        inbox = Files.createTempDirectory("sms-inbox").toFile();
        outbox = File.createTempFile("sms-outbox", ".txt");
        System.setProperty("sms.inbox", inbox.getPath());
        System.setProperty("sms.outbox", outbox.getPath());
        server = new StandInServer(0, null);
        server.start();
        String jad = new String(Files.readAllBytes(Paths.get("navigator.jad")), StandardCharsets.UTF_8)
                .replace("127.0.0.1:8008", "127.0.0.1:" + server.port());
        File file = File.createTempFile("start", ".jad");
        file.deleteOnExit();
        Files.write(file.toPath(), jad.getBytes(StandardCharsets.UTF_8));
        System.setProperty("java.awt.headless", "true");
        Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system", "--resizableDevice", "240", "320",
            "--propertiesjad", file.getPath(), "midlet.BaseMidlet"});
        long end = System.currentTimeMillis() + 60000;
        while (app == null || !app.isReady()) {
            assertTrue("the start did not finish", System.currentTimeMillis() < end);
            Thread.sleep(100);
            if (MIDletBridge.getCurrentMIDlet() instanceof BaseMidlet) {
                java.lang.reflect.Field field = BaseMidlet.class.getDeclaredField("app");
                field.setAccessible(true);
                app = (MainApp) field.get(MIDletBridge.getCurrentMIDlet());
            }
        }
    }

    @AfterClass
    public static void stop() {
        server.stop();
    }

    private static void waitFor(String what, java.util.concurrent.Callable<Boolean> done) throws Exception {
        long end = System.currentTimeMillis() + 15000;
        while (!done.call()) {
            assertTrue(what, System.currentTimeMillis() < end);
            Thread.sleep(100);
        }
    }

    @Test
    public void aLocationSmsReceivedIsReadIntoAPlace() throws Exception {
        final Place[][] got = new Place[1][];
        final ResourceListener appListener = app.getBrowser().callback;
        app.getBrowser().callback = new ResourceListener() {
            public void onLoad(String resource) {
                if (appListener != null) {
                    appListener.onLoad(resource);
                }
            }

            public void onLoadLayers(String group, Place[] places) {
                got[0] = places;
                if (appListener != null) {
                    appListener.onLoadLayers(group, places);
                }
            }
        };
        File port = new File(inbox, "16792");
        port.mkdirs();
        Files.write(new File(port, "1").toPath(),
            "sms://+4470000001\nA place for you\nHarbour Cafe\nBy the sea\n+441234567\n-\n5;32100000;34800000;1"
                .getBytes(StandardCharsets.UTF_8));
        waitFor("no place was read from the SMS", () -> got[0] != null);
        Place p = got[0][0];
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
        final DetailsScreen[] details = new DetailsScreen[1];
        MainApp.runOnUi(() -> {
            details[0] = (DetailsScreen) app.createScreen(140);
            details[0].showDetails(template);
        });
        ComponentContainer body = details[0].getBodyPanel();
        assertEquals(2, body.getComponentCount());
        final WrapperPanel action = (WrapperPanel) body.getComponent(1);
        MainApp.runOnUi(() -> action.click());
        assertEquals(149, ScreenManager.getCurrentScreen().screenIndex);
        ScreenManager.popScreen(false);
    }

    @Test
    public void aSearchTypedOnTheSearchScreenListsTheServersPlacesAndOpensADetails() throws Exception {
        final SearchScreen[] screen = new SearchScreen[1];
        MainApp.runOnUi(() -> {
            screen[0] = (SearchScreen) app.createScreen(120);
            screen[0].startSearch("market cafe", null);
        });
        waitFor("no places came back", () -> screen[0].getResultCount() > 0);
        assertEquals(1, screen[0].getResultCount());
        assertEquals("Market Corner Cafe", screen[0].getResultPlace(0).getDisplayName());
        MainApp.runOnUi(() -> screen[0].openResult(0));
        assertEquals(140, ScreenManager.getCurrentScreen().screenIndex);
        ScreenManager.popScreen(false);
        ScreenManager.popScreen(false);
    }

    @Test
    public void theCountryPickerNarrowsToTheTypedPrefix() throws Exception {
        final ChangeCountryScreen[] screen = new ChangeCountryScreen[1];
        MainApp.runOnUi(() -> {
            screen[0] = (ChangeCountryScreen) app.createScreen(139);
            screen[0].countryList.setText("ge");
            ((ContentLayout) screen[0].countryList).updateSuggestions();
        });
        int n = screen[0].countryPicker.getItemCount();
        assertTrue(n > 0);
        for (int i = 0; i < n; i++) {
            String name = ((CountryEntry) screen[0].countryPicker.getModel().getItemAt(i)).name.toLowerCase();
            assertTrue(name, name.startsWith("ge") || name.contains(" ge") || name.contains("-ge"));
        }
        assertEquals(-1, ChangeCountryScreen.headerIndex);
    }
}
