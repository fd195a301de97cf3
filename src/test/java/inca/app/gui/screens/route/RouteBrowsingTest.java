package inca.app.gui.screens.route;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static testutil.Midlet.keys;

import app.core.Component;
import app.core.ComponentContainer;
import app.core.ImageComponent;
import app.core.Scheduler;
import app.core.TextComponent;
import app.screen.AppScreen;
import app.screen.MainMenu;
import app.screen.ScreenManager;
import app.curtain.CurtainMenu;
import app.core.list.RouteList;
import app.place.Place;
import inca.app.MainApp;
import inca.positioning.FileMetadata;
import app.textfield.SelectableList;
import inca.app.gui.screens.cells.ItemActionHandler;
import inca.app.settings.AppSettings;

import java.util.concurrent.Callable;

import org.junit.BeforeClass;
import org.junit.Test;

/** The route screens the program opens without a GPS position, by keys from the main map 101. */
public class RouteBrowsingTest {
    private static MainApp app;

    @BeforeClass
    public static void start() throws Exception {
        app = testutil.Midlet.startInNewHome(120000);
        AppSettings.roamingNoticePending = false;
    }

    static void waitFor(String what, Callable<Boolean> done) throws Exception {
        long end = System.currentTimeMillis() + 20000;
        while (!done.call()) {
            assertTrue(what + "; on " + testutil.Midlet.screen() + ": "
                + texts(ScreenManager.getCurrentScreen()), System.currentTimeMillis() < end);
            Thread.sleep(100);
        }
    }

    static void waitForScreen(int id) throws Exception {
        waitFor("screen " + id + " did not open", () -> testutil.Midlet.screen() == id);
    }

    /** The texts the component and what it holds show, visible or not. */
    static String texts(Component c) {
        StringBuilder s = new StringBuilder();
        if (c instanceof ImageComponent && ((ImageComponent) c).getText() != null) s.append(((ImageComponent) c).getText()).append('|');
        if (c instanceof TextComponent && ((TextComponent) c).getText() != null) s.append(((TextComponent) c).getText()).append('|');
        if (c instanceof ComponentContainer) {
            ComponentContainer box = (ComponentContainer) c;
            for (int i = 0; i < box.getComponentCount(); i++) s.append(texts(box.getComponent(i)));
        }
        return s.toString();
    }

    /** The entries of the screen's curtain menu. */
    static RouteList curtainOf(AppScreen screen) {
        Component c = screen.getScrollable(true).getContent();
        while (!(c instanceof CurtainMenu)) c = ((ComponentContainer) c).getComponent(0);
        return ((CurtainMenu) c).getModel();
    }

    /** Back on the main map 101, '1' opens the details 140 of the place under its cursor (the cafe at the start point). */
    static void detailsUnderTheCursor() throws Exception {
        MainApp.runOnUi(() -> {
            ScreenManager.hideOverlay();
            ScreenManager.popToScreen(101, false);
        });
        waitFor("no details of the place under the cursor", () -> {
            keys('1');
            return testutil.Midlet.screen() == 140;
        });
    }

    /** Opens the screen's options menu, goes down to the entry with the label and fires it. */
    static void pickOption(String label) {
        MainMenu screen = (MainMenu) ScreenManager.getCurrentScreen();
        keys(Scheduler.KEY_RIGHT_SOFT);
        for (int i = 0; !label.equals(screen.getItemAt(i).getLabel()); i++) {
            if (screen.getItemAt(i) != AppScreen.spaceCommand) keys(AppScreen.keyDown);
        }
        keys(AppScreen.keyFire);
    }

    @Test
    public void walkingToAPlaceWithoutAPositionWaitsOnTheNoGpsScreen_aStartPickedOnTheMapOpensTheRouteBrowsing_theWalksItinerary() throws Exception {
        AppSettings.walkEnabled = true;
        detailsUnderTheCursor();
        pickOption("Walk here");
        // no position: the no-GPS screen 118 says so over its curtain of ways to a start point
        waitForScreen(118);
        AppScreen noGps = ScreenManager.getCurrentScreen();
        waitFor("no prompt on 118", () -> noGps.hasTooltip());
        // (text 159 or, once the UDP receiver listens, 160)
        String prompt = texts(noGps.getTooltip());
        assertTrue(prompt, prompt.equals("No GPS: choose a start point|") || prompt.equals("Waiting for GPS, or choose a start point|"));
        RouteList curtain = curtainOf(noGps);
        // (row 0 is the curtain's blank top row)
        assertEquals("Search", curtain.getItem(1).toString());
        assertEquals("My Places", curtain.getItem(2).toString());
        assertEquals("Pick start on map", curtain.getItem(3).toString());
        keys(AppScreen.keyDown, AppScreen.keyDown, AppScreen.keyFire);
        // the start is picked on the map 133: moved west and north, confirmed by fire
        waitForScreen(133);
        keys(AppScreen.keyLeft, AppScreen.keyLeft, AppScreen.keyLeft, AppScreen.keyUp, AppScreen.keyUp);
        Thread.sleep(1000);
        Place start = app.getMapCenter(false);
        keys(AppScreen.keyFire);
        // route browsing 119: the map halfway between the picked start and the cafe, to start the route or close
        waitForScreen(119);
        Place cafe = app.locationRepository.destination;
        assertEquals(start.latitude, app.locationRepository.origin.latitude);
        assertEquals(start.longitude, app.locationRepository.origin.longitude);
        assertTrue(start.latitude != cafe.latitude || start.longitude != cafe.longitude);
        Place centre = app.getMapCenter(false);
        assertEquals((start.latitude + cafe.latitude) / 2, centre.latitude, 100);
        assertEquals((start.longitude + cafe.longitude) / 2, centre.longitude, 100);
        String shown = texts(ScreenManager.getCurrentScreen());
        assertTrue(shown, shown.endsWith("Close||Start navigation|"));
        // its start navigation asks the server for the walk from the picked start
        keys(Scheduler.KEY_RIGHT_SOFT);
        waitFor("no route", () -> app.navigationEngine.hasData());
        assertEquals(14, app.navigationType);
        // the walk shows on 130, whose 'Itinerary' opens 145: the route's distance and time over its instructions
        waitForScreen(130);
        Thread.sleep(1000);
        pickOption("Itinerary");
        waitForScreen(145);
        AppScreen itinerary = ScreenManager.getCurrentScreen();
        String header = texts(itinerary);
        // (the metres depend on where the picked start lies)
        assertTrue(header, header.matches("(?s).*Distance: \\d+ m\\|.*") && header.matches("(?s).*Time: \\d\\d:\\d\\d h\\|.*") && header.contains("Itinerary|"));
        SelectableList list = (SelectableList) itinerary.getBodyPanel().getComponent(0);
        RouteList rows = list.getModel();
        assertTrue(rows.getSize() > 0);
        String last = ((FileMetadata) rows.getItem(rows.getSize() - 1)).path;
        assertTrue(last, last.endsWith("arrive at your destination"));
        // the current step's row is drawn in a colour its background does not hide
        ComponentContainer row = (ComponentContainer) list.getDataSource().getItem(list, rows.getItem(0), 0, false);
        assertTrue(row.getComponent(1).getStyle().getFgColor() != row.getStyle().getBgColor());
    }

}
