package inca.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import app.screen.ScreenManager;
import inca.app.settings.AppSettings;

import org.junit.Test;

/**
 * A DESTINATION point handed to the app by another application (the JSR-211 stand-in) opens the
 * destination screen 116 on it; the point's address is looked up (request 10, the stand-in's
 * nearest street and number), so the place 116 shows in its balloon and routes to is Station
 * Avenue 70.
 */
public class DestinationAddressUseTest {
    @Test
    public void anInvokedDestinationPointGetsItsAddressOnTheDestinationScreen() throws Exception {
        System.setProperty("content.invocation", "ACTION=DESTINATION|LAT=52.1069|LON=5.1390");
        AppSettings.roamingNoticePending = false;
        MainApp app = testutil.Midlet.startInNewHome(120000);
        for (int i = 0; i < 100 && testutil.Midlet.screen() != 116; i++) Thread.sleep(100);
        assertEquals(116, testutil.Midlet.screen());
        // the destination is set as 116 takes the point, just after it shows
        for (int i = 0; i < 50 && (app.locationRepository.destination == null || !app.locationRepository.destination.synced); i++) Thread.sleep(100);
        assertEquals("Station Avenue 70", app.locationRepository.destination.getDisplayName());
        // the balloon shows it once the map has landed on the point (not the place it panned from)
        String shown = "";
        for (int i = 0; i < 100 && !shown.contains("Station Avenue 70|"); i++) {
            Thread.sleep(100);
            shown = testutil.Midlet.texts(ScreenManager.getCurrentScreen());
        }
        assertTrue(shown, shown.contains("Station Avenue 70|"));
    }
}
