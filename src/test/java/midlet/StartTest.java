package midlet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import app.place.Place;
import app.screen.ScreenManager;
import inca.app.MainApp;
import inca.app.settings.AppSettings;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

import server.StandInServer;

/** The MIDlet started headless, as the README starts it, against the stand-in server. */
public class StartTest {
    private static StandInServer server;
    private static MainApp app;

    @BeforeClass
    public static void start() throws Exception {
        server = new StandInServer(0, null);
        server.start();
        // The repository's JAD, pointed at this run's server port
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
                app = ((BaseMidlet) MIDletBridge.getCurrentMIDlet()).app;
            }
        }
    }

    @AfterClass
    public static void stop() {
        server.stop();
    }

    @Test
    public void reachesTheMainMapThroughSplashLoginAndSync() {
        assertEquals(101, ScreenManager.getCurrentScreen().screenIndex);
        assertTrue(AppSettings.sessionToken != null && AppSettings.sessionToken.length() > 0);
    }

    @Test
    public void navigationWithoutTheEnabledFlagOpensThePurchaseScreen() {
        app.locationRepository.destination = new Place((byte) 0);
        app.navigationType = 11;
        assertNull(app.startNavigating());
        assertEquals(126, ScreenManager.getCurrentScreen().screenIndex);
        ScreenManager.popScreen(false);
    }

    @Test
    public void withoutAPositionTheRouteWaitsOnTheNoGpsScreen() {
        boolean walk = AppSettings.walkEnabled;
        AppSettings.walkEnabled = true;
        try {
            app.locationRepository.origin = null;
            app.locationRepository.destination = new Place((byte) 0);
            app.navigationType = 10;
            assertNull(app.startNavigating());
            assertEquals(14, app.navigationType);
            assertEquals(118, ScreenManager.getCurrentScreen().screenIndex);
            ScreenManager.popScreen(false);
        } finally {
            AppSettings.walkEnabled = walk;
        }
    }
}
