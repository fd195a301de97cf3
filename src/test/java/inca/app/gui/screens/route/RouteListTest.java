package inca.app.gui.screens.route;

import static inca.app.gui.screens.route.RouteBrowsingTest.curtainOf;
import static inca.app.gui.screens.route.RouteBrowsingTest.detailsUnderTheCursor;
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

/** The route list 147 of an advert's places, by keys from the main map 101. */
public class RouteListTest {
    private static MainApp app;

    @BeforeClass
    public static void start() throws Exception {
        app = testutil.Midlet.startInNewHome(120000);
        AppSettings.roamingNoticePending = false;
    }

    @Test
    public void theAdvertsShowOnMapOpensTheRouteListOfItsPlaces() throws Exception {
        detailsUnderTheCursor();
        // back on the map from a place's details, the map shows the server's advert banner; '3' opens its details 135
        keys(Scheduler.KEY_LEFT_SOFT);
        waitFor("no advert details", () -> {
            keys('3');
            return testutil.Midlet.screen() == 135;
        });
        pickOption("Show on map");
        // the route list 147: the advert's place in the curtain, drawn with the advert's icon on the map
        waitForScreen(147);
        AppScreen list = ScreenManager.getCurrentScreen();
        RouteList places = curtainOf(list);
        waitFor("no places listed", () -> places.getSize() > 1);
        assertEquals(2, places.getSize());
        ItemActionHandler row = (ItemActionHandler) places.getItem(1);
        assertEquals("Harbour Fish Restaurant", row.getLabel());
        assertEquals(52093100, row.place.latitude);
        assertEquals(18, row.place.category);
        assertTrue(row.place.getIcon((byte) 2) != null);
        assertTrue(texts(list).endsWith("Close|Select|Options|"));
    }

}
