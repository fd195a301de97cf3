package midlet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import app.screen.MainMenu;
import app.screen.ScreenManager;
import inca.app.MainApp;
import inca.app.settings.AppSettings;

import org.junit.Test;
import org.microemu.MIDletBridge;

/**
 * A fresh start is a new device: the stand-in's login reply opens the GPS disclaimer (start action 7,
 * screen 125) with the text and choices of world.txt; the chosen id goes back as request 7.
 */
public class StartDisclaimerTest {

    @Test
    public void theDisclaimerComesBackWhenDeclinedAndAcceptingOpensTheMap() throws Exception {
        testutil.Midlet.launch();
        waitForScreen(125);
        MainMenu disclaimer = (MainMenu) ScreenManager.getCurrentScreen();
        assertTrue(testutil.Midlet.texts(disclaimer), testutil.Midlet.texts(disclaimer).contains("uses your phone's position"));
        assertEquals("Accept", disclaimer.getItemAt(0).getLabel());
        assertEquals("Decline", disclaimer.getItemAt(1).getLabel());

        // Decline (id 4): the server's answer to request 7 is the disclaimer again.
        testutil.Midlet.choose(1);
        waitFor(() -> ScreenManager.getCurrentScreen() != disclaimer && testutil.Midlet.screen() == 125);
        assertEquals(4, AppSettings.mapStyle);
        MainApp app = ((BaseMidlet) MIDletBridge.getCurrentMIDlet()).app;
        assertFalse(app.isReady());

        // Accept (id 1): the map.
        testutil.Midlet.choose(0);
        waitFor(app::isReady);
        assertEquals(1, AppSettings.mapStyle);
        assertEquals(101, testutil.Midlet.screen());
    }

    private static void waitForScreen(int id) throws Exception {
        waitFor(() -> testutil.Midlet.screen() == id);
    }

    private static void waitFor(java.util.concurrent.Callable<Boolean> done) throws Exception {
        long end = System.currentTimeMillis() + 30000;
        while (!done.call()) {
            assertTrue("on " + testutil.Midlet.screen(), System.currentTimeMillis() < end);
            Thread.sleep(100);
        }
    }
}
