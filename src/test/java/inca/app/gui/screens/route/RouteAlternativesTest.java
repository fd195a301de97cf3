package inca.app.gui.screens.route;

import static inca.app.gui.screens.route.RouteBrowsingTest.curtainOf;
import static inca.app.gui.screens.route.RouteBrowsingTest.pickOption;
import static inca.app.gui.screens.route.RouteBrowsingTest.texts;
import static inca.app.gui.screens.route.RouteBrowsingTest.waitFor;
import static inca.app.gui.screens.route.RouteBrowsingTest.waitForScreen;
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
import inca.app.gui.map.MapAction;
import inca.positioning.FileMetadata;
import app.textfield.SelectableList;
import inca.app.gui.screens.cells.ItemActionHandler;
import inca.app.settings.AppSettings;

import java.util.concurrent.Callable;

import org.junit.BeforeClass;
import org.junit.Test;

/** The alternative routes 142 and their itinerary 144, by keys from the main map 101. */
public class RouteAlternativesTest {
    private static MainApp app;

    @BeforeClass
    public static void start() throws Exception {
        app = testutil.Midlet.startInNewHome(120000);
        AppSettings.roamingNoticePending = false;
    }

    @Test
    public void walkThereOnAPlaceFromAPickedStartListsTheAlternativeRoutes_itsItineraryShowsTheInstructions() throws Exception {
        AppSettings.transitEnabled = true;
        MainApp.runOnUi(() -> {
            ScreenManager.hideOverlay();
            ScreenManager.popToScreen(101, false);
        });
        // fire on the map opens the place under the cursor (116), whose place is the destination
        app.locationRepository.destination = null;
        waitFor("no place under the cursor", () -> app.getMapController().pickPoint(true) != null
            && app.getMapController().pickPoint(true).synced);
        keys(AppScreen.keyFire);
        waitForScreen(116);
        waitFor("no destination", () -> app.locationRepository.destination != null);
        // its 'Walk there' (navigation type 12) waits without a position on 118 as type 13
        pickOption("Walk there");
        waitForScreen(118);
        assertEquals(13, app.navigationType);
        Thread.sleep(1500);
        keys(AppScreen.keyDown, AppScreen.keyDown, AppScreen.keyFire);
        waitForScreen(133);
        keys(AppScreen.keyLeft, AppScreen.keyLeft, AppScreen.keyLeft, AppScreen.keyUp, AppScreen.keyUp);
        Thread.sleep(1000);
        keys(AppScreen.keyFire);
        waitForScreen(119);
        // started from 119, a type 13 route asks for alternatives: 142 lists them with length and time
        keys(Scheduler.KEY_RIGHT_SOFT);
        waitForScreen(142);
        RouteList routes = curtainOf(ScreenManager.getCurrentScreen());
        assertTrue(routes.getSize() > 1);
        assertTrue(routes.getItem(1).toString(), routes.getItem(1).toString().matches("\\d+ m : .*"));
        // the first alternative's 'Itinerary' opens 144 with the route's instructions
        keys(AppScreen.keyDown);
        pickOption("Itinerary");
        waitForScreen(144);
        AppScreen itinerary = ScreenManager.getCurrentScreen();
        assertTrue(texts(itinerary).startsWith("Itinerary|"));
        SelectableList list = (SelectableList) itinerary.getBodyPanel().getComponent(0);
        RouteList rows = list.getModel();
        waitFor("no instructions", () -> rows.getSize() > 0);
        // the selected row's text is drawn on the row's colour, which its text area lets through
        ComponentContainer row = (ComponentContainer) list.getDataSource().getItem(list, rows.getItem(0), 0, true);
        assertEquals(0, row.getComponent(1).getStyle().getTransparency());
        assertTrue(row.getComponent(1).getStyle().getFgColor() != row.getStyle().getBgColor());
        // the last is the arrival at the cafe's foot on Market Street, after the turn from Mill Lane
        waitFor("no arrival", () -> ((FileMetadata) rows.getItem(rows.getSize() - 1)).priority == 23);
        String last = ((FileMetadata) rows.getItem(rows.getSize() - 1)).path;
        assertTrue(last, last.matches(".*In \\d+m on Market Street, arrive at your destination.*"));
    }
}
