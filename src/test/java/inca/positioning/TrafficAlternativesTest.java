package inca.positioning;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static testutil.Midlet.keys;

import app.core.Command2;
import app.core.Component;
import app.core.ComponentContainer;
import app.core.list.RouteList;
import app.curtain.CurtainMenu;
import app.place.Place;
import app.screen.AppScreen;
import app.screen.MainMenu;
import app.screen.NotificationQueue;
import app.screen.ScreenManager;
import app.textfield.SelectableList;
import app.traffic.TrafficEvent;
import inca.app.MainApp;
import inca.app.nav.TrafficAlternativeNotification;
import inca.app.settings.AppSettings;

import java.io.File;
import java.io.PrintWriter;
import java.lang.reflect.Field;

import org.junit.Test;

/**
 * A car route over the town's traffic event (world.txt): the route's traffic, the route update
 * that offers the way around it, the notice, the alternatives screen 142 and the traffic screen
 * 148 of the route, by keys.
 */
public class TrafficAlternativesTest {

    /** The row's time in minutes ("... 00:09 h ..."). */
    static int minutes(Object row) {
        java.util.regex.Matcher m = java.util.regex.Pattern.compile("(\\d+):(\\d+) h").matcher(row.toString());
        assertTrue(row.toString(), m.find());
        return Integer.parseInt(m.group(1)) * 60 + Integer.parseInt(m.group(2));
    }

    static Object field(Object o, String name) throws Exception {
        Field f = o.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(o);
    }

    @Test
    public void theUpdateOffersTheWayAroundTheTraffic_142ListsBoth_148ShowsTheEventOfTheRoute() throws Exception {
        // the phone's GPS (JSR-179 stand-in): driving from A east on Harbour Road, towards the accident on Canal Walk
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
        // The map's one-time roaming notice would open over the car screen and take its keys.
        AppSettings.roamingNoticePending = false;
        AppSettings.driveEnabled = true;
        // the settings screen's "manual route update": the car screen's menu gets "Update"
        AppSettings.showIncidents = true;
        for (int i = 0; i < 200 && app.navigationEngine.getLastFix() == null; i++) Thread.sleep(100);
        // Station Hotel: on Station Avenue just past Canal Walk, inside the routes' last stretch
        Place b = new Place((byte) 11);
        b.latitude = 52106100;
        b.longitude = 5131000;
        MainApp.runOnUi(() -> {
            ScreenManager.hideOverlay();
            app.locationRepository.origin = null;
            app.locationRepository.setDestination(b);
            app.navigationType = 11;
            assertNull(app.startNavigating());
        });
        SessionController engine = app.navigationEngine;
        for (int i = 0; i < 300 && (engine.lastBuffer == null || engine.lastBuffer.count == 0); i++) Thread.sleep(100);
        // the route drives over the accident: it is on the route's traffic list
        RouteList traffic = engine.primarySample.graph.getTable();
        for (int i = 0; i < 100 && traffic.size() == 0; i++) Thread.sleep(100);
        assertEquals(1, traffic.size());
        assertEquals(1, ((TrafficEvent) traffic.get(0)).kind);

        // "Update" on the car screen asks for the route update; its answer offers the way around
        MainApp.runOnUi(() -> app.createScreen(129).onStart());
        MainMenu car = (MainMenu) ScreenManager.getCurrentScreen();
        keys(-7);
        for (int i = 0; car.getItemAt(i).getId() != 1012; i++) {
            if (car.getItemAt(i) != AppScreen.spaceCommand) keys(AppScreen.keyDown);
        }
        keys(AppScreen.keyFire);
        for (int i = 0; i < 100 && !(NotificationQueue.getInstance().getCurrent() instanceof TrafficAlternativeNotification); i++) Thread.sleep(100);
        assertTrue(NotificationQueue.getInstance().getCurrent() instanceof TrafficAlternativeNotification);
        // "Faster route found": select to take it, then to view the routes
        for (int i = 0; i < 50 && !NotificationQueue.getInstance().getCurrent().isShown(); i++) Thread.sleep(100);
        keys('0');
        keys('0');
        assertEquals(142, testutil.Midlet.screen());
        TrafficAlternatives offered = (TrafficAlternatives) field(ScreenManager.getCurrentScreen(), "alternatives");
        assertEquals(2, offered.alternatives.length);
        // the way around (asked for by its kind) arrives without traffic and saves time; the route has the accident
        for (int i = 0; i < 100 && offered.alternatives[0].range == null; i++) Thread.sleep(100);
        assertNotNull(offered.alternatives[0].range);
        // its row's length is its route's, which its Itinerary adds up to (to the hotel, not its stretch's end)
        assertEquals(offered.alternatives[0].range.getTotalLength(), offered.alternatives[0].start, 20);
        assertEquals(0, offered.alternatives[0].range.graph.getTable().size());
        assertTrue(offered.alternatives[0].duration + offered.alternatives[0].position
            < offered.alternatives[1].duration + offered.alternatives[1].position);
        assertEquals(engine.primarySample, offered.alternatives[1].range);
        // the rows' times agree: row 1 the way around, faster than row 2, the route with its accident's delay named
        Component c = ScreenManager.getCurrentScreen().getScrollable(true).getContent();
        while (!(c instanceof CurtainMenu)) c = ((ComponentContainer) c).getComponent(0);
        RouteList rows = ((CurtainMenu) c).getModel();
        assertTrue(rows.getItem(2).toString(), rows.getItem(2).toString().matches(".* 6 min .*"));
        assertTrue(rows.getItem(1) + " / " + rows.getItem(2), minutes(rows.getItem(1)) < minutes(rows.getItem(2)));

        // the way around's Itinerary (144) lists its instructions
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
        keys(-6);
        for (int i = 0; i < 50 && testutil.Midlet.screen() != 142; i++) Thread.sleep(100);
        assertEquals(142, testutil.Midlet.screen());

        // the route (second entry): its traffic screen lists the accident
        keys(AppScreen.keyDown);
        keys(-7);
        for (int i = 0; alternatives.getItemAt(i).getId() != 1002; i++) {
            if (alternatives.getItemAt(i) != AppScreen.spaceCommand) keys(AppScreen.keyDown);
        }
        keys(AppScreen.keyFire);
        assertEquals(148, testutil.Midlet.screen());
        RouteList shown = (RouteList) field(ScreenManager.getCurrentScreen(), "routeData");
        assertEquals(1, shown.size());
        assertEquals("Accident on Canal Walk: one lane closed", ((TrafficEvent) shown.get(0)).text);
        MainApp.runOnUi(() -> app.stopNavigation(true));
    }
}
