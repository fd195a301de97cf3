package inca.positioning;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static testutil.Midlet.keys;

import app.core.list.RouteList;
import app.place.Place;
import app.screen.AppScreen;
import app.screen.MainMenu;
import app.screen.NotificationQueue;
import app.screen.ScreenManager;
import app.textfield.SelectableList;
import inca.app.MainApp;
import app.core.Component;
import app.core.ComponentContainer;
import app.curtain.CurtainMenu;
import inca.app.nav.TrafficAlternativeNotification;
import inca.app.settings.AppSettings;

import java.io.File;
import java.io.PrintWriter;

import org.junit.Test;

/**
 * The alternatives 142 of "Faster route found" by keys: the way around is faster in the times its
 * rows show (each with the traffic delay it counts), and its Itinerary lists its instructions.
 */
public class TrafficAlternativesUseTest {

    /** The row's time in minutes ("... 00:09 h ..."). */
    static int minutes(Object row) {
        java.util.regex.Matcher m = java.util.regex.Pattern.compile("(\\d+):(\\d+) h").matcher(row.toString());
        assertTrue(row.toString(), m.find());
        return Integer.parseInt(m.group(1)) * 60 + Integer.parseInt(m.group(2));
    }

    @Test
    public void theWayAroundIsFasterInItsRowsTimes_itsItineraryListsItsInstructions() throws Exception {
        File fixes = File.createTempFile("fixes", ".txt");
        fixes.deleteOnExit();
        try (PrintWriter w = new PrintWriter(fixes)) {
            for (int i = 0; i < 300; i++) {
                double t = Math.min(i, 60) / 200.0;
                w.printf("%.6f %.6f 0 5 60 10 10%n", 52.0900 + 0.0030 * t, 5.1100 + 0.0080 * t);
            }
        }
        System.setProperty("location.fixes", fixes.getPath());
        MainApp app = testutil.Midlet.startInNewHome(120000);
        AppSettings.roamingNoticePending = false;
        AppSettings.driveEnabled = true;
        AppSettings.showIncidents = true;
        for (int i = 0; i < 200 && app.navigationEngine.getLastFix() == null; i++) Thread.sleep(100);
        Place b = new Place((byte) 11);
        b.latitude = 52107000;
        b.longitude = 5140000;
        MainApp.runOnUi(() -> {
            ScreenManager.hideOverlay();
            app.locationRepository.origin = null;
            app.locationRepository.setDestination(b);
            app.navigationType = 11;
            app.startNavigating();
        });
        SessionController engine = app.navigationEngine;
        for (int i = 0; i < 300 && (engine.lastBuffer == null || engine.lastBuffer.count == 0); i++) Thread.sleep(100);
        for (int i = 0; i < 100 && engine.primarySample.graph.getTable().size() == 0; i++) Thread.sleep(100);

        // the car screen's Update, then "Faster route found": '0' twice opens 142
        MainApp.runOnUi(() -> app.createScreen(129).onStart());
        MainMenu car = (MainMenu) ScreenManager.getCurrentScreen();
        keys(-7);
        for (int i = 0; car.getItemAt(i).getId() != 1012; i++) {
            if (car.getItemAt(i) != AppScreen.spaceCommand) keys(AppScreen.keyDown);
        }
        keys(AppScreen.keyFire);
        for (int i = 0; i < 100 && !(NotificationQueue.getInstance().getCurrent() instanceof TrafficAlternativeNotification); i++) Thread.sleep(100);
        for (int i = 0; i < 50 && !NotificationQueue.getInstance().getCurrent().isShown(); i++) Thread.sleep(100);
        keys('0');
        keys('0');
        assertEquals(142, testutil.Midlet.screen());
        Component c = ScreenManager.getCurrentScreen().getScrollable(true).getContent();
        while (!(c instanceof CurtainMenu)) c = ((ComponentContainer) c).getComponent(0);
        RouteList rows = ((CurtainMenu) c).getModel();
        // row 1 the way around, row 2 the route with its accident's delay named
        assertTrue(rows.getItem(2).toString(), rows.getItem(2).toString().matches(".* 6 min .*"));
        assertTrue(rows.getItem(1) + " / " + rows.getItem(2), minutes(rows.getItem(1)) < minutes(rows.getItem(2)));

        // the way around's Itinerary (144) lists its instructions
        TrafficAlternatives offered = (TrafficAlternatives) TrafficAlternativesTest.field(ScreenManager.getCurrentScreen(), "alternatives");
        for (int i = 0; i < 100 && offered.alternatives[0].range == null; i++) Thread.sleep(100);
        MainMenu alternatives = (MainMenu) ScreenManager.getCurrentScreen();
        keys(-7);
        for (int i = 0; !"Itinerary".equals(alternatives.getItemAt(i).getLabel()); i++) {
            if (alternatives.getItemAt(i) != AppScreen.spaceCommand) keys(AppScreen.keyDown);
        }
        keys(AppScreen.keyFire);
        assertEquals(144, testutil.Midlet.screen());
        SelectableList list = (SelectableList) ScreenManager.getCurrentScreen().getBodyPanel().getComponent(0);
        for (int i = 0; i < 100 && list.getModel().getSize() == 0; i++) Thread.sleep(100);
        assertTrue(list.getModel().getSize() > 0);
        MainApp.runOnUi(() -> app.stopNavigation(true));
    }
}
