package inca.app.gui.screens.map2;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static testutil.Midlet.keys;

import app.core.Scheduler;
import app.core.Component;
import app.core.ComponentContainer;
import app.curtain.Curtain;
import app.curtain.CurtainMenu;
import app.place.Place;
import app.screen.MainMenu;
import app.screen.AppScreen;
import app.screen.ScreenManager;
import app.ui.carousel.Carousel;
import app.ui.carousel.CarouselLayout;
import inca.app.MainApp;
import inca.app.settings.AppSettings;

import java.util.concurrent.Callable;

import org.junit.BeforeClass;
import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.junit.Test;

/** The carousel and curtains of the map screens, by keys on the MIDlet started headless against the stand-in server. */
public class MapKeysTest {
    private static MainApp app;

    @BeforeClass
    public static void start() throws Exception {
        app = testutil.Midlet.start(60000);
        // The map's one-time roaming notice would open over whichever screen a test is on.
        AppSettings.roamingNoticePending = false;
    }

    private static void waitFor(String what, Callable<Boolean> done) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (!done.call()) {
            assertTrue(what, System.currentTimeMillis() < end);
            Thread.sleep(50);
        }
    }

    /** Back on the main map 101; a carousel a test before left open is closed by its left soft key, and its slide out ends. */
    private static void mapWithTheCarouselClosed() throws Exception {
        MainApp.runOnUi(() -> ScreenManager.popToScreen(101, true));
        Carousel carousel = ((BaseMapScreen) ScreenManager.getCurrentScreen()).getCurrentForm();
        if (carousel.isHighlighted()) keys(Scheduler.KEY_LEFT_SOFT);
        waitFor("the carousel did not close", () -> !carousel.isHighlighted());
    }

    @Test
    public void theCurtainsOf101And116OpenByTheirKeyAndTheirEntriesRun() throws Exception {
        mapWithTheCarouselClosed();
        Curtain curtain = ScreenManager.getCurrentScreen().getScrollable(false);
        assertFalse(curtain.isVisible());
        keys('0');
        assertTrue("the curtain of 101 did not open", curtain.isVisible());
        waitFor("the curtain's slide did not end", () -> !curtain.isDisplayable());
        // it is tall enough for each of its entries (Search, Browse map, My Places; row 0 is blank)
        Component c = curtain.getContent();
        while (!(c instanceof CurtainMenu)) c = ((ComponentContainer) c).getComponent(0);
        CurtainMenu menu = (CurtainMenu) c;
        assertTrue(curtain.getHeight() >= menu.getElementSize(false).getHeight() * (menu.getModel().getSize() - 1));
        // its first entry, Navigate, opens the search
        keys(AppScreen.keyFire);
        waitFor("the search did not open", () -> testutil.Midlet.screen() == 120);

        // fire on the map opens the place under the cursor (116), whose curtain starts with Destination
        MainApp.runOnUi(() -> ScreenManager.popToScreen(101, true));
        keys(AppScreen.keyFire);
        waitFor("the place did not open", () -> testutil.Midlet.screen() == 116);
        Curtain placeCurtain = ScreenManager.getCurrentScreen().getScrollable(false);
        keys('0');
        waitFor("the curtain of 116 did not open", () -> placeCurtain.isVisible() && !placeCurtain.isDisplayable());
        keys(AppScreen.keyFire);
        waitFor("the route's wait screen did not open", () -> testutil.Midlet.screen() == 141);
    }

    @Test
    public void theLeftSoftKeyShowsTheCarouselWhoseArrowsAndFireOpenAWidgetsScreen() throws Exception {
        MainApp.runOnUi(() -> ScreenManager.popToScreen(101, true));
        Carousel carousel = ((BaseMapScreen) ScreenManager.getCurrentScreen()).getCurrentForm();
        CarouselLayout layout = (CarouselLayout) carousel.getLayout();
        keys(Scheduler.KEY_LEFT_SOFT);
        assertTrue("the carousel is not shown", carousel.isHighlighted());
        // weather, Twitter, parking: two arrows right, each once the carousel has come to rest
        for (int i = 0; i < 2; i++) {
            waitFor("the carousel did not come to rest", () -> !layout.isAnimating());
            keys(AppScreen.keyRight);
        }
        waitFor("the carousel did not come to rest", () -> !layout.isAnimating());
        keys(AppScreen.keyFire);
        // the parking widget opens its first-use disclaimer
        waitFor("the parking screen did not open", () -> testutil.Midlet.screen() == 163);
    }

    @Test
    public void walkThereOnAPointOfTheMapWithNoPlaceStartsToThatPoint() throws Exception {
        mapWithTheCarouselClosed();
        // the cursor goes west, off the cafe (focused once its tile came), to where no place is
        // focused; fire opens that point (116)
        waitFor("the cafe was not focused", () -> app.getMapController().pickPoint(true) != null);
        for (int i = 0; i < 20 && app.getMapController().pickPoint(true) != null; i++) keys(AppScreen.keyLeft);
        keys(AppScreen.keyFire);
        waitFor("the point did not open", () -> testutil.Midlet.screen() == 116);
        Place point = app.locationRepository.selectedPlace;
        assertFalse(point.synced);
        // its options menu's "Walk there" (a route of type 12, whose package a test may grant)
        AppSettings.transitEnabled = true;
        MainMenu screen = (MainMenu) ScreenManager.getCurrentScreen();
        keys(Scheduler.KEY_RIGHT_SOFT);
        for (int i = 0; !"Walk there".equals(screen.getItemAt(i).getLabel()); i++) {
            if (screen.getItemAt(i) != AppScreen.spaceCommand) keys(AppScreen.keyDown);
        }
        // (fire, not waited for: an exception from it would have ended the event thread)
        DisplayAccess display = MIDletBridge.getMIDletAccess().getDisplayAccess();
        display.keyPressed(AppScreen.keyFire);
        display.keyReleased(AppScreen.keyFire);
        // no position: the route to the point waits on the no-GPS screen 118
        waitFor("the route did not start", () -> testutil.Midlet.screen() == 118);
        assertSame(point, app.locationRepository.destination);
        AppSettings.transitEnabled = false;
        MainApp.runOnUi(() -> { ScreenManager.hideOverlay(); app.finishScreens(); });
    }
}
